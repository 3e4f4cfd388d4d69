/*
 * Reads the signed-in account's email from AppPreferences on each call; the class holds no state.
 */
package app.helpers;

import android.content.Context;

import com.norvotix.utils.AppPreferences;

/**
 * Details of the signed-in account as stored on this device.
 */
public class AccountDetails {

    public String getEmail(Context context) {
        return AppPreferences.getEmail(context);
    }
}
