package com.altator.pc.volkswagen;

import android.app.Application;
import android.view.WindowManager;

/**
 * Holds the one set of window params for the floating button (MainActivity, FACButton) and loads
 * the beep for Utils.
 */
public class BaseApplication extends Application {
    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getMywmParams() {
        return wmParams;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
