/*
 * Drives a fingerprint reader for callers that want device status or a capture, and for plain
 * launches that only show status. onCreate checks for root, picks the mode from the intent action
 * and looks for a matching USB reader. If one is found it is opened through TrustFinger; otherwise
 * FingerprintScanner is powered on and opened. Opening builds a DeviceInterceptor, and initDevice
 * then starts a RegistrationTask that registers with the management server, asking for an OTP when
 * required, and yields RD service info plus DeviceInfo XML. In device-info and capture modes that
 * result goes back to the caller through setResult and the activity finishes; in plain mode it is
 * shown on screen, and two receivers react to management messages and USB events.
 */
package co.pelnofen.asix_gms.rdservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintScanner;

import co.pelnofen.asix_gms.rdservice.helper.DeviceInfoFactory;
import co.pelnofen.asix_gms.rdservice.helper.EventLogFormatter;
import co.pelnofen.asix_gms.rdservice.helper.RegistrationManager;
import co.pelnofen.asix_gms.rdservice.helper.RootDetector;
import co.pelnofen.asix_gms.rdservice.helper.ServiceHelper;
import co.pelnofen.asix_gms.rdservice.model.CaptureResult;
import co.pelnofen.asix_gms.rdservice.model.DeviceStatus;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.store.DeviceInfoStore;
import co.pelnofen.asix_gms.rdservice.device.store.PidXmlBuilder;
import co.pelnofen.asix_gms.rdservice.device.store.request.DeviceRegistrationHandler;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.settings.SettingsFragment;
import co.pelnofen.asix_gms.rdservice.status.DeviceState;

