/*
 * Runs the app under Robolectric. prepare resets process-wide state (key store, the TrustFinger
 * singleton cleared by reflection, reader and image system properties) and registers the capture
 * sound with the shadow media player for both data sources. start builds MainActivity from an
 * intent and calls settle. settle pumps the main looper every 50 ms until the activity finishes,
 * the time runs out, or more than 3 quiet seconds pass while stillWorking is false. screen then
 * walks the visible views, the showing dialog and the latest toast, and returns their texts.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import co.pelnofen.asix_gms.rdservice.MainActivity;

/**
 * The host's part of starting the app under Robolectric, as a device would: the Android runtime
 * name, an empty device key store (a fresh app), the host's trusted certificates, the USB host
 * feature, the chosen reader and its image; then MainActivity started by an intent, its background
 * work let run, and what it shows read back.
 */
public final class AppHost {

    private AppHost() {
    }

    /** reader is "usb" (the A400 stand-in, permitted or not), "scanner" (built-in) or "none". */
    public static void prepare(String reader, String image, boolean usbPermitted) {
        System.setProperty("java.runtime.name", "Android Runtime");
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        HostTrustProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        System.setProperty("standin.scanner.present", String.valueOf("scanner".equals(reader)));
        System.clearProperty("standin.usb.image");
        System.clearProperty("standin.scanner.image");
        if (image != null) {
            System.setProperty("usb".equals(reader) ? "standin.usb.image" : "standin.scanner.image", image);
        }
        if ("usb".equals(reader)) {
            UsbReader.attach(app, usbPermitted);
        }
        // the host's media player plays the app's capture sound
        int sound = co.pelnofen.asix_gms.rdservice.R.raw.success_capture;
        ShadowMediaPlayer.MediaInfo tone = new ShadowMediaPlayer.MediaInfo(200, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.valueOf(sound)), tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)), tone);
    }

    /**
     * Each start here is a new process of the app: the USB SDK's singleton, which keeps the context
     * of the process that made it, is made anew.
     */
    private static void newProcess() {
        try {
            java.lang.reflect.Field instance = com.pelnofen.trustfinger.sdk.TrustFinger.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get(), 60000);
        return controller;
    }

    /**
     * Runs the main looper while background tasks work, until the activity finishes or time is up.
     * A screen that is not asked for an answer, or that waits for the user in a dialog, ends after
     * three quiet seconds; a calling app's request (INFO, CAPTURE) otherwise waits for its answer, and
     * any screen waits while its progress dialog shows.
     */
    public static void settle(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000 && !stillWorking(activity)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A progress dialog shows, or a calling app's request has no answer yet and no dialog asks the user. */
    private static boolean stillWorking(Activity activity) {
        String action = activity.getIntent().getAction();
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean showing = dialog != null && dialog.isShowing();
        if (showing && dialog instanceof android.app.ProgressDialog) {
            return true;
        }
        return !showing && action != null && action.startsWith("in.gov.uidai.rdservice.fp.");
    }

    /** The texts the window shows, the latest dialog's and the latest toast. */
    public static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            texts.add("toast: " + toast);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            texts.add(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
