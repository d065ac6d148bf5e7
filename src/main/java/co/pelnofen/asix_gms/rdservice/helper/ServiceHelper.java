/*
 * Static helpers for toasts, network state and the environment setting; the interceptor reports
 * that setting, and DeviceInfoStore matches it to a ServerEnvironment.
 */
package co.pelnofen.asix_gms.rdservice.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import co.pelnofen.asix_gms.rdservice.R;

/** Notices to the user, the network state and the chosen server environment. */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    public static void showToast(Context context, String message, int duration) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, duration).show();
    }

    /** Tells the user that the server offers a newer version of the service. */
    public static void showUpgradeNotice(Context context, String version) {
        // The version fills the format argument of the notice_upgrade string.
        showToast(context, context.getString(R.string.notice_upgrade, version), Toast.LENGTH_LONG);
    }

    /** Tells the user when the device's subscription expires, so that it gets renewed. */
    public static void showRenewalNotice(Context context, String expiry) {
        showToast(context, context.getString(R.string.notice_renewal, expiry), Toast.LENGTH_LONG);
    }

    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager and no active network both count as unavailable.
        return network == null || !network.isConnected();
    }

    /** The server environment chosen in the settings. */
    public static String getEnvironment(Context context) {
        // The key and default come from resources; a value stored as another type makes getString
        // throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.environment_key), context.getString(R.string.environment_default));
    }
}
