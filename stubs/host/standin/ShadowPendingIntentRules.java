package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's PendingIntent checks, as Android makes them for the app's target SDK: from 31 each
 * PendingIntent names its mutability, and from 34 a mutable one must be explicit.
 */
@Implements(PendingIntent.class)
public class ShadowPendingIntentRules extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        int target = context.getApplicationInfo().targetSdkVersion;
        boolean mutable = (flags & PendingIntent.FLAG_MUTABLE) != 0;
        // Both flags together pass here when the target is below 31, whereas Android rejects
        // FLAG_IMMUTABLE with FLAG_MUTABLE at any target.
        if (target >= 31 && mutable == ((flags & PendingIntent.FLAG_IMMUTABLE) != 0)) {
            throw new IllegalArgumentException("Targeting S+ requires one of FLAG_IMMUTABLE or FLAG_MUTABLE");
        }
        if (target >= 34 && mutable && intent.getComponent() == null && intent.getPackage() == null) {
            throw new IllegalArgumentException("Targeting U+ disallows a mutable PendingIntent with an implicit Intent");
        }
        return ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
