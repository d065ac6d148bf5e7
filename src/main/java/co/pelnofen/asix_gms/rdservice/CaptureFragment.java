/*
 * Runs one fingerprint capture request for a calling app and answers it with PID XML in the
 * PID_DATA result extra. onCreate reads and validates PID_OPTIONS from the host intent and derives
 * the finger count, capture type, timeout and finger names. It then takes the shared
 * MainActivity.usbLock permit and starts RegisterTask, which checks the device's registration and
 * registers it if needed before CaptureTask captures the fingers. Both tasks hold the fragment
 * through a WeakReference and update the views through handler messages and posted Runnables,
 * while the captured entries collect in captureResults. Finished requests, whether they succeed or
 * fail, leave through finishWithPid, which sets RESULT_OK with either the built PID or an error
 * PID and finishes the host activity.
 */
package co.pelnofen.asix_gms.rdservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;

import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.store.DeviceInfoStore;
import co.pelnofen.asix_gms.rdservice.device.store.PidXmlBuilder;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;
import co.pelnofen.asix_gms.rdservice.model.ResponseData;
import co.pelnofen.asix_gms.rdservice.device.store.request.DeviceRegistrationHandler;
import co.pelnofen.asix_gms.rdservice.core.common.BiometricType;
import co.pelnofen.asix_gms.rdservice.device.common.HashUtils;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.helper.PrefUtils;
import co.pelnofen.asix_gms.rdservice.helper.RegistrationManager;
import co.pelnofen.asix_gms.rdservice.helper.ServiceHelper;
import co.pelnofen.asix_gms.rdservice.listener.ProgressCallback;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import co.pelnofen.asix_gms.rdservice.model.CaptureResult;
import co.pelnofen.asix_gms.rdservice.model.DeviceStatus;
import co.pelnofen.asix_gms.rdservice.status.DeviceState;

import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.ImgCompressAlg;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.Unit;
import com.soldevia.rdm.security.exception.RDMException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The lifecycle callbacks split the work: onCreate does all request setup, onCreateView binds the
 * views the handlers write to, onResume and onPause add and remove the broadcast receiver, and
 * onDestroy gives back the USB permit as a last step if an exit path has not already done so.
 */
public class CaptureFragment extends Fragment {

    /**
     * Starts at 5 but initFromActivity replaces it with MainActivity.timeout. It serves as the
     * fallback timeout in seconds (times 1000) when PID_OPTIONS gives none, and as the base of the
     * scanner path's attempt count (times 5 / 3).
     */
    public short captureTimeoutSec = 5;
    /**
     * Replaced by MainActivity.imageQuality. The device path needs a quality strictly above it,
     * while the scanner path keeps a sample whose quality is at least this value.
     */
    public short qualityThreshold = 20;
    /**
     * Copied from MainActivity.deviceOpened. When true, captureBiometric captures through
     * fingerDevice.captureRawData; when false, it uses the fingerScanner loop.
     */
    public boolean multiFingerEnabled;
    /**
     * Copied from MainActivity.firType and read only for capture types 1 and 2: "JPEG2000" in any
     * letter case selects JPEG2000 compression, and any other value selects WSQ.
     */
    public String imageFormat;

    /**
     * From MainActivity.useLed; gates every LED call in both capture paths.
     */
    private boolean ledEnabled;
    /**
     * fCount from PID_OPTIONS. A value of 1 takes the single-finger branch of doInBackground; any
     * other value takes the loop. It is reset to 0 once a PID has been built.
     */
    private short fingerCount = 0;
    /**
     * fType from PID_OPTIONS: 0 stores one FMR entry per finger, 1 one FIR entry, and 2 both, with
     * FMR first.
     */
    private short captureType = 0;
    /**
     * The raw options XML, kept so CaptureTask.onPostExecute can hand it to pidBuilder.buildPid.
     */
    private String pidOptions = null;

    /**
     * One name per finger, indexed by CaptureTask; each entry is passed to BiometricType.valueOf
     * and stored as the entry's host id.
     */
    private String[] fingerNames;
    /**
     * On the device path this is the millisecond limit passed to captureRawData. The scanner path
     * overwrites it with an attempt count before its loops.
     */
    private long captureTimeoutMs;
    /**
     * Set on a timeout or a device exception and not cleared afterwards. The multi-finger loop
     * reads it between fingers to stop early.
     */
    private boolean captureAborted = false;
    /**
     * Guards startCaptureTask against starting a second task. It is cleared again by onPostExecute
     * when the request does not finish, and by the device exception branch.
     */
    private boolean captureStarted = false;
    /**
     * Set once any finger has been stored; together with capturing == false it tells onPostExecute
     * to build the success PID.
     */
    private boolean captureDone = false;
    /**
     * True only while the multi-finger loop runs, so the 700 branch of onPostExecute does not fire
     * for a multi-finger request.
     */
    private boolean capturing = false;
    private static final String LOG_TAG = "PelnofenRDS-CAP";
    /**
     * The host context from initFromActivity, used for dialogs, toasts, broadcast registration and
     * the helper objects.
     */
    private Context context = null;
    /**
     * Device handle and SDK instance borrowed from MainActivity; finishWithPid drops the handle
     * and closes and releases the SDK.
     */
    private TrustFingerDevice fingerDevice;
    private TrustFinger trustFinger;
    private FingerprintScanner fingerScanner;
    /**
     * OTP typed into the dialog, kept until the next RegisterTask reads it; cleared after any
     * registration result other than 5000.
     */
    private String otp = "";
    /**
     * Shown by RegisterTask.onPreExecute; ProgressListener changes its text and dismissProgress
     * hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the RE_REGISTER_INTENT broadcast so that the next RegisterTask registers even when
     * the device status does not ask for it.
     */
    private boolean reRegisterRequired;
    /** True while this request holds MainActivity.usbLock. */
    private boolean lockAcquired;
    private DeviceInfo deviceInfo;
    /**
     * responseBuilder builds the error PIDs, while pidBuilder (a DeviceInfoStore) builds the
     * success PID from the captured biometrics.
     */
    private PidXmlBuilder responseBuilder;
    private RegistrationManager registrationManager;
    private DeviceInfoStore pidBuilder;
    private CaptureTask captureTask;
    /**
     * Static, so the count is shared by every instance of this class; it is reset to 0 only after
     * a success PID has been built.
     */
    public static short captureSuccessCount;
    private BioDeviceInfo bioDeviceInfo;
    /**
     * Created by reflection in createInterceptor. It receives the device info at creation and
     * BioDeviceInfo just before buildPid, and doDeInit runs in finishWithPid.
     */
    private DeviceInterceptor deviceInterceptor;
    private ProgressCallback progressListener;
    private ImageView fingerImage;
    private LinearLayout multiFingerLayout;
    private TextView qualityText, messageText, dialogCountText1, dialogCountText2;
    private ProgressBar qualityBar;