import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The public instance fields hold preference values filled by loadPreferences and the open state
 * of the non-USB scanner. environment and usbLock are static, so every instance in the process
 * shares them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Rewritten by loadPreferences each time the views are set up and again when the settings
     * screen is left with Back, and shown in environmentView.
     */
    public static String environment;
    public boolean useLed;
    public short timeout;
    public short imageQuality;
    public String firType;
    /**
     * Assigned only on the non-USB path of initDevice, before scannerOpen can become true, so
     * closeScanner behind a scannerOpen check always has a scanner.
     */
    public FingerprintScanner scanner;
    /**
     * Becomes true only in the TrustFinger openSuccess callback when a device description is
     * present. It is cleared on detach, on pause in plain mode and on restart, and usbReceiver
     * will not call initDevice while it is set.
     */
    public boolean deviceOpened;
    /**
     * One permit, fair ordering. onCreate uses it as a busy check, and releaseUsbLock never lets
     * the count go above one.
     */
    public static Semaphore usbLock = new Semaphore(1, true);

    /**
     * Action of the PendingIntent that the USB service broadcasts with its permission answer;
     * usbReceiver listens for it while the activity is resumed.
     */
    private static final String GRANT_USB_ACTION = "co.pelnofen.asix_gms.rdservice.GRANT_USB";
    private static final String LOG_TAG = "PelnofenRDS-INFO";


    /**
     * Created in initViews, so it exists before any other step. Serial and model are filled when a
     * reader opens and blanked on detach, and the object is handed to the interceptor and the info
     * store.
     */
    protected DeviceInfo deviceInfo = null;

    private Toolbar toolbar;
    private Context context;
    private ConstraintLayout mainLayout;
    /**
     * Set true only by detectUsbDevice when the expected vendor and product ids are present, and
     * set false on detach. initDevice uses it to choose TrustFinger over FingerprintScanner.
     */
    private boolean usbDeviceFound;
    private TextView rdsVersionView;
    private TextView dpIdView;
    private TextView rdsIdView;
    /**
     * Tracks the non-USB scanner only. It is true after a successful open and cleared again only
     * by a close that returns an accepted code.
     */
    private boolean scannerOpen;
    private TextView environmentView;
    private TextView deviceModelView;
    private TextView deviceSerialView;
    private TextView statusView;
    private TextView deviceStatusView;
    private TextView rootStatusView;
    private TextView eventLogsView;
    /**
     * Both version strings stay null until a reader opens, so the About dialog shows empty fields
     * before that.
     */
    private String fingerprintAlgorithmVersion;
    private String firmwareVersion;
    /**
     * At most one of the two mode flags is set, from the launching intent action. With either set,
     * finishWithResult returns data to the caller and finishes; with neither, results are only
     * displayed.
     */
    private boolean deviceInfoMode;
    private boolean captureMode;
    /**
     * Empty means no OTP has been entered. onOtpConfirmed stores it trimmed, and it is reset to
     * empty after every task result except code 5000.
     */
    private String otp = "";
    private DeviceInterceptor deviceInterceptor;
    private DeviceInfoStore deviceInfoStore;
    /**
     * The most recently started task. onBackPressed checks its status to decide whether to wait on
     * it.
     */
    private RegistrationTask registrationTask;
    private RegistrationManager registrationManager;
    protected PidXmlBuilder responseBuilder;
    /**
     * Both halves of a successful code 5001 result, split at "<DeviceInfo". They are kept so
     * onResume can redisplay them, and both are set to null on USB detach.
     */
    private String rdsInfo = null;
    private String deviceInfoXml = null;
    private ProgressDialog progressDialog;
    /**
     * Set by the RE_REGISTER local broadcast and read by the next RegistrationTask, which then
     * registers even if the server says it is not required. initDevice clears it, and so does any
     * result other than codes 5000 and 5002, so a Retry after 5002 still re-registers.
     */
    private boolean reRegister;
    /**
     * True from onPreExecute until dismissProgress. While it is set, a USB permission grant will
     * not start a second initDevice.
     */
    private boolean registering;
    /**
     * Starts as Unknown. detectUsbDevice asks for permission on its first path only in that state,
     * and the permission broadcast turns it into Granted or Denied.
     */
    private UsbPermissionState usbPermissionState = UsbPermissionState.Unknown;
    /**
     * Registered with LocalBroadcastManager in onResume and removed in onPause, so management
     * messages are handled only while the activity is in front. Each branch tests the action
     * separately, and an intent carries one action, so at most one branch runs.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets the flag; nothing is registered until a RegistrationTask runs again.
            if ("RE_REGISTER_INTENT".equals(intent.getAction())) {

                String message = intent.getStringExtra("RE_REGISTER_MESSAGE");
                logInfo(getString(R.string.log_re_registration) + message);
                reRegister = true;
            }
            if ("SERVICE_UPGRADE_INTENT".equals(intent.getAction())) {
                String upgradeVersion = intent.getStringExtra("UPGRADE_VERSION");
                logInfo(getString(R.string.log_app_upgrade) + upgradeVersion);
                // With no version extra the upgrade is only logged and no notice is shown.
                if (upgradeVersion!=null){
                    ServiceHelper.showUpgradeNotice(context, upgradeVersion);
                }

            }
            if ("DISPLAY_TO_USER_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("USER_MESSAGE");
                logInfo("Display to user broadcast message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }

            if ("DATE_SYNC_INTENT".equals(intent.getAction())) {
                String dateSyncMessage = intent.getStringExtra("DATE_SYNC_MESSAGE");
                logInfo("Date sync message : " + dateSyncMessage);
                ServiceHelper.showToast(context, dateSyncMessage, Toast.LENGTH_LONG);


            }

            if ("INFORM_HOST_REMOVAL_INTENT".equals(intent.getAction())) {
                String informMessage = intent.getStringExtra("INFORM_HOST_REMOVAL_MESSAGE");
                logInfo("Inform Host Removal message: " + informMessage);
                ServiceHelper.showToast(context, informMessage, Toast.LENGTH_LONG);
            }

            if ("INFORM_DEVICE_REMOVAL_INTENT".equals(intent.getAction())) {

                String informDeviceMessage = intent.getStringExtra("INFORM_DEVICE_REMOVAL_MESSAGE");
                logInfo("Inform Device Removal message: " + informDeviceMessage);
                ServiceHelper.showToast(context, informDeviceMessage, Toast.LENGTH_LONG);
            }

            if ("INFORM_SUSPENSION_INTENT".equals(intent.getAction())) {

                String informDeviceMessage = intent.getStringExtra("INFORM_SUSPENSION_MESSAGE");
                logInfo("Inform Suspension message: " + informDeviceMessage);
                ServiceHelper.showToast(context, informDeviceMessage, Toast.LENGTH_LONG);
            }

            if ("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT".equals(intent.getAction())) {
                String message = intent.getStringExtra("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE");
                Log.e(LOG_TAG, "Safetynet Key rotation failed message: " + message);
                ServiceHelper.showToast(context, message, Toast.LENGTH_LONG);
            }

            // The renewal notice needs an expiry value, but the toast is shown even when the extra
            // is missing.
            if ("RENEW_DEVICE_SUBSCRIPTION".equals(intent.getAction())) {
                String deviceExpiryDate = intent.getStringExtra("DEVICE_EXPIRY");
                Log.e(LOG_TAG, "Renew device subscription message: " + deviceExpiryDate);
                if (deviceExpiryDate != null)
                    ServiceHelper.showRenewalNotice(context, deviceExpiryDate);
                ServiceHelper.showToast(context, deviceExpiryDate, Toast.LENGTH_LONG);
            }
        }
    };
    /**
     * Handles both the permission answer and attach and detach events, all under the receiver's
     * own monitor, so the branches of one receiver do not interleave.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GRANT_USB_ACTION.equals(action)) {
                // A missing "permission" extra counts as Denied.
                usbPermissionState = intent.getBooleanExtra("permission", false) ? UsbPermissionState.Granted : UsbPermissionState.Denied;
                synchronized (this) {
                    if (usbPermissionState == UsbPermissionState.Granted) {
                        logInfo(getString(R.string.log_usb_permission_granted));
                        // Does not re-open while a registration is running or a reader is already
                        // open; otherwise the grant resumes the setup that detectUsbDevice left
                        // off.
                        if (!registering && !deviceOpened) {
                            initDevice();
                        }
                    } else if (usbPermissionState == UsbPermissionState.Denied) {
                        logInfo(getString(R.string.log_usb_permission_denied));
                        showMessage(getString(R.string.msg_device_permission_denied), Color.RED);
                    } else {
                        logInfo(getString(R.string.log_usb_permission_denied));
                        ServiceHelper.showToast(context, getString(R.string.toast_usb_permission_denied), Toast.LENGTH_SHORT);
                    }
                }
            }

            // Any attach relaunches the activity, so detection, permission and registration all
            // start again from a fresh instance.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    if (usbPermissionState == UsbPermissionState.Requested) {
                        showMessage(getString(R.string.status_unknown), Color.WHITE);
                        logInfo("USB permission requested, please allow the permission");
                    }
                    showMessage(getString(R.string.msg_device_connect), Color.WHITE);
                    restartActivity();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Clears every cached result so stale XML is neither shown nor returned after the
                // reader is unplugged. The blanked deviceInfo reaches the interceptor and the
                // store only when an interceptor exists.
                synchronized (this) {
                    if (usbDeviceFound) {
                        showMessage(getString(R.string.msg_device_removed), Color.RED);
                        logInfo(getString(R.string.log_usb_device_removed));
                        ServiceHelper.showToast(context, getString(R.string.toast_usb_device_removed), Toast.LENGTH_SHORT);
                    }
                    statusView.setText(getString(R.string.rdservice_info_not_ready_status));
                    deviceOpened = false;
                    rdsInfo = null;
                    deviceInfoXml = null;
                    usbDeviceFound = false;
                    deviceInfo.setSerialNumber("");
                    deviceInfo.setModel("");
                    if (deviceInterceptor != null) {
                        deviceInterceptor.setDeviceInfo(deviceInfo);
                        deviceInfoStore.setDeviceInfo(deviceInfo);
                    }
                }
            }

        }

    };
    protected TrustFinger trustFinger;
    protected TrustFingerDevice trustFingerDevice;

    /**
     * Unknown becomes Requested when a permission dialog is raised, then Granted or Denied when
     * the answer arrives.
     */
    private enum UsbPermissionState {
        Unknown, Requested, Granted, Denied;
    }

    /**
     * Implemented in native code; the static initializer at the end of the class loads the
     * library.
     */
    public static native String getApiKey();

    /**
     * Static nested class holding only a WeakReference, so a pending task does not keep a finished
     * activity alive. Codes it produces: 5000 means an OTP is needed, 5001 carries the device
     * info, 5002 carries an RDMException message and 5999 covers every other failure.
     */
    private static class RegistrationTask extends AsyncTask<Void, Void, CaptureResult> {
        private final WeakReference<MainActivity> activityRef;

        RegistrationTask(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected CaptureResult doInBackground(Void... voids) {
            // A collected or finishing activity skips all server work and falls through to the
            // generic 5999 result.
            MainActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    DeviceStatus deviceStatus = activity.registrationManager.getDeviceStatus();

                    // A NOTREADY status from the manager stops here with 5999, before any
                    // registration attempt.
                    if (DeviceState.NOTREADY.toString().equals(deviceStatus.getStatus())) {
                        Log.i(LOG_TAG, "During device registration, device status is : " + deviceStatus.getStatus());
                        return RdServiceUtils.createResult(5999, "During device registration, device status is : " + deviceStatus.getStatus());
                    }

                    // Registers when the server status asks for it or when a RE_REGISTER broadcast
                    // arrived since the last init.
                    if (deviceStatus.isRegistrationRequired() || activity.reRegister) {
                        Log.i(LOG_TAG, "Device registration is required to management server");
                        // The OTP check applies only to serials the manager flags. With no OTP
                        // yet, code 5000 makes onPostExecute open the OTP dialog, and confirming
                        // it reruns this task with the OTP filled in.
                        if (activity.registrationManager.isOtpRequired(deviceStatus.getDeviceInfo().getSerialNumber())) {
                            if (RdServiceUtils.safeLength(activity.otp) == 0) {
                                Log.i(LOG_TAG, "OTP is required");
                                return RdServiceUtils.createResult(5000, "OTP is required for device registration");
                            }
                        }
                        activity.registrationManager.register(activity.context, deviceStatus.getDeviceInfo(), activity.otp);
                    }

                    // Returned whether or not registration ran. onPostExecute expects RD service
                    // info followed by a "<DeviceInfo" element in this string.
                    String deviceInfo = activity.deviceInfoStore.getInfo("DEVICEINFO");
                    return RdServiceUtils.createResult(5001, deviceInfo);

                } catch (RDMException e) {
                    Log.i(LOG_TAG, "" + e.getMessage());
                    return RdServiceUtils.createResult(5002, e.getMessage());
                } catch (Throwable e) {
                    Log.i(LOG_TAG, "" + e.getMessage());
                    return RdServiceUtils.createResult(5999, e.getMessage());
                }

            }
            return RdServiceUtils.createResult(5999, "Failed to get info, Try again..");
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            super.onPostExecute(result);
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // The OTP is left untouched here; it is already empty whenever code 5000 is produced.
            if (result.getCode() == 5000) {
                activity.dismissProgress();
                activity.showOtpDialog(activity);
                Log.i(LOG_TAG, "Device registration failed");

            } else if (result.getCode() == 5002) {
                activity.otp = "";
                activity.dismissProgress();
                // The first matching substring wins, and each proxy case strips the exception
                // prefix through replaceAll, whose pattern is a regex where "." matches any
                // character. For example, a message ending in "RDMException:
                // java.net.ConnectException: failed to connect" is shown as "Proxy Error!"
                // followed by "failed to connect".
                if (result.getMessage().contains("java.lang.String com.soldevia.rdm.security.impl.ServerEnvironment.name()") || result.getMessage().contains("java.lang.String java.lang.Enum.name()") || result.getMessage().contains("java.lang.String java.lang.Enum.toString()")) {
                    activity.showErrorDialog(activity.context.getString(R.string.proxy_error_null_data));
                } else if (result.getMessage().contains("com.soldevia.rdm.security.exception.RDMException: java.net.SocketTimeoutException: ")) {
                    activity.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.SocketTimeoutException: ", ""));
                } else if (result.getMessage().contains("com.soldevia.rdm.security.exception.RDMException: java.net.ConnectException: ")) {
                    activity.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.ConnectException: ", ""));
                } else if (result.getMessage().contains("java.net.UnknownHostException: Unable to resolve host")) {
                    activity.showErrorDialog("Proxy Error!\n" + result.getMessage().replaceAll("com.soldevia.rdm.security.exception.RDMException: java.net.UnknownHostException: ", ""));
                } else if (result.getMessage().contains("Registration Data decryption")) {
                    activity.showErrorDialog("Registration Failed!\nDecryption failed for registration data, Please check the date and time zone of host device.");
                } else {
                    activity.showErrorDialog(result.getMessage());
                }

            } else {
                activity.otp = "";
                activity.reRegister = false;
                // A failure both shows a toast and goes through reportStatus, which displays
                // NOTREADY in plain mode and returns it to the caller in the other modes.
                if (result.getCode() == 5999) {
                    activity.dismissProgress();
                    ServiceHelper.showToast(activity.context, result.getMessage(), Toast.LENGTH_LONG);
                    activity.reportStatus(DeviceState.NOTREADY.toString());

                } else {
                    activity.dismissProgress();
                    String mResult = result.getMessage();
                    // For example, "<RDService .../><DeviceInfo .../>" splits at the first
                    // "<DeviceInfo" into "<RDService .../>" and "<DeviceInfo .../>". A message
                    // with no such tag is treated as NOTREADY.
                    if (!mResult.contains("<DeviceInfo")) {
                        activity.reportStatus(DeviceState.NOTREADY.toString());
                        return;
                    }
                    activity.rdsInfo = mResult.substring(0, mResult.indexOf("<DeviceInfo"));
                    activity.deviceInfoXml = mResult.substring(mResult.indexOf("<DeviceInfo"));
                    activity.finishWithResult(activity.rdsInfo, activity.deviceInfoXml);

                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.registering = true;
                activity.progressDialog.setMessage(activity.getString(R.string.device_info_progress_dialog));
                activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the management library works in this application
        AppContextHolder.init(getApplication());
        setContentView(R.layout.activity_main);

        initViews();

        // A rooted host stops setup here: no mode is read, no reader is opened and no result is
        // set for a caller.
        if (RootDetector.isRooted()) {
            rootStatusView.setText(R.string.status_rooted_device);
            rootStatusView.setTextColor(Color.RED);
            return;
        } else {
            rootStatusView.setText(R.string.status_non_rooted_device);
        }

        String action = getIntent().getAction();
        // Actions are compared with string resources; any other action, or none, leaves the
        // activity in plain mode.
        if (action != null && action.equals(getString(R.string.action_intent_device_info))) {
            deviceInfoMode = true;
        } else if (action != null && action.equals(getString(R.string.action_intent_capture_call))) {
            captureMode = true;
        }
        // If the single permit is already held, the caller gets USED and setup stops. Otherwise
        // the permit is given straight back, so this is a check and not a hold over the whole
        // session.
        if (!usbLock.tryAcquire()) {
            Log.i(LOG_TAG, getString(R.string.log_device_busy));
            reportStatus(DeviceState.USED.toString());
            return;
        }
        releaseUsbLock();
        detectUsbDevice();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_manu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (usbDeviceFound) {
            try {
                unregisterReceiver(usbReceiver);
            } catch (Exception ignore) {
            }
        }
        if (scannerOpen) {
            closeScanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected( @NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_action_refresh) {
            restartActivity();
            return true;
        } else if (item.getItemId() == R.id.menu_action_settings) {
            openSettings();
            return true;
        } else if (item.getItemId() == R.id.menu_action_about) {
            showAboutDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_action_clear_app_data) {
            clearAppData();
            return true;
        } else if (item.getItemId() == R.id.menu_action_detect_usb) {
            // Re-runs detection only when a USB reader was found and either open flag is still
            // false; with no USB reader it just shows a toast.
            if (usbDeviceFound) {
                if (!deviceOpened || !scannerOpen) {
                    detectUsbDevice();
                }
            } else {
                ServiceHelper.showToast(context, getString(R.string.toast_no_external_usb), Toast.LENGTH_SHORT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceReceiver);
        unregisterReceiver(usbReceiver);
        if (!deviceInfoMode && !captureMode) {
            if (deviceOpened) {
                trustFinger.closeAllDev();
                trustFingerDevice = null;
                deviceOpened = false;
            } else if (scannerOpen) {
                closeScanner();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("RE_REGISTER_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("SERVICE_UPGRADE_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("DISPLAY_TO_USER_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("DATE_SYNC_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("INFORM_HOST_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("INFORM_DEVICE_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("INFORM_SUSPENSION_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, new IntentFilter("RENEW_DEVICE_SUBSCRIPTION"));
        IntentFilter filter = new IntentFilter(GRANT_USB_ACTION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the call takes an export flag; not exported keeps other apps from sending
        // these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
        if (!deviceInfoMode && !captureMode) {
            // Redisplays a result cached before the pause, and only when both halves are present.
            if (rdsInfo != null && deviceInfoXml != null) {
                showDeviceInfo(rdsInfo, deviceInfoXml);
            }
            updateEventLogsLater();
        }
    }

    /**
     * Drops the device references and closes all TrustFinger devices before relaunching through
     * the launcher intent with CLEAR_TOP and no transition. A launcher intent does not carry
     * either mode action, so the new instance starts in plain mode.
     */
    public void restartActivity() {
        if (trustFingerDevice != null) {
            trustFingerDevice = null;
        }
        if (trustFinger != null) {
            trustFinger.closeAllDev();
            trustFinger = null;
        }
        deviceOpened = false;
        finish();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Checks the network first; without it an error dialog offers Retry instead of starting a task
     * that needs the server.
     */
    private void startRegistration() {
        if (ServiceHelper.isNetworkUnavailable(context)) {
            showErrorDialog(getString(R.string.message_internet_connection));
        } else {
            registrationTask = new RegistrationTask(this);
            registrationTask.execute();
        }
    }

    private void logInfo(String message) {
        Log.i(LOG_TAG, message);
    }

    /**
     * Builds both XML documents from deviceInfo alone, with no interceptor, so it still works when
     * setup failed. It replaces responseBuilder and deviceInfoStore and passes the result to
     * finishWithResult.
     */
    private void reportStatus(String status) {
        responseBuilder = new PidXmlBuilder(context, null);
        deviceInfoStore = new DeviceInfoStore(context, null);
        deviceInfoStore.setDeviceInfo(deviceInfo);
        String rdServiceInfo = responseBuilder.buildRdServiceXml(status);
        String rdDeviceInfo = responseBuilder.buildDeviceInfoXml(deviceInfo);
        finishWithResult(rdServiceInfo, rdDeviceInfo);
    }

    /**
     * Hides the toolbar and puts the capture fragment in the shared frame; onBackPressed then
     * refuses Back while that fragment is shown.
     */
    private void showCaptureFragment() {
        toolbar.setVisibility(View.GONE);
        Fragment newFragment = new CaptureFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, newFragment);
        transaction.commit();
    }

    /**
     * The toast is queued first, because clearing this package's data through pm also stops the
     * app's process.
     */
    private void clearAppData() {
        ServiceHelper.showToast(
                context,
                getString(R.string.toast_after_clear_app_data),
                Toast.LENGTH_LONG
        );

        String packageName = context.getPackageName();
        Runtime runtime = Runtime.getRuntime();

        try {
            runtime.exec("pm clear " + packageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close codes 0 and -1003 both clear scannerOpen; any other code leaves it true. Power-off is
     * attempted in every case.
     */
    private void closeScanner() {
        int success = scanner.close();
        if (success != 0 && success != -1003) {
            Log.e(LOG_TAG, "Failed to close Spi device");
        } else {
            scannerOpen = false;
        }
        if (scanner.powerOff() != 0) {
            Log.e(LOG_TAG, "Failed to powerOff Spi device");
        }
    }

    /**
     * Takes the first attached device with the expected vendor and product ids. With no match
     * usbDeviceFound keeps its value, which starts as false, and initDevice falls to the
     * FingerprintScanner path.
     */
    private void detectUsbDevice() {
        UsbDevice usbDevice = null;
        int vendorId;
        int productId;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            vendorId = device.getVendorId();
            productId = device.getProductId();
            if (vendorId == 10477 && productId == 4132) {
                usbDevice = device;
                usbDeviceFound = true;
                break;
            }
        }
        if (usbDeviceFound) {
            if (usbDevice == null) {
                showMessage("DEVICE NOT FOUND", Color.RED);
                logInfo("Connection failed: A400 usb device is not connected properly");
                reportStatus(DeviceState.NOTREADY.toString());
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            // On the first attempt without permission the request is raised and NOTREADY is
            // reported at once. A later grant broadcast calls initDevice from usbReceiver.
            if (connection == null && usbPermissionState == UsbPermissionState.Unknown &&
                    !usbManager.hasPermission(usbDevice)) {
                usbPermissionState = UsbPermissionState.Requested;
                // The USB service fills the answer into the intent, so it must be mutable (named
                // from API 31) and, being mutable, explicit.
                int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE;
                usbManager.requestPermission(
                        usbDevice,
                        PendingIntent.getBroadcast(
                                this,
                                0,
                                new Intent(GRANT_USB_ACTION).setPackage(getPackageName()),
                                flag
                        )
                );
                reportStatus(DeviceState.NOTREADY.toString());
                return;
            }
            // Reached after an earlier request, or when permission exists but the open itself
            // failed. A missing permission is requested again, and either way NOTREADY is
            // reported.
            if (connection == null) {
                if (!usbManager.hasPermission(usbDevice)) {
                    logInfo("Connection failed: usb permission denied");
                    showMessage(getString(R.string.msg_device_permission_denied), Color.RED);
                    usbPermissionState = UsbPermissionState.Requested;
                    int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE;
                    usbManager.requestPermission(
                            usbDevice,
                            PendingIntent.getBroadcast(
                                    this,
                                    0,
                                    new Intent(GRANT_USB_ACTION).setPackage(getPackageName()),
                                    flag
                            )
                    );
                } else {
                    logInfo("Connection failed: open failed");
                }
                reportStatus(DeviceState.NOTREADY.toString());
                return;
            }
            // The connection only shows that the reader opens; the SDK opens its own.
            connection.close();
        }
        // Reached when no USB reader matched, or when one matched and its test connection opened.
        initDevice();
    }

    /**
     * Clears registering even when the activity is finishing, so the flag never stays set after a
     * result.
     */
    private void dismissProgress() {
        registering = false;
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * DeviceInfoFactory parses the two XML strings; the service status, model and ids on screen
     * come from that parse and not from the deviceInfo field.
     */
    private synchronized void showDeviceInfo(String info, String xml) {
        DeviceInfo deviceInfo = DeviceInfoFactory.parse(info, xml);
        statusView.setText(deviceInfo.getServiceStatus());
        deviceModelView.setText(deviceInfo.getModel());
        dpIdView.setText(deviceInfo.getDpId());
        rdsIdView.setText(deviceInfo.getRdsId());
        rdsVersionView.setText(deviceInfo.getRdsVersion());
    }

    /**
     * The implementation class is named in a string resource and created reflectively, so any
     * failure surfaces as an Exception for initInterceptor to handle.
     */
    private DeviceInterceptor createInterceptor() throws Exception {
        return (DeviceInterceptor) RdServiceUtils.newInstance(getResources().getString(R.string.device_interceptor_impl));
    }

    /**
     * deviceInterceptor is non-null only if an open path has already called initInterceptor. If it
     * is still null at the end, the store and manager are built with null and neither capture nor
     * registration starts. progressDialog is created here, before startRegistration needs it.
     */
    private void initDevice() {
        if (usbDeviceFound) {
            if (trustFinger == null) {
                initTrustFinger();
            }
        } else {
            scanner = FingerprintScanner.getInstance(this);
            initFingerprintScanner();
        }
        reRegister = false;
        DeviceRegistrationHandler deviceRegistrationHandler = new DeviceRegistrationHandler(context, deviceInterceptor);
        deviceInfoStore = new DeviceInfoStore(context, deviceInterceptor);
        deviceInfoStore.setOperation("DEVICEINFO");
        registrationManager = new RegistrationManager(context, deviceInterceptor, deviceRegistrationHandler);
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);

        if (deviceInterceptor != null) {
            if (captureMode) {
                showCaptureFragment();
            } else {
                startRegistration();
            }
        }
    }

    /**
     * Any failure, including in setDeviceInfo, reports NOTREADY and leaves responseBuilder as it
     * was.
     */
    private void initInterceptor() {
        try {
            deviceInterceptor = createInterceptor();
            deviceInterceptor.setDeviceInfo(deviceInfo);
        } catch (Exception e) {
            reportStatus(DeviceState.NOTREADY.toString());
            return;
        }
        responseBuilder = new PidXmlBuilder(context, deviceInterceptor);
    }

    /**
     * Sets context and deviceInfo first; loadPreferences and every later step read them.
     */
    private void initViews() {
        context = this;
        deviceInfo = new DeviceInfo();

        rdsVersionView = findViewById(R.id.text_view_rds_ver);
        rdsIdView = findViewById(R.id.text_view_rds_id);
        dpIdView = findViewById(R.id.text_view_dp_id);
        environmentView = findViewById(R.id.text_view_service_environment);
        deviceModelView = findViewById(R.id.text_view_device_model);
        deviceSerialView = findViewById(R.id.text_view_device_serial_number);
        deviceStatusView = findViewById(R.id.text_view_device_status);
        statusView = findViewById(R.id.text_view_service_status);
        rootStatusView = findViewById(R.id.text_view_device_root_status);
        eventLogsView = findViewById(R.id.tv_event_logs);
        mainLayout = findViewById(R.id.cl_main_screen);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setTitleTextColor(Color.WHITE);
        loadPreferences();
        environmentView.setText(environment);

    }

    /**
     * A device count of zero or less reports NOTREADY without trying to open. The
     * ArrayIndexOutOfBoundsException case is only logged, so no status is reported for it.
     */
    private void initTrustFinger() {
        try {
            trustFinger = TrustFinger.getInstance(getApplicationContext());
            trustFinger.initialize();
            int res = trustFinger.getDeviceCount();
            if (res <= 0) {
                deviceOpened = false;
                reportStatus(DeviceState.NOTREADY.toString());
            } else {
                openTrustFingerDevice();
            }
        } catch (TrustFingerException e) {
            Log.e(LOG_TAG, "Pelnofen FP: error " + e.getType());
            showMessage(getString(R.string.device_not_found), Color.RED);
            deviceOpened = false;
            ServiceHelper.showToast(context, getString(R.string.msg_device_not_found), Toast.LENGTH_SHORT);
            reportStatus(DeviceState.NOTREADY.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "The system does not support simultaneous access to two USB devices");
        }
    }


    /**
     * Touches views directly, so it must run on the main thread; showMessage posts it there.
     */
    private void setStatusText(String text, int color) {
        deviceStatusView.setText(text);
        deviceStatusView.setTextColor(color);
    }

    private void showLicenseDialog(WebView webView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialogStyle);
        builder.setTitle(R.string.license_header);
        builder.setView(webView);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.button_ok), (dialogInterface, id) -> dialogInterface.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Loads the bundled license page into an inflated WebView and posts the dialog to the main
     * looper.
     */
    private void showLicenses(View licenseButton) {
        WebView webView = (WebView) LayoutInflater.from(getApplication()).inflate(R.layout.web_licenses, null);
        webView.loadUrl("file:///android_asset/open_source_licenses.html");
        new Handler(Looper.getMainLooper()).post(() -> showLicenseDialog(webView));
    }

    private void showSettingsFragment() {
        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dynamic_fragment_frame_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Posting defers the refresh until the current main-thread work is done.
     */
    public void updateEventLogsLater() {
        Handler handler = new Handler(getMainLooper());
        handler.post(this::updateEventLogs);
    }

    /**
     * Safe to call from any thread, including SDK callbacks, because the view change is posted to
     * the main looper.
     */
    public void showMessage(String message, int color) {
        Handler handler = new Handler(getMainLooper());
        handler.post(() -> setStatusText(message, color));
    }

    public void updateEventLogs() {
        String logs = EventLogFormatter.getEventLogs();
        eventLogsView.setText(logs);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_frame_layout);
        if (fragment instanceof CaptureFragment) {
            Toast.makeText(
                    this,
                    R.string.toast_capture_on_process,
                    Toast.LENGTH_SHORT
            ).show();
        } else if (registrationTask != null &&
                registrationTask.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                registrationTask.get(1000, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
        } else if (fragment instanceof SettingsFragment) {
            super.onBackPressed();
            mainLayout.setVisibility(View.VISIBLE);
            loadPreferences();
            environmentView.setText(environment);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An empty input reopens the dialog. Otherwise the trimmed OTP is stored and registration
     * restarts, so the next task sends it to the server.
     */
    private void onOtpConfirmed(EditText input, Context context,
                                DialogInterface dialog, int whichButton) {
        String otp = input.getText().toString();
        if (RdServiceUtils.safeLength(otp) == 0) {
            Log.e(LOG_TAG, "OTP is : null");
            dialog.dismiss();
            showOtpDialog(context);
        } else {
            this.otp = otp.trim();
            startRegistration();
        }
    }

    /**
     * Cancel does not abandon registration; it only reopens the OTP dialog.
     */
    private void onOtpCancelled(Context context,
                                DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        showOtpDialog(context);
    }

    /**
     * Back is consumed and reopens the dialog, so it cannot be used to leave OTP entry; other keys
     * are passed on.
     */
    private boolean onOtpKey(Context context, DialogInterface dialog,
                             int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            showOtpDialog(context);
            return true;
        }
        return false;
    }

    /**
     * Retry reruns the whole task with the current OTP, which is empty after a code 5002 result.
     */
    private void onRetryClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
        startRegistration();
    }

    /**
     * In plain mode Cancel only closes the dialog. A caller in info or capture mode gets NOTREADY
     * and the activity finishes.
     */
    private void onCancelClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (deviceInfoMode || captureMode) {
            reportStatus(DeviceState.NOTREADY.toString());
        }
    }

    /**
     * Shows the versions captured when the reader opened; the license button opens the bundled
     * license page.
     */
    private void showAboutDialog() {
        Dialog aboutDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        aboutDialog.setContentView(R.layout.dialog_about);
        TextView fpAlgorithmVersion = aboutDialog.findViewById(R.id.fp_algorithms_version);
        TextView fpFwVersion = aboutDialog.findViewById(R.id.fp_fw_ver);
        fpAlgorithmVersion.setText(fingerprintAlgorithmVersion);
        fpFwVersion.setText(firmwareVersion);
        Button buttonClose = aboutDialog.findViewById(R.id.button_ok);
        buttonClose.setOnClickListener(v -> aboutDialog.dismiss());
        Button buttonLicense = aboutDialog.findViewById(R.id.button_license);
        buttonLicense.setOnClickListener(this::showLicenses);
        aboutDialog.show();
    }

    /**
     * Asks the SDK to open devices 0 and 1. The device counts as open only when openSuccess gets a
     * device with a description; otherwise deviceOpened stays false and no interceptor is built.
     */
    private void openTrustFingerDevice() {
        int[] deviceIndex = new int[2];
        deviceIndex[0] = 0;
        deviceIndex[1] = 1;
        if (!deviceOpened) {
            try {
                trustFinger.openDevice(deviceIndex, new DeviceOpenListener() {
                    @Override
                    public void openFail(String msg) {
                        showMessage(getString(R.string.msg_open_fail), Color.RED);
                        deviceOpened = false;
                    }

                    @Override
                    public void openSuccess(TrustFingerDevice device) {
                        trustFingerDevice = device;
                        if (trustFingerDevice.getDeviceDescription() != null) {
                            deviceInfo.setSerialNumber(trustFingerDevice.getDeviceDescription().getSerialNumber());
                            deviceInfo.setModel(trustFingerDevice.getDeviceDescription().getProductModel());
                            fingerprintAlgorithmVersion = TrustFinger.getFingerprintAlgorithmVer();
                            firmwareVersion = trustFingerDevice.getDeviceDescription().getFwVersion();
                            deviceOpened = true;
                            showMessage(getString(R.string.msg_open_success), Color.WHITE);
                            deviceSerialView.setText(deviceInfo.getSerialNumber());
                            deviceModelView.setText(deviceInfo.getModel());
                            Log.i(LOG_TAG, "Pelnofen FP: device connected " + deviceInfo.getSerialNumber());
                            // The interceptor is built only after serial and model are set, so it
                            // starts with filled device info.
                            initInterceptor();
                        }
                    }
                });

            } catch (TrustFingerException e) {
                reportStatus(DeviceState.NOTREADY.toString());
                showMessage(getString(R.string.msg_open_fail), Color.RED);
                Log.e(LOG_TAG, "openDevice: " + e.getType().toString());
                deviceOpened = false;
            }
        }
    }

    /**
     * Hides the main content and toolbar, then posts the fragment transaction to this thread's
     * looper.
     */
    private void openSettings() {
        mainLayout.setVisibility(View.GONE);

        toolbar.setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.post(() -> {
            showSettingsFragment();
        });

    }

    /**
     * Open codes 0 and -1013 both count as opened. On failure, info and capture modes report
     * NOTREADY, while plain launch shows the RDS version. The algorithm is initialized either way
     * with the relative path "sdcard/fp.db", unless a failed power-on already answered NOTREADY.
     */
    private void initFingerprintScanner() {
        int success = scanner.powerOn();
        // In plain mode a power-on failure still goes on to try opening the scanner.
        if (success != 0) {
            showMessage(getString(R.string.msg_power_failed), Color.RED);
            scannerOpen = false;
            if (deviceInfoMode || captureMode) {
                reportStatus(DeviceState.NOTREADY.toString());
                return;
            }
        }
        success = scanner.open();
        if (success == 0 || success == -1013) {
            showMessage(getString(R.string.msg_open_success), Color.WHITE);
            scannerOpen = true;
            deviceInfo.setSerialNumber((String) scanner.getSN().data);
            // The model is a fixed string on this path; TrustFinger takes it from the device
            // description.
            deviceInfo.setModel("A600");
            fingerprintAlgorithmVersion = Bione.getFingerprintAlgorithmVer();
            firmwareVersion = (String) scanner.getFirmwareVersion().data;
            deviceSerialView.setText(deviceInfo.getSerialNumber());
            deviceModelView.setText(deviceInfo.getModel());
            Log.e(LOG_TAG, "Pelnofen FP: device connected " + deviceInfo.getSerialNumber());
            initInterceptor();

        } else {
            Log.e(LOG_TAG, "Pelnofen FP: device is not connected !");
            showMessage(getString(R.string.device_not_found), Color.RED);
            scannerOpen = false;
            if (deviceInfoMode || captureMode) {
                reportStatus(DeviceState.NOTREADY.toString());
            } else {
                rdsVersionView.setText(RdServiceUtils.getRdServiceVersion(context));
            }

        }

        success = Bione.initialize(MainActivity.this, "sdcard/fp.db"); // initialize algorithm
        if (success != 0) {
            Log.e(LOG_TAG, "openSpiDevice: Algorithm initialize failed");
        }
    }

    /**
     * Image quality above 10 is kept, otherwise 30: "45" gives 45, "10" gives 30 and "" or "abc"
     * gives 30. A timeout above 0 is kept, otherwise 5. Proxy values are process-wide system
     * properties, and turning the proxy off removes them.
     */
    private void loadPreferences() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        environment = defaultPreferences.getString(context.getResources().getString(R.string.environment_key), (context.getResources().getString(R.string.environment_default)));

        firType = defaultPreferences.getString(context.getResources().getString(R.string.type_fir_alg_key), (context.getResources().getString(R.string.fir_type_jp2_value))).trim();
        String tempQuality = defaultPreferences.getString(context.getResources().getString(R.string.ara_iq_key), (context.getResources().getString(R.string.ara_iq_default)));
        // The regex allows at most four digits, so the largest value, 9999, fits in a short and
        // parseShort cannot throw.
        if (tempQuality.matches("\\d{1,4}") && Short.parseShort(tempQuality) > (short) 10) {
            imageQuality = Short.parseShort(tempQuality);
        } else {
            imageQuality = (short) 30;
        }
        String tempTimeOut = defaultPreferences.getString(context.getResources().getString(R.string.ara_timeout_key), (context.getResources().getString(R.string.ara_timeout_default)));
        if (tempTimeOut.matches("\\d{1,4}") && Short.parseShort(tempTimeOut) > (short) 0) {
            timeout = Short.parseShort(tempTimeOut);
        } else {
            timeout = 5;
        }

        // The LED and proxy switches are read with literal keys, unlike the other settings, whose
        // keys come from resources.
        useLed = defaultPreferences.getBoolean("UseLed", false);
        boolean proxy = defaultPreferences.getBoolean("UseProxy", false);
        if (proxy) {
            String host = defaultPreferences.getString(context.getString(R.string.key_proxy_host), null);
            String port = defaultPreferences.getString(context.getString(R.string.key_proxy_port), null);
            String user = defaultPreferences.getString(context.getString(R.string.key_proxy_user), null);
            String pass = defaultPreferences.getString(context.getString(R.string.key_proxy_pass), null);
            setProxySettings(context, host, port, user, pass);

        } else {
            clearProxySettings(context);
        }
    }

    /**
     * Releases only when no permit is left, so repeated calls cannot raise the count above one.
     */
    private static synchronized void releaseUsbLock() {
        if (usbLock.availablePermits() == 0) {
            usbLock.release();
        }
    }

    /**
     * Removing all four properties undoes setProxySettings completely for the whole process.
     */
    private static void clearProxySettings(Context context) {
        System.getProperties().remove(context.getString(R.string.http_proxy_host));
        System.getProperties().remove(context.getString(R.string.http_proxy_port));
        System.getProperties().remove(context.getString(R.string.http_proxy_user));
        System.getProperties().remove(context.getString(R.string.http_proxy_pass));
    }

    /**
     * The interceptor is de-initialised on every path, plain mode included. In info and capture
     * modes the two XML strings go back as RD_SERVICE_INFO and DEVICE_INFO, and TrustFinger is
     * closed and released before finish.
     */
    private void finishWithResult(String info, String deviceInfo) {
        if (deviceInterceptor != null) {
            deviceInterceptor.doDeInit(context);
        }


        Intent intent = new Intent();
        intent.putExtra("RD_SERVICE_INFO", info);
        intent.putExtra("DEVICE_INFO", deviceInfo);
        if (!deviceInfoMode && !captureMode) {
            showDeviceInfo(info, deviceInfo);
            updateEventLogsLater();
        } else {
            setResult(RESULT_OK, intent);
            if (trustFingerDevice != null) {
                trustFingerDevice = null;
            }
            if (trustFinger != null) {
                trustFinger.closeAllDev();
                trustFinger.release();
                trustFinger = null;
            }
            finish();
        }
    }

    /**
     * Each value goes through putProperty, so a proxy setting that was never saved removes its
     * property instead of storing null.
     */
    private static void setProxySettings(Context context, String host, String port, String user, String pass) {
        putProperty(context.getString(R.string.http_proxy_host), host);
        putProperty(context.getString(R.string.http_proxy_port), port);
        putProperty(context.getString(R.string.http_proxy_user), user);
        putProperty(context.getString(R.string.http_proxy_pass), pass);
    }

    /** A setting never made leaves its property unset: Properties holds no null. */
    private static void putProperty(String key, String value) {
        if (value == null) {
            System.getProperties().remove(key);
        } else {
            System.getProperties().put(key, value);
        }
    }

    /**
     * Not cancelable, so the user must choose Retry or Cancel. Nothing is shown once the activity
     * is finishing.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.message_dialog_header);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_retry, this::onRetryClicked);
        builder.setNegativeButton(R.string.button_cancel, this::onCancelClicked);
        if (!((Activity) context).isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cancel and Back both reopen this dialog, so it goes away only when an OTP is confirmed. The
     * field turns off suggestions so the entered code is not offered back later.
     */
    public void showOtpDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.enterOTP);
        final EditText input = new EditText(context);
        input.setTypeface(Typeface.SERIF);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.button_ok,
                (dialog, whichButton) -> onOtpConfirmed(input, context, dialog, whichButton));

        builder.setNegativeButton(R.string.button_cancel,
                (dialog, whichButton) -> onOtpCancelled(context, dialog, whichButton));

        builder.setOnKeyListener((dialog, keyCode, event) ->
                onOtpKey(context, dialog, keyCode, event));
        builder.show();
    }

    static {
        System.loadLibrary("AraSecure");
    }
}
