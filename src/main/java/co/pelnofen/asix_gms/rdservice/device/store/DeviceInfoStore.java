/*
 * Answers the two kinds of request. getInfo joins the RDService and DeviceInfo XML from
 * PidXmlBuilder. buildPid turns the interceptor's captured records into PID_DATA: it stamps the
 * device, time and device-info hash, signs each record and derives nmPoints and qScore. It then
 * serialises the PID as protobuf or XML, encrypts it through DeviceRegistrationHandler and fills
 * the PID_DATA with the encrypted parts. Both methods fetch the reader from the interceptor on
 * each call, so the interceptor must already hold it, and must also hold the capture result before
 * buildPid runs.
 */
package co.pelnofen.asix_gms.rdservice.device.store;

import android.content.Context;
import android.util.Log;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.PidEncryptedData;

import java.nio.charset.StandardCharsets;
import java.util.List;

import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.store.request.DeviceRegistrationHandler;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;
import co.pelnofen.asix_gms.rdservice.model.ResponseData;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import co.pelnofen.asix_gms.rdservice.status.DeviceState;

/**
 * Gives calling apps their answers: the device information (RDService and DeviceInfo XML) and the
 * PID_DATA of a capture, whose records it signs and encrypts through the registration handler.
 */
public class DeviceInfoStore {
    private static final String TAG = "DeviceInfoStore";
    private final Context context;
    private final DeviceInterceptor deviceInterceptor;
    /**
     * Created once with the same interceptor, so its XML carries the same ids.
     */
    private final PidXmlBuilder builder;
    private DeviceInfo deviceInfo;
    private String operation;

    public DeviceInfoStore(Context context, DeviceInterceptor deviceInterceptor) {
        this.context = context;
        this.deviceInterceptor = deviceInterceptor;
        this.builder = new PidXmlBuilder(context, deviceInterceptor);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** The request this store answers: "DEVICEINFO" or "CAPTURE". */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** RDService XML (READY) followed by the DeviceInfo XML of the interceptor's device. */
    public String getInfo(String operation) {
        this.operation = operation;
        // Fetched fresh, so the ids, version and registration data reflect the current state.
        DeviceInfo device = deviceInterceptor.getDeviceInfo(context);
        return builder.buildRdServiceXml(DeviceState.READY.toString()) + builder.buildDeviceInfoXml(device);
    }

    /** PID_DATA for the captured records and the request's options, or the error PidData. */
    public String buildPid(String pidOptionsXml) {
        // Read before the try, so the catch can still report its error code.
        BioDeviceInfo bioDeviceInfo = deviceInterceptor.getBioDeviceInfo();
        try {
            PidRequest pidRequest = RdServiceUtils.parsePidOptions(pidOptionsXml);
            DeviceInfo device = deviceInterceptor.getDeviceInfo(context);
            String serialNo = device.getSerialNo();
            DeviceRegistrationHandler handler = new DeviceRegistrationHandler(context, deviceInterceptor);
            bioDeviceInfo.setDeviceInfo(device);
            bioDeviceInfo.setDpId(deviceInterceptor.getDpId());
            bioDeviceInfo.setTimestamp(RdServiceUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss"));
            // Hashes exactly the DeviceInfo XML that getInfo reports for this device.
            bioDeviceInfo.setDeviceInfoHash(handler.sha256(builder.buildDeviceInfoXml(device).getBytes(StandardCharsets.UTF_8)));

            List<ResponseData> records = bioDeviceInfo.getBioData();
            StringBuilder nmPoints = new StringBuilder();
            int qualitySum = 0;
            for (ResponseData record : records) {
                // Each record's data is signed for this serial number.
                record.setSignature(handler.signData(record.getData(), serialNo));
                // Statuses are joined with commas in record order; for example, 32 and 40 give
                // "32,40".
                nmPoints.append(nmPoints.length() == 0 ? "" : ",").append(record.getStatus());
                qualitySum += record.getCode();
            }
            bioDeviceInfo.setNmPoints(nmPoints.toString());
            // Truncated integer mean of the record codes: 60 and 75 give 67. No records give "0"
            // instead of dividing by zero.
            bioDeviceInfo.setQScore(String.valueOf(records.isEmpty() ? 0 : qualitySum / records.size()));

            // Format 1 selects protobuf; any other value, which validation limits to 0, gives XML.
            byte[] pid = pidRequest.getPidOptions().getFormat() == 1
                    ? builder.buildPidProto(pidRequest, bioDeviceInfo).toByteArray()
                    : builder.buildPidXml(pidRequest, bioDeviceInfo).getBytes(StandardCharsets.UTF_8);
            // A capture error stored on the result is answered with that code, and nothing is
            // encrypted.
            if (bioDeviceInfo.getErrorCode() != 0) {
                return builder.buildErrorPidDataXml(String.valueOf(bioDeviceInfo.getErrorCode()));
            }
            // Encrypts under the environment chosen in the settings; the four results fill the
            // PID_DATA fields.
            PidEncryptedData encrypted = handler.encryptPidData(pid, bioDeviceInfo, environment());
            bioDeviceInfo.setSessionKey(encrypted.getEncryptedSessionKey());
            bioDeviceInfo.setHmac(encrypted.getEncryptedPidHash());
            bioDeviceInfo.setData(encrypted.getEncryptedPidData());
            bioDeviceInfo.setCertificateIdentifier(encrypted.getUidaiCertIdentifier());
            return builder.buildPidDataXml(pidRequest, bioDeviceInfo);
        } catch (RDMException | RuntimeException e) {
            Log.e(TAG, "PID build failed: " + e.getMessage(), e);
            // A stored capture error code takes precedence; otherwise the failure is answered with
            // 999, internal error.
            return builder.buildErrorPidDataXml(bioDeviceInfo.getErrorCode() != 0
                    ? String.valueOf(bioDeviceInfo.getErrorCode()) : "999");
        }
    }

    /** The server environment chosen in the settings; any other name is PRODUCTION, as registration does. */
    private ServerEnvironment environment() {
        // Matches by the enum's text, so a null or misspelt setting also ends at PRODUCTION.
        for (ServerEnvironment environment : ServerEnvironment.values()) {
            if (environment.toString().equals(deviceInterceptor.getEnvironment())) {
                return environment;
            }
        }
        return ServerEnvironment.PRODUCTION;
    }
}
