/*
 * Connects a Unity game to Google Play in-app billing through one lazily created instance that
 * starts an IabHelper on demand and reports every outcome back to Unity. Unity calls Init once to
 * store the receiver object name and log flag. It then calls the SKU query, restore, purchase or
 * consume entry points. Each of these starts the helper through RunIABHelper, does its work in the
 * setup callback, sends a named Unity message, and shuts the helper down. Purchases go through
 * IabPurchaseActivity, which hosts the purchase flow and forwards its activity result back to the
 * helper. Purchased receipts are kept in ReceiptManager until a normal consume clears them.
 */
package com.y2k.unity.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.IabException;
import com.google.android.iab.IabHelper;
import com.google.android.iab.IabResult;
import com.google.android.iab.Inventory;
import com.google.android.iab.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * SingleTonクラスです。
 *
 */
public final class IaBilling
{
    private final static String TAG = "IaBilling";

    /***** 初期化処理関連 *****/
    private final static String PREF_RECEIVER_NAME = "pref_receiver_name";
    private final static String PREF_OUTPUT_LOG = "pref_output_log";

    /***** メッセージ受け取り先関連関連 *****/
    private boolean _outputLog = false;
    /**
     * Name of the Unity GameObject that receives messages; the constructor overwrites this default
     * with the stored preference, which is empty until Init has stored one.
     */
    private String _receiverName = "IABInterface";

    /***** Google購入用処理関連 *****/
    private IabHelper _helper = null;
    /**
     * Request code that launchPurchaseFlow uses, so the result comes back to
     * IabPurchaseActivity.onActivityResult under this number.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Intent extra keys that carry the product ID and developer payload from RequestPurchase into
     * IabPurchaseActivity.
     */
    private static final String EXT_PRODUCT_ID = "product";
    private static final String EXT_DEV_PAYLOAD = "payload";
    /**
     * Keeps the last purchased receipt so Unity can fetch it later if the OnPurchased message was
     * not handled.
     */
    ReceiptManager _receiptManager = null;

    /***** Unityのエラー関連 *****/
    private static final String ON_GET_SKULIST = "OnGetSkuList";
    /**
     * Each of these strings is passed unchanged as the Unity method name, so receiver scripts must
     * declare methods spelled exactly as these values.
     */
    private static final String ON_ERROR_GET_SKULIST = "OnErrorGetSkuList";
    private static final String ON_PURCHASED = "OnPurchased";
    private static final String ON_ERROR_PURCHASED = "OnErrorPurchased";
    private static final String ON_CANCELED_PURCHASE = "OnCanceledPurchase";
    private static final String ON_ITEM_ALREADY_OWNED = "OnItemAlreadyOwned";
    private static final String ON_CONSUMED = "OnCosumed";
    private static final String ON_ERROR_CONSUMED = "OnErrorConsumed";
    private static final String ON_RESTORED_TRANSACTIONS = "OnRestoredTransactions";
    private static final String ON_ERROR_RESTORED_TRANSACTIONS = "OnErrorRestoredTransactions";

    /**
     *
     * コンストラクタ
     *
     */
    private IaBilling()
    {
        // Requires UnityPlayer.currentActivity to be set. Settings are read back from the
        // package-named preferences file, so an instance created in a fresh process, for example
        // from IabPurchaseActivity, still has the receiver name and log flag.
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Activity.MODE_PRIVATE);
        // The default here is an empty string, which replaces the field default, so before any
        // Init call SendMessage drops every message.
        SetReceiverName(pref.getString(PREF_RECEIVER_NAME, ""));
        _outputLog = pref.getBoolean(PREF_OUTPUT_LOG, false);

