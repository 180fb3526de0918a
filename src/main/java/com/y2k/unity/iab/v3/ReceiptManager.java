/*
 * Stores at most one purchased receipt under a single key in the package-named preferences file
 * that IaBilling also uses for its settings. A new save overwrites any earlier receipt.
 * clearPurchasedReceipt deletes it only when the stored receipt's order ID matches, and clearAll
 * deletes it unconditionally. Each method first checks enabled() and does nothing, or returns an
 * empty string, without preferences.
 */
package com.y2k.unity.iab.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.Purchase;

import org.json.JSONException;

class ReceiptManager
{
    private final static String TAG = "IaBilling";

    /*** 個別保存系 ***/
    private static final String PREF_P_RECEIPTS = "_gp_p_r_";

    /**
     * Stays null only if the constructor was never run, which enabled() reports.
     */
    private SharedPreferences _prefs = null;

    public ReceiptManager(Context ctx)
    {
        _prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     *
     * 保持している受領書を全消去
     *
     */
    public void clearAll()
    {
        /* 準備が整ってないなら、何もせず終わり。 */
        if (!enabled())
            return;

        SharedPreferences.Editor editor = _prefs.edit();
        editor.remove(PREF_P_RECEIPTS);
        editor.commit();
    }

    /* 保存した受領書の取得 */
    public String getSavedPurchasedReceipt()
    {
        /* 準備が整ってないなら、何もせず終わり。 */
        if (!enabled())
            return "";

        /* 未処理の情報を探して、無ければ空文字を返す */
        if (!_prefs.contains(PREF_P_RECEIPTS))
            return "";

        /* 情報があれば返す */
        return _prefs.getString(PREF_P_RECEIPTS, "");
    }

    /**
     *
     * 購入済みの受領書を保存
     *
     * @param jsonAndSignature Json-Formatなレシートの文字列
     */
    public void savePurchasedReceipt(String jsonAndSignature)
    {
        /* 準備が整ってないなら、何もせず終わり。 */
        if (!enabled())
            return;

        // An empty receipt is ignored, so an earlier saved receipt is kept.
        if (TextUtils.isEmpty(jsonAndSignature))
            return;

        /* 保存 */
        SharedPreferences.Editor editor = _prefs.edit();

        editor.putString(PREF_P_RECEIPTS, jsonAndSignature);
        editor.commit();
    }

    /**
     *
     * 購入済みの情報をクリア。
     *
     * @param orderId 削除対象のOrderId
     */
    public void clearPurchasedReceipt(String orderId)
    {
        /* 準備が整ってないなら、何もせず終わり。 */
        if (!enabled())
            return;

        /* 削除する対象か否か */
        if (TextUtils.isEmpty(orderId))
            return;

        /* 存在しないなら終わり。 */
        if (!_prefs.contains(PREF_P_RECEIPTS))
            return;

        /* 比較元情報 */
        final String source = _prefs.getString(PREF_P_RECEIPTS, "");
        try
        {
            // The stored text is parsed back into a Purchase only to read its order ID.
            Purchase data = new Purchase("inapp", source);
            // An exact string match is required, so a different order ID leaves the saved receipt
            // in place.
            if (data.getOrderId().compareTo(orderId) == 0)
            { /* OrderIdの完全一致比較で判定 */
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove(PREF_P_RECEIPTS);
                editor.commit();
            }
        }
        catch (JSONException e)
        {
            // A stored receipt that cannot be parsed is never removed by this method; only
            // clearAll deletes it.
            e.printStackTrace();
        }
    }


    /**
     * 初期化されてない人は利用できないようにする為のもの。
     */
    private boolean enabled()
    {
        // Each public method calls this first, so a missing preferences object turns every call
        // into a logged no-op.
        if (_prefs == null)
        {
            Log.w(TAG, "please init...");
            return false;
        }
        return true;
    }

}
