/*
 * Converts between dp and px with the display density from the context's resources; at density
 * 2.0, getPX turns 10 dp into 20 px, and getDP divides instead.
 */
package jp.co.cyberagent.adtech.lib;

import android.content.Context;

public class WindowEX
{
    // 仮想座標(dp)を実座標(px)へ
    public static float getPX( Context context, float dpValue ){
        float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }
    
    // 実座標(px)を仮想座標(dp)へ
    public static float getDP( Context context, float pxValue ){
        float scale = context.getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }
}