        { /* 領収書の待避。 */
            _receiptManager = new ReceiptManager(ctx);
        }
    }

    /******
     * 初期化処理関連
     ******/

    /**
     *
     * SingleTonインスタンスの取得
     *
     * @param receiverName Callback用のReceiverGameObject名
     * @param isOutputLog Logを出力するか否か
     */
    public static IaBilling Init(String receiverName, boolean isOutputLog)
    {
        // Values are saved first so a later constructor call reads them. They are also applied to
        // the instance directly, because GetInstance constructs only once and does not read
        // preferences again.
        final Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences.Editor editor =
                ctx.getSharedPreferences(ctx.getPackageName(), Activity.MODE_PRIVATE).edit();
        editor.putString(PREF_RECEIVER_NAME, receiverName);
        editor.putBoolean(PREF_OUTPUT_LOG, isOutputLog);
        // commit writes synchronously, so the values are on disk before the instance is fetched.
        editor.commit();

        /* SingleTonとして生成。 */
        IaBilling bill = GetInstance();
        bill.SetReceiverName(receiverName);
        bill._outputLog = isOutputLog;
        return bill;
    }

    public static IaBilling GetInstance()
    {
        // The instance is created on first use by any caller, and later calls return the same
        // object.
        if (_instance == null)
            _instance = new IaBilling();
        return _instance;
    }

    /*** シングルトンインスタンス ***/
    private static IaBilling _instance;


    /*** アダプタの起動(必要な時のみ) ***/
    private synchronized void RunIABHelper(final OnStartedListener listener)
    {
        // If a helper already exists, setup is skipped and the listener runs synchronously with
        // success and an empty reason. The caller's shutdown at the end of its work then disposes
        // this shared helper.
        if (_helper != null)
        {
            OutputLog("helper is existing already.");

            if (listener != null)
                listener.onIabStarted(true, "");

            return;
        }
        OutputLog("heper is created.");

        // A new helper must finish startSetup before use; its result reaches the listener through
        // OnStartedListener.onIabSetupFinished.
        _helper = new IabHelper();

        /* IAB初期化 */
        _helper.startSetup(listener);
    }

    /**
     *
     * インアプリ関連処理を実行する為のヘルパーの停止。
     */
    final synchronized void ShotdownIABHelper()
    {
        // Called at the end of every operation, so a second call after a helper is already gone
        // only logs a warning.
        if (_helper == null)
        {
            Log.w(TAG, "helper is not existing.");
            return; /* すでに止まっている */
        }

        /* まだ使われているなら、シャットダウンさせません。 */
        if (_helper.isAsyncInProgress())
        {
            Log.w(TAG, "cannot shotdown helper because helper is in acync-progress.");
            return;
        }

        /* 終了させる */
        _helper.dispose();
        // Clearing the field makes the next RunIABHelper build and set up a fresh helper.
        _helper = null;
    }

    /******
     * Reciept/Receiptに対する処理関連
     ******/

    /**
     *
     * 未処理の購入済み情報を返します。
     *
     * @return 無ければ空文字列
     */
    public String getUnprocessedPurchadedReceipt()
    {
        // Returns the single receipt saved at purchase time, or an empty string when none is
        // stored.
        return _receiptManager.getSavedPurchasedReceipt();
    }

    /**
     *
     * 全てのデータのクリア
     *
     */
    public void clearAllUnprocessedData()
    {
        _receiptManager.clearAll();
    }

    /******
     * アイテムに関する処理関連
     ******/

    /**
     *
     * 購入可能アイテムのリストのRequest
     *
     * @param skuListString Google Playに登録したSKU(for Product_ID)を","で切って羅列
     */
    public void GetSkuDetails(final String skuListString)
    {
        // All of the work runs inside the setup callback, so nothing is queried until the billing
        // service is ready.
        RunIABHelper(new OnStartedListener()
        {
            @Override
            public void onIabStarted(boolean success, String errorReason)
            {
                if (success)
                {
                    Bundle querySkus = new Bundle();

                    /* リクエストするアイテムのアイテムID一覧の生成 */
                    {
                        ArrayList<String> ids = new ArrayList<String>();
                        if (!TextUtils.isEmpty(skuListString))
                        {
                            // For example, "gem,coin" yields two IDs. A null or empty string sends
                            // an empty ID list.
                            final String[] skus = TextUtils.split(skuListString, ",");
                            for (String sku : skus)
                                ids.add(sku);
                        }
                        querySkus.putStringArrayList("ITEM_ID_LIST", ids);
                    }

                    /* Google Playから取得 */
                    {
                        // A null result is treated as failure; the helper gives no further detail
                        // here, so Unity receives a fixed text.
                        ArrayList<String> details = _helper.getSkuDetails(3, "inapp", querySkus);
                        if (null == details)
                        {
                            SendMessage(ON_ERROR_GET_SKULIST, "some error.");
                        }
                        else
                        {
                            /* 通信成功の場合は、JSONの配列でアイテムを返答。 */
                            final JSONArray dataJsons = new JSONArray(details);
                            /* 成功時のコールバック */
                            SendMessage(ON_GET_SKULIST, dataJsons.toString());
                        }
                    }
                }
                else
                {
                    /* 失敗時のコールバック */
                    SendMessage(ON_ERROR_GET_SKULIST, errorReason);
                }

                /* Helperのシャットダウン */
                ShotdownIABHelper();
            }
        });
    }


    public void RestoreTransactions()
    {
        RunIABHelper(new OnStartedListener()
        {
            @Override
            public void onIabStarted(boolean success, String errorReason)
            {
                if (success)
                {
                    // The query runs asynchronously. ShotdownIABHelper below runs right after it
                    // starts, while an async op is in progress, so it is skipped there and the
                    // listener shuts the helper down once the query has finished.
                    _helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener()
                    {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            if (result.isSuccess())
                            {
                                // Only owned SKUs of the "inapp" type are examined.
                                final List<String> purchasedIds = inventory.getAllOwnedSkus("inapp");

                                /* purchase判別 */
                                ArrayList<Purchase> restorePurchases = new ArrayList<Purchase>();
                                for (String skuId : purchasedIds)
                                {
                                    Purchase purchase = inventory.getPurchase(skuId);
                                    // Purchases whose state is not 0 are logged and left out of
                                    // the restored list.
                                    if(purchase.getPurchaseState() != 0)
                                    {
                                        OutputLog("purchase is failed.");
                                        continue;
                                    }

                                    OutputLog("purchase is succeeded.");
                                    restorePurchases.add(purchase);
                                }

                                /* レシート */
                                JSONArray receiptDetails = new JSONArray();
                                {
                                    for (Purchase data : restorePurchases)
                                    {
                                        try
                                        {
                                            // Unlike the SKU list, each receipt is parsed into a
                                            // JSONObject, so Unity receives an array of objects.
                                            final String receiptSrc = data.getReceiptJsonWithSignature();
                                            if (!TextUtils.isEmpty(receiptSrc))
                                            {
                                                receiptDetails.put(new JSONObject(receiptSrc));
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            // A receipt that fails to parse is skipped, and the
                                            // remaining receipts are still sent.
                                            e.printStackTrace();
                                        }
                                    }

                                    SendMessage(ON_RESTORED_TRANSACTIONS, receiptDetails.toString());
                                    ShotdownIABHelper();
                                    // The return keeps the success path from falling through to
                                    // the error message below.
                                    return;
                                }

                            }

                            // Reached when the inventory query fails.
                            Log.e(TAG, "Query inventory error: " + result.getMessage());
                            SendMessage(ON_ERROR_RESTORED_TRANSACTIONS, result.getMessage());
                            ShotdownIABHelper();
                        }
                    });
                }
                else
                {
                    SendMessage(ON_ERROR_RESTORED_TRANSACTIONS, errorReason);
                }
                ShotdownIABHelper();
            }
        });
    }

    /**
     *
     * 購入Dialogを表示させます。
     *
     * @param productId 購入に必要なProductID
     * @param extraDatas 購入する際の追加情報
     */
    public void RequestPurchase(final String productId, final String extraDatas)
    {
        try
        {
            /* 起動するActivityを生成。 */
            final Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            // Starting an activity from the application context rather than an activity context
            // requires FLAG_ACTIVITY_NEW_TASK.
            Intent launch = new Intent(ctx, IabPurchaseActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(EXT_PRODUCT_ID, productId);
            // When no payload is given, the intent's hash code is used as a decimal string. For
            // example, a hash of 12345 becomes the payload "12345".
            launch.putExtra(EXT_DEV_PAYLOAD, TextUtils.isEmpty(extraDatas) ? "" + launch.hashCode() : extraDatas);
            ctx.startActivity(launch);
        }
        catch (Exception e)
        {
            // Only launch failures are reported here; purchase outcomes come later from
            // IabPurchaseActivity.
            Log.e(TAG, "purchase exception. " + e.getMessage());

            /* 途中で失敗したので、最初にエラーを送って終わり。 */
            SendMessage(ON_ERROR_PURCHASED, e.getMessage());
        }
    }

    /**
     * Called from IabPurchaseActivity.onCreate with the activity itself, which launchPurchaseFlow
     * needs in order to receive the result.
     */
    private void PurchaseInner(
            final IabPurchaseActivity activity,
            final String productId,
            final String extraDatas,
            final IabHelper.OnIabPurchaseFinishedListener listener)
    {
        RunIABHelper(new OnStartedListener()
            {
                @Override
                public void onIabStarted(boolean success, String errorReason)
                {
                    if (!success)
                    {
                        SendMessage(ON_ERROR_PURCHASED, errorReason);
                        // On setup failure no activity result will arrive, so the activity is
                        // closed here.
                        activity.finish();
                        return;
                    }

                    /* 購入要求 */
                    _helper.launchPurchaseFlow(
                            activity,
                            productId,
                            PURCHASE_REQUEST_CODE,
                            listener,
                            extraDatas);
                }
            });
    }


	/******
	 * 復元系のConsume処理
	 ******/
	public void ConsumeRestoredTransaction(final String productId, final String purchaseJson)
	{
		try
		{
			// Restored consumes pass true, so the receipt saved at purchase time is left in
			// ReceiptManager.
			Consume(new Purchase("inapp", productId, purchaseJson), true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, "invalid argument(s)!");
			/* 失敗時のコールバック */
			SendMessage(ON_ERROR_CONSUMED, e.getMessage());
		}
	}
	public void ConsumeRestoredTransaction(final String purchaseJson)
	{
		try
		{
			Consume(new Purchase("inapp", purchaseJson), true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, "invalid argument(s)!");
			/* 失敗時のコールバック */
			SendMessage(ON_ERROR_CONSUMED, e.getMessage());
		}
	}



    /******
	 * 通常系のConsume処理
     ******/

    public void Consume(final String productId, final String purchaseJson)
    {
        try
        {
            // The normal consume path also clears the matching saved receipt once Google accepts
            // the consume.
            Consume(new Purchase("inapp", productId,  purchaseJson), false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            /* 失敗時のコールバック */
            SendMessage(ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    private void Consume(final Purchase purchase, final boolean isRestored)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // Without a current activity, nothing is sent to Unity, so the caller gets no callback at
        // all.
        if (activity == null)
        {
            Log.e(TAG, "Consuming was not launched because Application was not found!");
            return;
        }

        RunIABHelper(new OnStartedListener()
        {
            public void onIabStarted(boolean success, String errorReason)
            {
                if (!success)
                {
                    /* 失敗時のコールバック */
                    SendMessage(ON_ERROR_CONSUMED, errorReason);
                    return;
                }

                /* Googleからの消費 */
                try
                {
                    // consume runs synchronously in the setup callback and throws IabException on
                    // failure.
                    _helper.consume(purchase);
                    // The saved receipt is removed only if its order ID matches this purchase.
                    if (!isRestored)
                        _receiptManager.clearPurchasedReceipt(purchase.getOrderId());
                }
                catch (IabException e)
                {
                    e.printStackTrace();
                    /* 失敗時のコールバック */
                    SendMessage(ON_ERROR_CONSUMED, e.getMessage());
                    // Shuts the helper down before returning, so the failure path also releases
                    // it.
                    ShotdownIABHelper();
                    return;
                }

                /* Unity側への応答 */
                try
                {
                    JSONObject obj = new JSONObject();
                    // putOpt skips null values, so a missing original JSON or signature simply
                    // omits that key.
                    obj.putOpt("receipt", purchase.getOriginalJson());
                    obj.putOpt("signature", purchase.getSignature());
                    /* 成功時のコールバック */
					SendMessage(ON_CONSUMED, obj.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    /* 失敗時のコールバック */
                    SendMessage(ON_ERROR_CONSUMED, e.getMessage());
                }

                /* Helperのシャットダウン */
                ShotdownIABHelper();
            }
        });
    }

    /**
     *
     * 購入の為のActivity
     *
     */
    public static class IabPurchaseActivity extends Activity
    {
        /**
         * Runs in its own task because RequestPurchase starts it with FLAG_ACTIVITY_NEW_TASK; it
         * only hosts the purchase flow.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            /* 親の呼び出し */
            super.onCreate(savedInstanceState);

            /* Intentを取得 */
            final Intent launch = getIntent();
            // Either extra may be null when the activity is started without RequestPurchase.
            final String productId = launch.getStringExtra(EXT_PRODUCT_ID);
            final String extData = launch.getStringExtra(EXT_DEV_PAYLOAD);

            try
            {
                /* 各情報は、Activity自身を指定。 */
                IaBilling support = GetInstance();
                support.PurchaseInner(this, productId, extData, new IabHelper.OnIabPurchaseFinishedListener()
                        {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                            {
                                /* 不確定なので終了フラグ */
                                boolean finish = false;

                                IaBilling helper = GetInstance();
                                helper.OutputLog("purchase finished. result = " + result + ", purchase = " + purchase);

                                if (result.isSuccess())
                                {
                                    /* 購入できたので、Receiptを返答 */
                                    helper.OutputLog("purchased.");
                                    {
                                        final String receiptSrc = purchase.getReceiptJsonWithSignature();

                                        /* ローカルに保存。 */
                                        helper._receiptManager.savePurchasedReceipt(receiptSrc);

                                        /* 成功時のコールバック */
                                        helper.SendMessage(ON_PURCHASED, receiptSrc);
                                    }
                                }
                                else
                                {
                                    final int resCode = result.getResponse();

                                    /* 購入済み(7)で失敗した場合 */
                                    if (resCode == 7)
                                    {
                                        helper.OutputLog("purchased. item already owned.");

                                        /* 購入済みを知らせる */
                                        helper.SendMessage(ON_ITEM_ALREADY_OWNED, "");
                                        finish = true;
                                    }
                                    /* ユーザーによるキャンセル(-1005)を知らせる */
                                    else if (resCode == -1005)
                                    {
                                        helper.OutputLog("canceled purchase.");
                                        helper.SendMessage(ON_CANCELED_PURCHASE, "");
                                    }
                                    else
                                    {
                                        helper.OutputLog("purchase error");
                                        helper.SendMessage(ON_ERROR_PURCHASED, result.getMessage());
                                        // A flow that fails at launch brings no activity result to finish on.
                                        finish = true;
                                    }
                                }

                                /* Helperのシャットダウン */
                                helper.ShotdownIABHelper();

                                /* この場合終了でOK */
                                if (finish == true)
                                    finish();
                            }
                        }
                );
            }
            catch (Exception e)
            {
                // Any exception while starting the flow is reported as a purchase error and ends
                // the activity.
                Log.e(TAG, "(onCreate) purchase exception item. " + e.getMessage());

                /* 途中で失敗したので、最初にエラーを送って終わり。 */
                IaBilling.GetInstance().SendMessage(ON_ERROR_PURCHASED, e.getMessage());
                finish();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
			IaBilling iab = GetInstance();
			// Returns false when no helper exists or the helper does not handle this request code;
			// the platform default then runs.
			if (!iab.HandlePurchaseResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);

				if(iab._helper == null)
					Log.e(TAG, "purchase helper is not found.");
            }
            // Always closes the activity after a result, whether or not the helper handled it.
            finish();
        }
    }

    /**
     *
     * Helperの起動完了時に呼ばれるハンドラ。
     *
     */
    private abstract class OnStartedListener implements IabHelper.OnIabSetupFinishedListener
    {
        /**
         * On failure the helper is shut down before onIabStarted runs, so failure branches in
         * subclasses must not use _helper.
         */
        @Override
        public void onIabSetupFinished(IabResult result)
        {
            if (result.isFailure())
            {
                Log.e(TAG, "Failure Starting In App Billing Service.");
                ShotdownIABHelper();
            }

            // The message is passed on even on success, and subclasses read it only as an error
            // reason.
            onIabStarted(result.isSuccess(), result.getMessage());
        }

        public abstract void onIabStarted(boolean success, String errorReason);
    }

    /**
     *
     * 購入完了時の結果をHelperに渡すところ。
     *
     * @return 処理を実行したか否か
     */
    private boolean HandlePurchaseResult(int requestCode, int resultCode, Intent data)
    {
        // A missing helper means no purchase flow is waiting, so the result is reported as not
        // handled.
        return _helper != null ?
                _helper.handleActivityResult(requestCode, resultCode, data) :
                false;
    }

    public void SetReceiverName(String name)
    {
        // Applies only to the running instance; only Init also stores the name for later
        // constructions.
        _receiverName = name;
    }

    /**
     * Unityにメッセージを送信
     *
     * @param methodName 送信するメソッド名。
     * @param message Unityに送信するデータ。
     */
    public void SendMessage(String methodName, String message)
    {
        // Without a receiver name, messages are dropped, and this is logged only when logging is
        // enabled.
        if(TextUtils.isEmpty(_receiverName))
        {
            OutputLog("Receiver name is empty!");
            return;
        }

        try
        {
            // Null or empty messages are sent as an empty string, so UnitySendMessage never
            // receives null.
            if(TextUtils.isEmpty(message))
                UnityPlayer.UnitySendMessage(_receiverName, methodName, "");
            else
                // メッセージを直接Unityに投げる
                UnityPlayer.UnitySendMessage(_receiverName, methodName, message);
        }
        catch (UnsatisfiedLinkError e)
        {
            // A link failure in the native send is swallowed after an optional log, so callers
            // never see it.
            OutputLog("Receiver or Method is not found.");
        }
    }

    /**
     *
     * IaBillingからの出力は、一箇所に纏める。
     *
     */
    final void OutputLog(String str)
    {
        // Every OutputLog call is silent unless Init or stored preferences enabled logging, while
        // direct Log.w and Log.e calls always print.
        if (_outputLog)
        {
            Log.v(TAG, str);
        }
    }
}
