/*
 * Ties the interceptor's reader to DeviceRegistrationHandler. getDeviceStatus decides READY or
 * NOTREADY and asks whether registration is needed. isOtpRequired asks whether an OTP must come
 * with it, and register submits the registration, turning a refusal into an RDMException. Only a
 * successful register stores the settings environment under PREF_KEY_REGISTERED_ENVIRONMENT.
 */
package co.pelnofen.asix_gms.rdservice.helper;

import android.content.Context;
import androidx.preference.PreferenceManager;

import com.soldevia.rdm.security.exception.RDMException;

import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.result.RegistrationResult;
import co.pelnofen.asix_gms.rdservice.device.store.request.DeviceRegistrationHandler;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.model.DeviceStatus;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import co.pelnofen.asix_gms.rdservice.status.DeviceState;

/**
 * Registers the reader with the management server when it must be, asking for an OTP when the
 * server wants one, and records the environment it was registered in.
 */
public class RegistrationManager {
    private final Context context;
    private final DeviceInterceptor deviceInterceptor;
    private final DeviceRegistrationHandler registrationHandler;

    public RegistrationManager(Context context, DeviceInterceptor deviceInterceptor,
                               DeviceRegistrationHandler registrationHandler) {
        this.context = context;
        this.deviceInterceptor = deviceInterceptor;
        this.registrationHandler = registrationHandler;
    }

    /** NOTREADY without a reader; otherwise READY, and whether the reader still has to register. */
    public DeviceStatus getDeviceStatus() throws RDMException {
        DeviceStatus status = new DeviceStatus();
        // A null interceptor is treated like a missing reader.
        DeviceInfo deviceInfo = deviceInterceptor == null ? null : deviceInterceptor.getDeviceInfo(context);
        status.setDeviceInfo(deviceInfo);
        // An empty serial number answers NOTREADY without asking the handler.
        if (deviceInfo == null || RdServiceUtils.safeLength(deviceInfo.getSerialNumber()) == 0) {
            status.setStatus(DeviceState.NOTREADY.toString());
            return status;
        }
        status.setStatus(DeviceState.READY.toString());
        // The handler may throw RDMException here, and then no status is returned.
        status.setRegistrationRequired(registrationHandler.isRegistrationRequired(deviceInfo.getSerialNumber()));
        return status;
    }

    public boolean isOtpRequired(String serialNo) throws RDMException {
        return registrationHandler.isOtpRequired(serialNo);
    }

    /** A registration the server refuses, or that fails on the way, throws with its message. */
    public void register(Context context, DeviceInfo deviceInfo, String otp) throws RDMException {
        RegistrationResult result = registrationHandler.register(deviceInfo, otp);
        // The failure message is checked before the server errors, so it wins when both are set.
        if (result.getErrorMessage() != null) {
            throw new RDMException(result.getErrorMessage());
        }
        if (result.getErrors() != null && !result.getErrors().isEmpty()) {
            // Errors are joined with ", ", so ["A", "B"] gives "A, B".
            throw new RDMException(String.join(", ", result.getErrors()));
        }
        // Written through the passed context, which shadows the field. apply stores the value
        // asynchronously, and the name stored is the environment chosen at the moment of the call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_KEY_REGISTERED_ENVIRONMENT", deviceInterceptor.getEnvironment()).apply();
    }
}
