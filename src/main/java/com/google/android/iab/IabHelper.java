package com.google.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Helps with in-app billing (version 3, "inapp" items) through the Play Store's billing service.
 * Call startSetup first and wait for its listener; then getSkuDetails, queryInventoryAsync,
 * launchPurchaseFlow (whose result comes back through handleActivityResult) and consume.
 * Call dispose when done.
 */
public class IabHelper {
    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IAB Helper error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context of Unity's current activity. UnityPlayer.currentActivity must be set
     * when the helper is made. dispose sets this to null.
     */
    Context mContext;
    /**
     * Null until the service connects, and again after a disconnect or dispose. getSkuDetails
     * gives null while it is null.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True from queryInventoryAsync until its listener runs, and from launching the purchase
     * screen until handleActivityResult takes the result.
     */
    boolean mAsyncInProgress = false;

    // The purchase that waits for handleActivityResult
    int mRequestCode;
    /**
     * Null when no purchase waits, so handleActivityResult then takes no result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Works in the application of Unity's current activity. */
    public IabHelper() {
        mContext = UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Binds the billing service. The listener is told the result once the service is connected,
     * or at once if it can't be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mServiceConn == null) return; // disposed meanwhile
                mService = IInAppBillingService.Stub.asInterface(service);
                listener.onIabSetupFinished(mService != null
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                "Billing service unavailable on device."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, so only the Play Store package can take
        // the bind.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Forgotten, so that dispose won't unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service. The helper can't be used afterwards. */
    public void dispose() {
        // Only a bound connection is unbound. The fields are nulled below, so a second dispose
        // does nothing.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mContext = null;
        mPurchaseListener = null;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Asks the billing service for the details of the SKUs in querySkus ("ITEM_ID_LIST").
     *
     * @return the details, one JSON text per product, or null on an error
     */
    public ArrayList<String> getSkuDetails(int apiVersion, String itemType, Bundle querySkus) {
        if (mService == null) return null;
        try {
            Bundle skuDetails = mService.getSkuDetails(apiVersion, mContext.getPackageName(), itemType, querySkus);
            // Any code other than OK becomes null, so the caller can't see which code it was.
            if (skuDetails.getInt(ResponseCode.RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return null;
            return skuDetails.getStringArrayList(ResponseCode.GET_SKU_DETAILS_LIST);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Asks the billing service, on a thread of its own, for the items that the user owns. The
     * listener is called on the main thread; until then isAsyncInProgress is true.
     * The inventory holds the purchases only; querySkuDetails is not supported (false).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        // The main looper, so the listener runs on the main thread whatever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                // Stays null on failure: the listener then gets the failing result with no
                // inventory.
                Inventory inv = null;
                try {
                    inv = queryInventory();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared just before the listener runs, so the listener may start another
                        // operation.
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory() throws IabException {
        Inventory inv = new Inventory();
        // A null token asks for the first page.
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                        ITEM_TYPE_INAPP, continueToken);
                int response = ownedItems.getInt(ResponseCode.RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // A failing page ends the whole query, and purchases from earlier pages are
                    // dropped.
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(ResponseCode.INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(ResponseCode.INAPP_SIGNATURE_LIST);
                // The signature list must match the data list in length and order. Index i pairs
                // purchase i with its signature.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    inv.addPurchase(Purchase.fromPurchaseData(ITEM_TYPE_INAPP, purchaseDataList.get(i),
                            signatureList.get(i)));
                }
                // Pages are fetched until the token is null or empty. For example, page 1 returns
                // a token, and page 2 returns none, which ends the loop.
                continueToken = ownedItems.getString(ResponseCode.INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && continueToken.length() > 0);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Starts the store's purchase screen for the SKU through act, which must hand its
     * onActivityResult to handleActivityResult. The listener gets the result: at once if the
     * service refuses (an owned item is response 7), else once the screen returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(ResponseCode.RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A refusal changes no state, so isAsyncInProgress stays false.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(ResponseCode.BUY_INTENT);
            // Stored before launching, so handleActivityResult can match the result by request
            // code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mAsyncInProgress = true;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Undoes the state set above, since no screen will return.
            mAsyncInProgress = false;
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener.
     *
     * @return true if the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the stored request code is taken. A second result with the same code returns false,
        // because the listener is already cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener may start a new purchase.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        IabResult result;
        Purchase purchase = null;
        // A missing code reads as 0 (OK). Null data still ends as an unknown response below.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(ResponseCode.RESPONSE_CODE, 0);
        // A cancel wins over any response code the data carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            try {
                purchase = Purchase.fromPurchaseData(ITEM_TYPE_INAPP,
                        data.getStringExtra(ResponseCode.INAPP_PURCHASE_DATA),
                        data.getStringExtra(ResponseCode.INAPP_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes the purchase, so that the item can be bought again.
     *
     * @throws IabException if the billing service refuses or can't be reached
     */
    public void consume(Purchase itemInfo) throws IabException {
        try {
            // Consuming needs the purchaseToken from the purchase data. The call runs on the
            // caller's thread.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }
}
