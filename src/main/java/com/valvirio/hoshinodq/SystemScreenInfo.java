/*
 * Measures the activity's display in pixels and decides whether the device shows a navigation bar.
 * Width comes from the display's app area and height from a version-dependent method. The bar
 * check combines hardware-key queries, a framework resource and a height computed as real screen
 * height minus app area minus status bar. hasNavBar and getNavigationBarHeight call each other,
 * and hasNavBar passing true for checkDevice is what stops the cycle.
 */
package com.valvirio.hoshinodq;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class SystemScreenInfo {

      //アクティビティのWindow領域の幅をピクセル単位で取得する。
      public static int GetDisplayWidth(Activity activity)
    {
        // ディスプレイのサイズを取得
        Point size = GetDisplaySize(activity);
        return size.x;
    }

    //アクティビティのWindow領域の高さをピクセル単位で取得する。
    public static int GetDisplayHeight(Activity activity)
    {

        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        // Before API 23 the height comes from the display's size range: landscape uses the
        // smallest size's height and portrait the largest one's.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Point smallestSize = new Point();
            Point largestSize = new Point();
            Point currentSize = new Point();
            defaultDisplay.getCurrentSizeRange(smallestSize, largestSize);
            defaultDisplay.getSize(currentSize);
            
            if (currentSize.x > currentSize.y) {
                return smallestSize.y;
            } else {
                return largestSize.y;
            }
        } else {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            int bottomInset = insets.getStableInsetBottom();
            int topInset = insets.getStableInsetTop();

            Point size = new Point();
            defaultDisplay.getRealSize(size);
            // Example: a real height of 1920 with stable insets of 63 at the top and 126 at the
            // bottom gives 1920 - 189 = 1731.
            return size.y - (topInset + bottomInset);
        }

    }
    
      /**
     * ディスプレイのサイズ(Matrixのサイズ)を返す.
     * @param activity
     * @return サイズ
     */
    private static Point GetDisplaySize(Activity activity){
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point disp_size = new Point();
        defaultDisplay.getSize(disp_size);
        return disp_size;
    }
    
    private static Point getRealSize( Activity activity ){ 
        Display dpy = activity.getWindowManager().getDefaultDisplay(); 
        Point display_size = new Point(0, 0); 
        // API 17 and later report the full screen directly, API 13 to 16 call the raw-size methods
        // by reflection, and older versions or a failed reflective call leave the point at 0 by 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { 
            dpy.getRealSize(display_size); 
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 
            try { 
                Method mGetRawW = Display.class.getMethod( "getRawWidth"); 
                Method mGetRawH = Display.class.getMethod( "getRawHeight"); 
                int width = (Integer)mGetRawW.invoke(dpy); 
                int height = (Integer)mGetRawH.invoke(dpy); 
                display_size.set(width, height); 
            } catch (Exception e) { 
                e.printStackTrace(); 
            } 
        } 
        return display_size; 
    } 
    
    public static boolean hasNavBar(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) return false; //APILevel 19 以下ではナビゲーションバーなし
        // Builds whose fingerprint starts with "generic" count as having a bar without further
        // checks.
        if (Build.FINGERPRINT.startsWith("generic"))
            return true;  //エミュレータか否かの判定

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasNoHardKey = !hasMenuKey && !hasBackKey ;                        //ハードウエアボタンなしの組合せを判定

        Resources resources = context.getResources();

        boolean hasNavigationBar = false;

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }

        // Because the checks short-circuit, getNavigationBarHeight runs only when both earlier
        // tests are false, and then the context must be an Activity for its cast.
        if (hasNoHardKey || hasNavigationBar || getNavigationBarHeight(context, true) > 0) {
            return true; //仮想ボタン
            }
        else {
            return false;
            }
    }

    private static int getNavigationBarHeight(Context context, boolean checkDevice) {
        Resources resources = context.getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && (checkDevice || hasNavBar(context))) {
            //有効高さ
            Activity act = (Activity)context;
            int realHeight = getRealSize( act ) .y;
            int displayHeight = GetDisplaySize( act ).y;
            int statusBarHeight = getStatusBarHeight(context);
            // Example: a real height of 1920, an app area of 1731 and a 63-pixel status bar give a
            // bar height of 126.
            result = realHeight - displayHeight - statusBarHeight;
        }
        return result;
    }

    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // Without the framework resource, 24 dp from API 23 on and 25 dp before are scaled by
            // density and rounded up, so 24 dp at density 2.625 gives 63 pixels.
            int heightDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            result = (int) Math.ceil(heightDp * resources.getDisplayMetrics().density);
        }
        return result;
    }


}
