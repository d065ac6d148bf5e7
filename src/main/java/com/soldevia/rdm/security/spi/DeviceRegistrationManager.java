/*
 * Declares device registration operations. Setters supply the RD service id, platform, proxy,
 * SafetyNet key, server environment, domain override and sensor detail. Queries perform
 * registration, list whitelisted caller apps for a bio type, and decide whether OTP or
 * registration is required. getRegisteredServerEnvironment reads back the environment.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;

import java.util.List;

public interface DeviceRegistrationManager {
    ServerEnvironment getRegisteredServerEnvironment() throws RDMException;

    void setRdServiceId(String rDServiceId) throws RDMException;

    void setPlatform(String platform) throws RDMException;

    /**
     * This setter and setDomainOverrideDetail declare plain Exception rather than RDMException, so
     * callers must catch more broadly.
     */
    void setProxySetting(CustomProxy customProxy) throws Exception;

    void setSafetyNetApiKey(String safetyNetApiKey) throws RDMException;

    void setServerEnvironment(ServerEnvironment serverEnvironment) throws RDMException;


    void setDomainOverrideDetail(DomainOverrideDetail domainOverrideDetail) throws Exception;

    /**
     * Receives an error message plus reference id, key, code and value. Being void, it can only
     * return normally or throw RDMException.
     */
    void raiseExceptionForStatus(String errorMessage, String referenceId, String key,
                                 String code, String value) throws RDMException;

    DeviceRegistrationResponse doDeviceRegistration(DeviceRegistrationRequestParams deviceRegistrationRequestParams) throws RDMException;

    List<WhitelistedCallerAppDetail> getWhitelistedCallerAppDetails(String bioType) throws RDMException;

    boolean isOtpRequired(OtpRequiredRequestParams otpRequiredRequestParams) throws RDMException;

    /**
     * Scoped overload that adds a requester id and sub-AUA code to the bio type. The overload
     * below checks by bio type alone.
     */
    boolean isDeviceRegistrationRequired(String requesterId, String subAuaCode, String bioType) throws RDMException;

    boolean isDeviceRegistrationRequired(String bioType) throws RDMException;

    void setSensorDetail(String sensorName, String sensorTypeParm) throws RDMException;
}