    /**
     * Used to post Runnables such as showStatus from the background task onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives one entry per stored FMR or FIR sample in capture order; for example, 2 fingers
     * with type 2 give 4 entries: FMR, FIR, FMR, FIR.
     */
    private final List<ResponseData> captureResults = new ArrayList<>();

    /**
     * Played through MSG_PLAY_SOUND after both successful and failed captures; released in
     * onDestroy.
     */
    private MediaPlayer successSound;
    /**
     * Message codes for uiHandler; the background task sends them so that view changes run on the
     * main looper.
     */
    private static final int MSG_UNUSED = 0;
    private static final int MSG_IMAGE_STATE = 1;
    private static final int MSG_PROGRESS = 3;
    private static final int MSG_STATUS_TEXT = 4;
    private static final int MSG_PLAY_SOUND = 7;

    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UNUSED -> {
                }
                case MSG_IMAGE_STATE -> {
                    // obj is a boxed Integer: 0 clears the image, 1 shows the preview drawable and
                    // 2 shows the done drawable; other values change nothing.
                    int status = (int) message.obj;
                    switch (status) {
                        case 0 ->
                                fingerImage.setImageResource(0);
                        case 1 ->
                                fingerImage.setImageResource(R.drawable.preview);
                        case 2 ->
                                fingerImage.setImageResource(R.drawable.done_capture);
                    }
                }
                case MSG_PROGRESS -> {
                    // Shows the quality value as plain digits, for example 42 becomes "42", and
                    // moves the bar to the same value.
                    int progress = (int) message.obj;
                    qualityText.setText(String.format(Locale.ENGLISH, "%d", progress));
                    qualityBar.setProgress(progress);
                }
                case MSG_STATUS_TEXT ->
                        messageText.setText((String) message.obj);
                case MSG_PLAY_SOUND ->
                        successSound.start();
            }
        }
    };

    /**
     * Touches views, so it must run on the main thread, which is why postStatus wraps it. Step 1
     * shows the multi-finger layout, 2 sets the total-count text, 3 sets the current-count text;
     * any other step does nothing.
     */
    private void showStatus(int step, String msg) {
        switch (step) {
            case 1 -> multiFingerLayout.setVisibility(View.VISIBLE);
            case 2 -> dialogCountText1.setText(msg);
            case 3 -> dialogCountText2.setText(msg);
        }
    }

    private void sendMessageText(String text) {
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_STATUS_TEXT, text));
    }

    /**
     * Takes its arguments in the opposite order to showStatus: message first, then step.
     */
    private void postStatus(String msg, int step) {
        mainHandler.post(() -> showStatus(step, msg));
    }

    private void sendImageState(int state) {
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_IMAGE_STATE, state));
    }

    private void sendPlaySound() {
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PLAY_SOUND));
    }

    /**
     * Reads each LED before writing it so that it only sends changes: green is closed first, then
     * red is opened. An SDK error is only logged and can leave green closed with red unchanged.
     * With no device handle it does nothing.
     */
    private void turnOnRedLed() {
        if (fingerDevice == null) {
            return;
        }
        try {
            LedStatus status = fingerDevice.getLedStatus(LedIndex.GREEN);
            if (status != LedStatus.CLOSE) {
                fingerDevice.setLedStatus(LedIndex.GREEN, LedStatus.CLOSE);
            }
            if (fingerDevice.getLedStatus(LedIndex.RED) != LedStatus.OPEN) {
                fingerDevice.setLedStatus(LedIndex.RED, LedStatus.OPEN);
            }
        } catch (TrustFingerException ex) {
            Log.e(LOG_TAG, "Failed to open LED", ex);
        }
    }

    /**
     * Same read-then-write pattern as turnOnRedLed, closing green and then red; SDK errors are
     * only logged.
     */
    private void turnOffLeds() {
        if (fingerDevice == null) {
            return;
        }
        try {
            if (fingerDevice.getLedStatus(LedIndex.GREEN) != LedStatus.CLOSE) {
                fingerDevice.setLedStatus(LedIndex.GREEN, LedStatus.CLOSE);
            }
            if (fingerDevice.getLedStatus(LedIndex.RED) != LedStatus.CLOSE) {
                fingerDevice.setLedStatus(LedIndex.RED, LedStatus.CLOSE);
            }
        } catch (TrustFingerException ex) {
            Log.e(LOG_TAG, "Failed to close LED", ex);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two buttons: Retry runs
     * startRegistration again (network check and a new RegisterTask), and Cancel ends the request
     * with error 720.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        alert.setTitle(R.string.message_dialog_header);
        alert.setMessage(errorMessage);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.button_retry, (dialog, which) -> onRetryClicked(dialog, which));
        alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> onCancelClicked(dialog, which));
        alert.create().show();
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        startRegistration();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishWithPid(responseBuilder.buildErrorPidDataXml("720"));
    }

    /**
     * Releases only the permit this request took, so every exit path and onDestroy can call it,
     * and a call after the permit is back, or from a request that never got it, does nothing.
     * Synchronized so the check and the release act as one step.
     */
    private synchronized void releaseLock() {
        if (lockAcquired) {
            lockAcquired = false;
            Log.i(LOG_TAG, "Release the lock");
            MainActivity.usbLock.release();
        }
    }

    /**
     * The last step of each finished request. It de-initialises the interceptor, drops the device
     * handle, closes all devices and releases the SDK, then returns the PID under RESULT_OK
     * whether it is a success or an error PID. It does not release the USB permit; callers do that
     * first, or onDestroy does.
     */
    private void finishWithPid(String pidData) {
        if (deviceInterceptor != null) {
            deviceInterceptor.doDeInit(context);
        }
        Intent intent = new Intent();
        intent.putExtra("PID_DATA", pidData);
        if (fingerDevice != null) {
            fingerDevice = null; // Nullifying Device handler
        }
        if (trustFinger != null) {
            trustFinger.closeAllDev(); // Closing all device handling
            trustFinger.release(); // Release sdk
            trustFinger = null;
        }
        // When the fragment is already detached, no result is set and no activity is finished.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromActivity();

        try {
            deviceInterceptor = createInterceptor();
            deviceInterceptor.setDeviceInfo(deviceInfo);
        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e.getMessage(), e);
            releaseLock();
            // The interceptor could not be created, so the error builder gets null in its place.
            responseBuilder = new PidXmlBuilder(context, null);
            finishWithPid(responseBuilder.buildErrorPidDataXml("720"));
            return;
        }
        responseBuilder = new PidXmlBuilder(context, deviceInterceptor);
        pidOptions = requireActivity().getIntent().getStringExtra("PID_OPTIONS");
        if (RdServiceUtils.safeLength(pidOptions) == 0) {
            Log.i(LOG_TAG, "PID_OPTIONS should not be null");
            Toast.makeText(context, "PID_OPTIONS should not be null", Toast.LENGTH_SHORT).show();
            finishWithPid(responseBuilder.buildErrorPidDataXml("100"));
            return;
        }
        final PidRequest pidRequest;
        pidRequest = RdServiceUtils.parsePidOptions(pidOptions);
        // Any positive value returned by the validator is sent back as the error code; 0 or less
        // lets the request go on.
        int errorCode = RdServiceUtils.validatePidOptions(pidRequest);
        if (errorCode > 0) {
            Log.i(LOG_TAG, "pidOptions XML is not valid");
            Toast.makeText(context, "PidOptions XML is not valid", Toast.LENGTH_SHORT).show();
            finishWithPid(responseBuilder.buildErrorPidDataXml(String.valueOf(errorCode)));
            return;
        }
        fingerCount = (short) pidRequest.getPidOptions().getFCount();
        captureType = (short) pidRequest.getPidOptions().getFType();
        // The timeout text is read as milliseconds: "10000" gives 10000, while "10s" fails to
        // parse and ends the request with 160. Without a timeout, MainActivity's value in seconds
        // is used, so 5 gives 5000.
        if (pidRequest.getPidOptions().getTimeout() != null) {
            try {
                captureTimeoutMs = Long.parseLong(pidRequest.getPidOptions().getTimeout());
            } catch (NumberFormatException nfe) {
                finishWithPid(responseBuilder.buildErrorPidDataXml("160"));
                return;
            }
        } else {
            captureTimeoutMs = captureTimeoutSec * 1000;
        }
        // Pads fingerNames so CaptureTask can index one name per finger. For type 0 with fewer
        // names than fingers, all given names are dropped: 3 fingers with one name give UNKNOWN,
        // UNKNOWN, UNKNOWN. For other types the given names are kept and UNKNOWN fills the rest.
        // With no positions at all, every finger is UNKNOWN.
        List<String> fingerNamesList = new ArrayList<>();
        // With one finger or with at least as many names as fingers, the split list is kept as it
        // is; extra names are never read because CaptureTask only indexes up to fingerCount.
        if (pidRequest.getPidOptions().getPosh() != null) {
            // Spaces around the commas are dropped. Each piece must later match a BiometricType
            // constant exactly, because BiometricType.valueOf throws for any other name.
            fingerNames = pidRequest.getPidOptions().getPosh().trim().split("\\s*,\\s*");

            if (fingerCount > 1) {
                if (captureType == 0) {
                    if (fingerNames.length < fingerCount) {
                        for (int i = 0; i < fingerCount; i++) {
                            fingerNamesList.add(i, "UNKNOWN");
                        }
                        fingerNames = fingerNamesList.toArray(new String[0]);
                    }
                } else {
                    if (fingerNames.length < fingerCount) {
                        for (int i = 0; i < fingerCount; i++) {
                            fingerNamesList.add(i, i < fingerNames.length ? fingerNames[i] : "UNKNOWN");
                        }

                        fingerNames = fingerNamesList.toArray(new String[0]);
                    }
                }
            }
        } else {
            // Without finger positions, the array holds one UNKNOWN per finger, or a single
            // UNKNOWN when fingerCount is 0 or 1.
            if (fingerCount > 1) {
                for (int i = 0; i < fingerCount; i++) {
                    fingerNamesList.add(i, "UNKNOWN");
                }
            } else {
                fingerNamesList.add(0, "UNKNOWN");
            }
            fingerNames = fingerNamesList.toArray(new String[0]);
        }
        // tryAcquire does not wait, so a second request that arrives while another holds the
        // permit ends at once with 710. lockAcquired records that this request owns the permit, so
        // releaseLock gives back only that one.
        if (MainActivity.usbLock.tryAcquire()) {
            lockAcquired = true;
            Log.i(LOG_TAG, "Acquired lock for capture");
        } else {
            Log.i(LOG_TAG, "Unable to acquire to lock during capture so device is busy");
            finishWithPid(responseBuilder.buildErrorPidDataXml("710"));
            return;
        }
        // All three helpers share the same interceptor. pidBuilder is marked with the CAPTURE
        // operation before it is later asked to build the PID.
        DeviceRegistrationHandler deviceRegistrationHandler = new DeviceRegistrationHandler(context, deviceInterceptor);
        pidBuilder = new DeviceInfoStore(context, deviceInterceptor);
        pidBuilder.setOperation("CAPTURE");
        registrationManager = new RegistrationManager(context, deviceInterceptor, deviceRegistrationHandler);
        startRegistration();
    }

    /**
     * Runs only from RegisterTask.onPostExecute on result 2019; the captureStarted flag keeps a
     * second capture task from starting while one is marked as started.
     */
    private void startCaptureTask() {
        if (!captureStarted) {
            captureTask = new CaptureTask(this);
            captureTask.execute();
            captureStarted = true;
        }
    }

    /**
     * Does nothing once the activity is finishing, because the dialog's window is being torn down
     * with it.
     */
    private void dismissProgress() {
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_capture_info, container, false);
        // These views are written by uiHandler, postStatus and onProgressUpdate, so they must be
        // bound before the capture task sends messages.
        fingerImage = view.findViewById(R.id.iv_fingerprint_capture);
        qualityBar = view.findViewById(R.id.pb_image_quality);
        qualityText = view.findViewById(R.id.tv_image_quality);
        messageText = view.findViewById(R.id.tv_mes_capture);
        multiFingerLayout = view.findViewById(R.id.ll_multi_finger);
        dialogCountText1 = view.findViewById(R.id.tv_dlg_count1);
        dialogCountText2 = view.findViewById(R.id.tv_dlg_count2);
        return view;
    }

    @Override
    public void onDestroy() {
        // Releasing here covers the exit paths that call finishWithPid without releaseLock, such
        // as the Cancel buttons; releaseLock's flag makes a second release a no-op.
        super.onDestroy();
        releaseLock();
        if (successSound != null) {
            successSound.release();
        }
    }

    /**
     * Checks the network before registering: with no network the Retry/Cancel dialog appears
     * instead, and its Retry button comes back here.
     */
    private void startRegistration() {
        if (ServiceHelper.isNetworkUnavailable(context)) {
            showErrorDialog(getString(R.string.message_internet_connection));
        } else {
            new RegisterTask(this).execute();
        }
    }

    /**
     * The interceptor class name comes from a string resource and the class is created by
     * reflection. Any failure is thrown to onCreate, which ends the request with error 720.
     * progressListener must already be set, which initFromActivity does.
     */
    private DeviceInterceptor createInterceptor() throws Exception {
        DeviceInterceptor deviceInterceptor = (DeviceInterceptor) RdServiceUtils.newInstance(getResources()
                .getString(R.string.device_interceptor_impl));
        deviceInterceptor.setProgressDialogUpdateListener(progressListener);
        return deviceInterceptor;
    }

    /**
     * The host must be a MainActivity; the cast throws otherwise. The device handles, SDK instance
     * and capture settings are taken from it. The window flag added here is cleared again in onPause.
     */
    private void initFromActivity() {
        context = requireContext();
        successSound = MediaPlayer.create(getActivity(), R.raw.success_capture);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        reRegisterRequired = false;
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        progressListener = new ProgressListener((Activity) context, progressDialog, "Getting capture data. Please wait....");
        MainActivity mainActivity = (MainActivity) requireActivity();
        deviceInfo = mainActivity.deviceInfo;
        multiFingerEnabled = mainActivity.deviceOpened;
        fingerDevice = mainActivity.trustFingerDevice;
        trustFinger = mainActivity.trustFinger;
        fingerScanner = mainActivity.scanner;
        captureTimeoutSec = mainActivity.timeout;
        imageFormat = mainActivity.firType;
        qualityThreshold = mainActivity.imageQuality;
        ledEnabled = mainActivity.useLed;
    }

    /**
     * Runs the capture off the main thread. Its fields carry the current finger's name, position,
     * quality and data buffers from one step of captureBiometric to the next.
     */
    private static class CaptureTask extends AsyncTask<Void, Integer, CaptureResult> {

        private final WeakReference<CaptureFragment> fragmentRef;
        private CaptureResult result;

        private CaptureTask(CaptureFragment captureFragment) {
            fragmentRef = new WeakReference<>(captureFragment);
        }

        /**
         * Per-task buffers. They are cleared after each stored capture and in the device path's
         * failure branches, so a later finger does not reuse a previous finger's data there.
         */
        private byte[] fmrData = null;
        private byte[] isoData = null;
        private int quality = 0;
        private String fingerName = "UNKNOWN";
        private FingerPosition fingerPosition = FingerPosition.Unknown;

        @Override
        protected CaptureResult doInBackground(Void... voids) {
            // A null result here reaches onPostExecute, which returns at once because the same
            // fragment check fails.
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return null;
            }
            if (fragment.fingerCount != 1) {
                // Step 2 shows the total finger count and step 1 reveals the multi-finger layout;
                // the capturing flag is set before the loop starts.
                fragment.postStatus("" + fragment.fingerCount, 2);
                fragment.capturing = true;
                fragment.postStatus("", 1);
                // i runs from 1 to fingerCount and indexes fingerNames[i - 1]. For 3 fingers it
                // captures names 0, 1 and 2 and posts "1", "2" and "3" as the current count after
                // each one.
                for (int i = 1; fragment.fingerCount + 1 > i; i++) {
                    fingerName = fragment.fingerNames[i - 1];
                    BiometricType biometricType = BiometricType.valueOf(fingerName);
                    fingerPosition = BiometricType.toFingerPosition(biometricType.getCode());
                    // result is overwritten for each finger, so the task returns the last finger's
                    // result.
                    result = captureBiometric();
                    fragment.postStatus("" + i, 3);
                    // The abort check and the 2-second pause happen only between fingers; an abort
                    // on the last finger simply ends the loop.
                    if (fragment.fingerCount > i) {
                        if (fragment.captureAborted) {
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A partial run still counts as done. For example, with 3 fingers, if the first is
                // stored and the second times out, the loop breaks and the PID is built from the
                // one stored entry.
                if (captureSuccessCount > 0) {
                    fragment.captureDone = true;
                }
                fragment.capturing = false;
            } else {
                // Single-finger request: only the first name is used, and captureBiometric sets
                // captureDone itself on success.
                fingerName = fragment.fingerNames[0];
                BiometricType biometricType = BiometricType.valueOf(fingerName);
                fingerPosition = BiometricType.toFingerPosition(biometricType.getCode());
                result = captureBiometric();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            if (!isCancelled()) {
                cancel(true);
            }
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                return;
            }
            // Success path. The bio info must reach the interceptor before buildPid runs, and the
            // static counter is reset so a later request starts from zero.
            if (!fragment.capturing && fragment.captureDone) {
                fragment.bioDeviceInfo = new BioDeviceInfo();
                fragment.bioDeviceInfo.setBiometrics(fragment.captureResults);
                fragment.deviceInterceptor.setBioDeviceInfo(fragment.bioDeviceInfo);
                String pidData = fragment.pidBuilder.buildPid(fragment.pidOptions);
                fragment.releaseLock();
                fragment.dismissProgress();
                fragment.finishWithPid(pidData);
                fragment.fingerCount = 0;
                fragment.captureType = 0;
                captureSuccessCount = 0;
                return;
            }
            if (result.getCode() == 700 && !fragment.capturing) {
                fragment.dismissProgress();
                ServiceHelper.showToast(fragment.context,
                        fragment.context.getString(R.string.toast_msg_capture_timeout), Toast.LENGTH_LONG);
                fragment.releaseLock();
                fragment.finishWithPid(fragment.responseBuilder.buildErrorPidDataXml("700"));
                return;
            } else {
                if (result.getCode() == 720) {
                    fragment.dismissProgress();
                    ServiceHelper.showToast(fragment.context,
                            fragment.context.getString(R.string.msg_device_disconnected), Toast.LENGTH_LONG);
                    fragment.releaseLock();
                    fragment.finishWithPid(fragment.responseBuilder.buildErrorPidDataXml("720"));
                }
            }
            fragment.captureStarted = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.qualityText.setText(String.format(Locale.ENGLISH, "%d", values[0]));
            fragment.qualityBar.setProgress(values[0]);
        }

        /**
         * Captures one finger into captureResults and returns a result whose code drives
         * onPostExecute; the message field holds HashUtils.hash of the code's text.
         */
        private CaptureResult captureBiometric() {
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                return null;
            }
            CaptureResult captureResult = new CaptureResult();
            // Device path: a single blocking captureRawData call per finger, limited by
            // captureTimeoutMs.
            if (fragment.multiFingerEnabled) {
                fragment.captureStarted = true;
                // A cancelled task returns the code of a freshly created CaptureResult without
                // touching the device.
                if (isCancelled()) {
                    return RdServiceUtils.createResult(captureResult.getCode(),
                            HashUtils.hash(String.valueOf(captureResult.getCode())));
                }
                // Without a device handle, only a message is shown and the result keeps its
                // initial code.
                if (fragment.fingerDevice == null) {
                    fragment.sendMessageText(fragment.getString(R.string.msg_device_removed));
                } else {
                    try {
                        if (fragment.ledEnabled) {
                            fragment.turnOnRedLed();
                        }
                        fragment.sendImageState(1);
                        fragment.sendMessageText(RdServiceUtils.getCapturePrompt(fingerName));
                        // Publishes the quality left from the previous attempt, which is 0 at the
                        // start or after a reset, before the blocking capture begins.
                        publishProgress(quality);
                        byte[] rawData = fragment.fingerDevice.captureRawData(fragment.captureTimeoutMs);
                        // When no raw data comes back, quality keeps its earlier value.
                        if (rawData != null) {
                            quality = fragment.fingerDevice.rawDataQuality(rawData);
                        }
                        publishProgress(quality);
                        // The threshold must be exceeded: with threshold 20, a quality of 20 falls
                        // through to the timeout branch.
                        if (quality > fragment.qualityThreshold) {
                            if (fragment.fingerDevice == null) {
                                fragment.sendMessageText(fragment.getString(R.string.msg_device_removed));
                            } else {
                                if (fragment.ledEnabled) {
                                    fragment.turnOffLeds();
                                }
                                fragment.sendMessageText(fragment.getString(R.string.capture_bio_success));
                                fragment.sendImageState(2);
                                fragment.sendPlaySound();
                                // Each type adds its entries to captureResults. setStatus and
                                // setCode take single bytes read at fixed offsets of the template:
                                // 27 and 26 for FMR, and 39 for FIR.
                                switch (fragment.captureType) {
                                    case 0 -> {
                                        Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr));
                                        fmrData = fragment.fingerDevice.extractISOFeature(rawData, fingerPosition);
                                        ResponseData responseData = new ResponseData();
                                        responseData.setSessionKey(fmrData);
                                        responseData.setStatus(fmrData[27]);
                                        responseData.setCode(fmrData[26]);
                                        responseData.setHostId(fingerName);
                                        responseData.setSerialNo("FMR");
                                        fragment.captureResults.add(responseData);
                                    }
                                    case 1 -> {
                                        // Both image branches call rawToISO with the image's width
                                        // and height, the fixed arguments 500, Unit.INCH and 15f,
                                        // the finger position, and the chosen compression.
                                        if (fragment.imageFormat.equalsIgnoreCase("JPEG2000")) {
                                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_jp2));
                                            isoData = fragment.fingerDevice.rawToISO(rawData, fragment.fingerDevice.getImageInfo().getWidth(), fragment.fingerDevice.getImageInfo().getHeight(), 500, Unit.INCH, 15f, fingerPosition, ImgCompressAlg.COMPRESSED_JPEG2000);
                                        } else {
                                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_wsq));
                                            isoData = fragment.fingerDevice.rawToISO(rawData, fragment.fingerDevice.getImageInfo().getWidth(), fragment.fingerDevice.getImageInfo().getHeight(), 500, Unit.INCH, 15f, fingerPosition, ImgCompressAlg.COMPRESSED_WSQ);
                                        }
                                        ResponseData responseData = new ResponseData();
                                        responseData.setSessionKey(isoData);
                                        responseData.setCode(isoData[39]);
                                        responseData.setHostId(fingerName);
                                        responseData.setSerialNo("FIR");
                                        fragment.captureResults.add(responseData);
                                    }
                                    case 2 -> {
                                        if (fragment.imageFormat.equalsIgnoreCase("JPEG2000")) {
                                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr_jp2));
                                            isoData = fragment.fingerDevice.rawToISO(rawData, fragment.fingerDevice.getImageInfo().getWidth(), fragment.fingerDevice.getImageInfo().getHeight(), 500, Unit.INCH, 15f, fingerPosition, ImgCompressAlg.COMPRESSED_JPEG2000);
                                        } else {
                                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr_wsq));
                                            isoData = fragment.fingerDevice.rawToISO(rawData, fragment.fingerDevice.getImageInfo().getWidth(), fragment.fingerDevice.getImageInfo().getHeight(), 500, Unit.INCH, 15f, fingerPosition, ImgCompressAlg.COMPRESSED_WSQ);
                                        }
                                        fmrData = fragment.fingerDevice.extractISOFeature(rawData, fingerPosition);
                                        // This local ResponseData hides the fmrData field, which
                                        // is why the bytes are read through this.fmrData.
                                        ResponseData fmrData = new ResponseData();
                                        fmrData.setSessionKey(this.fmrData);
                                        fmrData.setStatus(this.fmrData[27]);
                                        fmrData.setCode(this.fmrData[26]);
                                        fmrData.setHostId(fingerName);
                                        fmrData.setSerialNo("FMR");
                                        ResponseData firData = new ResponseData();
                                        firData.setSessionKey(isoData);
                                        firData.setCode(isoData[39]);
                                        firData.setHostId(fingerName);
                                        firData.setSerialNo("FIR");
                                        fragment.captureResults.add(fmrData);
                                        fragment.captureResults.add(firData);
                                    }
                                }
                                // Both buffers are null only when no data was produced; otherwise
                                // they are reset, and the success count and captureDone are
                                // updated.
                                if (isoData == null && fmrData == null) {
                                    captureResult.setCode(5001);
                                } else {
                                    fmrData = null;
                                    isoData = null;
                                    quality = 0;
                                    captureSuccessCount++;
                                    fragment.captureDone = true;
                                }
                            }
                        } else {
                            // Reached when the quality did not exceed the threshold. The result is
                            // code 700 and the abort flag is set, which stops a multi-finger loop
                            // before the next finger.
                            if (fragment.ledEnabled) {
                                fragment.turnOffLeds();
                            }
                            fragment.sendMessageText(fragment.getString(R.string.msg_capture_timeout));
                            isoData = null;
                            fmrData = null;
                            quality = 0;
                            publishProgress(0);
                            fragment.sendPlaySound();
                            captureResult.setCode(700);
                            fragment.captureAborted = true;
                        }
                    } catch (TrustFingerException ex) {
                        if (fragment.ledEnabled) {
                            fragment.turnOffLeds();
                        }
                        fragment.captureTask = null;
                        fragment.captureStarted = false;
                        fmrData = null;
                        isoData = null;
                        quality = 0;
                        fragment.sendPlaySound();
                        captureResult.setCode(720);
                        fragment.captureAborted = true;
                    }
                }
            } else {

                // Scanner path: prepare and finish bracket the attempts, and when LEDs are enabled
                // setLedStatus(1, 1) is called before and setLedStatus(1, 0) after.
                fragment.sendImageState(1);
                fragment.sendMessageText(RdServiceUtils.getCapturePrompt(fingerName));
                fragment.fingerScanner.prepare();
                if (fragment.ledEnabled) {
                    fragment.fingerScanner.setLedStatus(1, 1);
                }
                // Maximum number of capture attempts
                fragment.captureTimeoutMs = fragment.captureTimeoutSec * 5 / 3;
                cn.com.pelnofen.util.Result result;
                // Holds the error of the last attempt only; an earlier failed attempt followed by
                // a clean one leaves it at 0.
                int errorCode = 0;
                switch (fragment.captureType) {
                    case 0 -> {
                        FingerprintImage image;
                        Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr));
                        int count = 0;
                        // Repeat capture until the quality passes the threshold or the attempt limit is reached.
                        do {
                            result = fragment.fingerScanner.capture();
                            errorCode = result.error;
                            image = (FingerprintImage) result.data;
                            count++;
                            if (image != null) {
                                quality = Bione.getFingerprintQuality(image);
                                if (quality >= fragment.qualityThreshold) {
                                    // Extract the ISO feature template
                                    fmrData = (byte[]) Bione.extractIsoFeature(image).data;
                                }
                            }
                            publishProgress(quality);
                        } while (quality <= fragment.qualityThreshold && count < fragment.captureTimeoutMs && !isCancelled());
                    }
                    case 1 -> {
                        FingerprintImage image;
                        int count = 0;
                        // Type 1 loops stop as soon as quality reaches the threshold, and the
                        // conversion uses only the last image from the loop.
                        if (fragment.imageFormat.equalsIgnoreCase("JPEG2000")) {
                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_jp2));
                            do {
                                result = fragment.fingerScanner.capture();
                                errorCode = result.error;
                                image = (FingerprintImage) result.data;
                                count++;
                                if (image != null) {
                                    quality = Bione.getFingerprintQuality(image);
                                }

                                publishProgress(quality);
                            } while (quality < fragment.qualityThreshold && count < fragment.captureTimeoutMs && !isCancelled());
                            // No image data is produced when the attempts run out below the
                            // threshold, which leads to the 700 branch below.
                            if (image != null && quality >= fragment.qualityThreshold) {
                                // Convert to a JPEG2000-compressed ISO image
                                isoData = image.convert2Jpeg2000CompressedIso(15);
                            }
                        } else {
                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_wsq));
                            do {
                                result = fragment.fingerScanner.capture();
                                errorCode = result.error;
                                image = (FingerprintImage) result.data;
                                count++;
                                if (image != null) {
                                    quality = Bione.getFingerprintQuality(image);
                                }
                                publishProgress(quality);
                            } while (quality < fragment.qualityThreshold && count < fragment.captureTimeoutMs && !isCancelled());
                            if (image != null && quality >= fragment.qualityThreshold) {
                                // Convert to a WSQ-compressed ISO image
                                isoData = image.convert2WsqCompressedIso(15, "WSQ");
                            }
                        }
                    }
                    case 2 -> {
                        FingerprintImage image;
                        int count = 0;
                        // Repeat capture until the quality passes the threshold or the attempt limit is reached.
                        do {
                            result = fragment.fingerScanner.capture();
                            errorCode = result.error;
                            image = (FingerprintImage) result.data;
                            count++;
                            if (image != null) {
                                quality = Bione.getFingerprintQuality(image);
                                if (quality >= fragment.qualityThreshold) {
                                    // Extract the ISO feature template
                                    fmrData = (byte[]) Bione.extractIsoFeature(image).data;
                                }
                            }
                            publishProgress(quality);
                        } while (quality <= fragment.qualityThreshold && count < fragment.captureTimeoutMs && !isCancelled());
                        // Type 2 takes both the template and the image from the same loop; the
                        // image conversion uses the last captured sample.
                        if (fragment.imageFormat.equalsIgnoreCase("JPEG2000")) {
                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr_jp2));
                            if (image != null && quality >= fragment.qualityThreshold) {
                                // Convert to a JPEG2000-compressed ISO image
                                isoData = image.convert2Jpeg2000CompressedIso(15);
                            }
                        } else {
                            Log.i(LOG_TAG, fragment.getString(R.string.log_selected_fmr_wsq));
                            if (image != null && quality >= fragment.qualityThreshold) {
                                // Convert to a WSQ-compressed ISO image
                                isoData = image.convert2WsqCompressedIso(15, "WSQ");
                            }
                        }
                    }
                }
                fragment.fingerScanner.finish();
                if (fragment.ledEnabled) {
                    fragment.fingerScanner.setLedStatus(1, 0);
                }

                // The sound is played after a capture whether it passed or failed.
                fragment.sendPlaySound();
                // A non-zero error from the last attempt gives 700 unless the task was cancelled;
                // a cancelled task goes on to the data check.
                if (!isCancelled() && errorCode != 0) {
                    fragment.sendMessageText(fragment.getString(R.string.msg_capture_timeout));
                    captureResult.setCode(700);
                    fragment.captureAborted = true;
                } else {
                    // With neither buffer set, the finger counts as timed out and the abort flag
                    // stops a multi-finger run.
                    if (isoData == null && fmrData == null) {
                        fragment.sendMessageText(fragment.getString(R.string.msg_capture_timeout));
                        captureResult.setCode(700);
                        fragment.captureAborted = true;
                    } else {
                        fragment.sendMessageText(fragment.getString(R.string.capture_bio_success));
                        fragment.sendImageState(2);

                        // Builds the same entries, from the same byte offsets, as the device path.
                        switch (fragment.captureType) {
                            case 0 -> {
                                ResponseData responseData = new ResponseData();
                                responseData.setSessionKey(fmrData);
                                responseData.setStatus(fmrData[27]);
                                responseData.setCode(fmrData[26]);
                                responseData.setHostId(fingerName);
                                responseData.setSerialNo("FMR");
                                fragment.captureResults.add(responseData);
                            }
                            case 1 -> {
                                ResponseData responseData = new ResponseData();
                                responseData.setSessionKey(isoData);
                                responseData.setCode(isoData[39]);
                                responseData.setHostId(fingerName);
                                responseData.setSerialNo("FIR");
                                fragment.captureResults.add(responseData);
                            }
                            case 2 -> {
                                ResponseData fmrData = new ResponseData();
                                fmrData.setSessionKey(this.fmrData);
                                fmrData.setStatus(this.fmrData[27]);
                                fmrData.setCode(this.fmrData[26]);
                                fmrData.setHostId(fingerName);
                                fmrData.setSerialNo("FMR");
                                ResponseData firData = new ResponseData();
                                firData.setSessionKey(isoData);
                                firData.setCode(isoData[39]);
                                firData.setHostId(fingerName);
                                firData.setSerialNo("FIR");
                                fragment.captureResults.add(fmrData);
                                fragment.captureResults.add(firData);
                            }
                        }
                        fmrData = null;
                        isoData = null;
                        quality = 0;
                        captureSuccessCount++;
                        fragment.captureDone = true;
                        // onPostExecute decides success by captureDone, not by this code.
                        captureResult.setCode(5001);
                    }
                }
            }

            return RdServiceUtils.createResult(captureResult.getCode(), HashUtils.hash(String.valueOf(captureResult.getCode())));
        }

    }

    /**
     * Lets the interceptor change the progress dialog's text; it is attached in createInterceptor.
     */
    static class ProgressListener implements ProgressCallback {

        private final Activity activity;
        private final ProgressDialog dialog;
        private final String defaultMessage;

        public ProgressListener(Activity activity, ProgressDialog dialog, String defaultMsg) {
            this.dialog = dialog;
            this.activity = activity;
            defaultMessage = defaultMsg;
        }

        private void updateMessage(String msg) {
            // A null message falls back to the default text given to the constructor.
            dialog.setMessage(msg == null ? defaultMessage : msg);
        }

        @Override
        public void showMessage(final String msg) {
            // Posts to the UI thread so that callers on any thread can update the dialog.
            activity.runOnUiThread(() -> updateMessage(msg));

        }
    }

    /**
     * An empty entry reopens the dialog; otherwise the trimmed OTP is stored and registration runs
     * again, after which RegisterTask passes it to register.
     */
    private void onOtpOk(EditText inputText, Context context, DialogInterface dialog, int which) {
        String otpFromUser = inputText.getText().toString();
        if (RdServiceUtils.safeLength(otpFromUser) == 0) {
            dialog.dismiss();
            showOtpDialog(context);
        } else {
            otp = otpFromUser.trim();
            startRegistration();
        }
    }

    /**
     * Cancelling the OTP ends the request with 720.
     */
    private void onOtpCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishWithPid(responseBuilder.buildErrorPidDataXml("720"));
    }

    /**
     * The back key reopens the dialog instead of leaving it, and the event is consumed; all other
     * keys pass through.
     */
    private boolean onOtpKey(Context context, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            showOtpDialog(context);
            return true;
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled, so the user leaves it only through OK, Cancel, or a back key
     * that reopens it.
     */
    public void showOtpDialog(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        alert.setTitle(R.string.enterOTP);

        EditText input = new EditText(context);
        input.setTypeface(Typeface.SERIF);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTextColor(Color.BLACK);
        alert.setView(input);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.button_ok, (dialog, which) -> onOtpOk(input, context, dialog, which));
        alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> onOtpCancel(dialog, which));

        alert.setOnKeyListener((dialog, keyCode, event) -> onOtpKey(context, dialog, keyCode, event));
        alert.show();
    }

    /**
     * Shown when the stored environment differs from the current one; its single OK button ends
     * the request with 720.
     */
    public void showEnvMismatch(final String environment, final String registeredEnvironment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        alert.setTitle(context.getString(R.string.title_env_mismatch));
        alert.setMessage("The current configured environment (" + environment
                + ") and the registered environment ("
                + registeredEnvironment + ") is not same. " +
                "Please configure the registered enviroment or clear the app data before switching" +
                " environment.");
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.button_ok, (dialogBox, id) -> onEnvMismatchOk(dialogBox, id));
        alert.show();
    }

    private void onEnvMismatchOk(DialogInterface dialogBox, int id) {
        dialogBox.dismiss();
        finishWithPid(responseBuilder.buildErrorPidDataXml("720"));
    }

    /**
     * Checks the device's registration status and registers it when needed. Outcome codes: 5000
     * asks for an OTP, 5001 answers that the device is not ready, 5002 is a registration error
     * shown with Retry, 5999 is any other failure, and 2019 starts the capture.
     */
    private static class RegisterTask extends AsyncTask<Void, Void, CaptureResult> {

        private final WeakReference<CaptureFragment> fragmentRef;

        RegisterTask(CaptureFragment captureFragment) {
            fragmentRef = new WeakReference<>(captureFragment);
        }

        @Override
        protected CaptureResult doInBackground(Void... params) {
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                // When the fragment is gone, 5999 is returned; onPostExecute then stops at its own
                // fragment check.
                return RdServiceUtils.createResult(5999, "Failed to get pid data, Try again..");
            }
            try {
                DeviceStatus deviceStatus = fragment.registrationManager.getDeviceStatus();
                if (DeviceState.NOTREADY.toString().equals(deviceStatus.getStatus())) {
                    Log.i(LOG_TAG, "During device registration, device status is : " + deviceStatus.getStatus());
                    return RdServiceUtils.createResult(5001, fragment.responseBuilder.buildErrorPidDataXml("720"));
                }
                // Registration runs when the status asks for it or when a RE_REGISTER_INTENT
                // broadcast has set the flag.
                if (deviceStatus.isRegistrationRequired() || fragment.reRegisterRequired) {
                    Log.i(LOG_TAG, "Device registration is required to management server");
                    if (fragment.registrationManager.isOtpRequired(deviceStatus.getDeviceInfo().getSerialNumber())) {
                        if (RdServiceUtils.safeLength(fragment.otp) == 0) {
                            Log.i(LOG_TAG, "OTP is required");
                            return RdServiceUtils.createResult(5000, "OTP is required for device registration");
                        }
                    }
                    fragment.registrationManager.register(fragment.context, deviceStatus.getDeviceInfo(), fragment.otp);
                }
                return RdServiceUtils.createResult(2019, "Start capture task");
            } catch (RDMException ex) {
                Log.e(LOG_TAG, "" + ex.getMessage(), ex);
                return RdServiceUtils.createResult(5002, ex.getMessage());
            } catch (Throwable e) {
                Log.e(LOG_TAG, "" + e.getMessage(), e);
                return RdServiceUtils.createResult(5999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                cancel(true);
            }
            CaptureFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                return;
            }
            try {
                if (result.getCode() == 5000) {
                    fragment.dismissProgress();
                    fragment.showOtpDialog(fragment.context);
                    return;
                }
                // A typed OTP is used for a single registration attempt; any result other than
                // 5000 clears it.
                fragment.otp = "";
                if (result.getCode() == 5002) {
                    fragment.dismissProgress();
                    // Messages that name these method signatures get the proxy_error_null_data
                    // text instead of the raw message.
                    if (result.getMessage().contains("java.lang.String " +
                                    "com.soldevia.rdm.security.impl.ServerEnvironment.name()")
                            || result.getMessage().contains("java.lang.String java.lang.Enum.name()")
                            || result.getMessage().contains("java.lang.String java.lang.Enum.toString()")) {
                        fragment.showErrorDialog(fragment.getResources().getString(R.string.proxy_error_null_data));
                    } else if (result.getMessage().contains("com.soldevia.rdm.security.exception.RDMException: java.net.SocketTimeoutException: ")) {
                        // replaceAll treats the prefix as a regular expression; each dot there
                        // matches any character, which still matches the literal text.
                        fragment.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.SocketTimeoutException: ", ""));
                    } else if (result.getMessage().contains("com.soldevia.rdm.security.exception.RDMException: java.net.ConnectException: ")) {
                        fragment.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.ConnectException: ", ""));
                    } else if (result.getMessage().contains("java.net.UnknownHostException: Unable to resolve host")) {
                        fragment.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.UnknownHostException: ", ""));
                    } else if (result.getMessage().contains("Registration Data decryption")) {
                        fragment.showErrorDialog("Registration Failed!\nDecryption failed for registration data, Please check the date and time zone of host device.");
                    } else {
                        fragment.showErrorDialog(result.getMessage());
                    }
                    return;
                }
                // Cleared only after the 5000 and 5002 checks, so an OTP prompt or a Retry still
                // re-registers.
                fragment.reRegisterRequired = false;
                if (result.getCode() == 5999) {
                    fragment.dismissProgress();
                    Toast.makeText(fragment.context, "" + result.getMessage(), Toast.LENGTH_LONG).show();
                    fragment.releaseLock();
                    fragment.finishWithPid(fragment.responseBuilder.buildErrorPidDataXml("999"));
                    return;
                }
                // 5001: the device is not ready, and the message is the error PID to answer with.
                if (result.getCode() == 5001) {
                    fragment.dismissProgress();
                    fragment.releaseLock();
                    fragment.finishWithPid(result.getMessage());
                    return;
                }
                fragment.dismissProgress();
                // "NULL_ENV" is the default when no environment has been stored, and it skips the
                // check. If the stored value is "A" and the current one is "B", the mismatch
                // dialog ends the request with 720.
                String registeredEnvironment = (String) PrefUtils.getValue(fragment.context,
                        "PREF_KEY_REGISTERED_ENVIRONMENT", "NULL_ENV");
                String environment = ServiceHelper.getEnvironment(fragment.context);
                if (!"NULL_ENV".equals(registeredEnvironment)
                        && !environment.equals(registeredEnvironment)) {
                    fragment.showEnvMismatch(environment, registeredEnvironment);
                    return;
                }
                // Only 2019 starts the capture. The lock taken in onCreate stays held until CaptureTask
                // finishes.
                if (result.getCode() == 2019) {
                    fragment.startCaptureTask();
                }
            } catch (Throwable e) {
                // Any failure here gives back the USB lock and ends the request with error 999.
                Log.e(LOG_TAG, "" + e.getMessage(), e);
                fragment.releaseLock();
                fragment.finishWithPid(fragment.responseBuilder.buildErrorPidDataXml("999"));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CaptureFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.progressDialog.setMessage("Getting capture data. Please wait....");
                fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                fragment.progressDialog.setIndeterminate(true);
                fragment.progressDialog.setCancelable(false);
                fragment.progressDialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(captureReceiver);
        if (getActivity() != null) {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each action gets its own IntentFilter, all for the same receiver, so every action below
        // reaches onReceive.
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("RE_REGISTER_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("SERVICE_UPGRADE_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("DISPLAY_TO_USER_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("DATE_SYNC_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("INFORM_HOST_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("INFORM_DEVICE_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("INFORM_SUSPENSION_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("RENEW_DEVICE_SUBSCRIPTION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver, new IntentFilter("SAFETY_NET_CHECK_INTENT"));
    }

    /**
     * Runs on the main thread. A re-registration request only takes effect the next time
     * RegisterTask runs; the other actions show toasts or notices.
     */
    private final BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RE_REGISTER_INTENT".equals(intent.getAction())) {
                Log.i(LOG_TAG, "Re-registration request received. Message : "
                        + intent.getStringExtra("RE_REGISTER_MESSAGE"));
                reRegisterRequired = true;
            } else if ("SERVICE_UPGRADE_INTENT".equals(intent.getAction())) {
                String upgradeVersion = intent.getStringExtra("UPGRADE_VERSION");
                Log.i(LOG_TAG, "App upgrade request received. upgradeVersion : " + upgradeVersion);
                if (upgradeVersion != null) {
                    ServiceHelper.showUpgradeNotice(context, upgradeVersion);
                }
            } else if ("DISPLAY_TO_USER_INTENT".equals(intent.getAction())) {
                String userMessage = intent.getStringExtra("USER_MESSAGE");
                ServiceHelper.showToast(context, userMessage, Toast.LENGTH_LONG);
                Log.i(LOG_TAG, "Display to user broadcast message: " + userMessage);
            } else if ("DATE_SYNC_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("DATE_SYNC_MESSAGE");
                Log.i(LOG_TAG, "Data sync message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            } else if ("INFORM_HOST_REMOVAL_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("INFORM_HOST_REMOVAL_MESSAGE");
                Log.i(LOG_TAG, "Inform host removal message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
            // These are separate if statements, but an intent has one action, so at most one
            // branch runs.
            if ("INFORM_DEVICE_REMOVAL_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("INFORM_DEVICE_REMOVAL_MESSAGE");
                Log.i(LOG_TAG, "Inform device removal: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
            if ("INFORM_SUSPENSION_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("INFORM_SUSPENSION_MESSAGE");
                Log.i(LOG_TAG, "Inform suspension intent message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
            if ("SAFETY_NET_CHECK_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("MESSAGE");
                Log.i(LOG_TAG, "SafetyNet check failed intent message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
            if ("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE");
                Log.e(LOG_TAG, "Safetynet Key rotation failed message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
            // The renewal notice needs a non-null expiry text, while the toast is shown in either
            // case.
            if ("RENEW_DEVICE_SUBSCRIPTION".equals(intent.getAction())) {
                String message = intent.getStringExtra("DEVICE_EXPIRY");
                Log.i(LOG_TAG, "Device renew subscription message: " + message);
                if (message != null) {
                    ServiceHelper.showRenewalNotice(context, message);
                }
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }
        }
    };
}
