package com.velvolix.loupe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application: keeps the app context and the settings every screen and the service share.
 */
public class Myapp extends Application {

    public static Context mContext;
    public static SharedPreferences mSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
