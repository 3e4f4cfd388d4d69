package com.norvotix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored state of the progress sync.
 */
public class SyncStateManager {

    private final SharedPreferences prefs;

    private SyncStateManager(Context context) {
        prefs = context.getSharedPreferences("sync_state", Context.MODE_PRIVATE);
    }

    public static SyncStateManager getInstance(Context context) {
        return new SyncStateManager(context);
    }

    public void setState(int state) {
        prefs.edit().putInt("state", state).apply();
    }
}
