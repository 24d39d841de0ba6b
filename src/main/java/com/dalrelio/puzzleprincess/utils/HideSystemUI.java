package com.dalrelio.puzzleprincess.utils;

import android.app.Activity;
import android.view.View;

/**
 * Immersive full screen: status and navigation bars hidden until the user swipes them in.
 */
public class HideSystemUI {

    public static void hideUI(Activity activity) {
        // STICKY hides the bars again after a swipe shows them. The LAYOUT flags lay content out
        // as if the bars were absent, so it does not shift when they appear.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
