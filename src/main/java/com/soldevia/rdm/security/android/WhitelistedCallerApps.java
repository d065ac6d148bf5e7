/*
 * Stores and reads the list of caller apps allowed for one client-app/device, kept as a JSON
 * string in SettingsStore under a key that starts with "whitelisted.caller.apps.". Reading asks
 * DeviceCodeManager for the device code of an RDService ID, builds the key from that code and
 * parses the JSON into WhitelistedCallerAppDetail objects. Saving builds the key from the
 * RDService ID as given, then inserts, skips or updates depending on what is already stored. Both
 * methods use the clientId and the DeviceCodeManager fixed in the constructor.
 */
package com.soldevia.rdm.security.android;

import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.DeviceCodeManager;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.SettingsStore;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is used to save and fetch whitelistedCallerApps of the client-app/device.
 */
public class WhitelistedCallerApps {

    /**
     * Scopes every SettingsStore call in this class; set once and never changed.
     */
    private final String clientId;
    /**
     * Created in the constructor for the same clientId and used only by the read path, to turn an
     * RDService ID into a device code.
     */
    private DeviceCodeManager store;

    /**
     * Initialises the caller apps for a client-app/device.
     *
     * @param clientId: The id of the client-app/device.
     */
    public WhitelistedCallerApps(String clientId) {

        this.clientId = clientId;
        store = new DeviceCodeManager(this.clientId);
    }

    /**
     * Gets the whitelisted caller apps from database.
     *
     * @return the list of whitelisted caller apps.
     */
    public List<WhitelistedCallerAppDetail> getWhitelistedCallerApps(String rdServiceId) throws RDMException {

        // Starts as an empty list, so a missing or blank setting gives an empty result rather than
        // null.
        List<WhitelistedCallerAppDetail> whitelistedCallerApps = new ArrayList<>();
        try {

            String deviceCode = store.getDeviceCode(rdServiceId);
            String key = "whitelisted.caller.apps." + deviceCode;

            String whitelistCallerApps = SettingsStore.loadSetting(clientId, key);
            // A stored value whose trimmed length is zero counts as not found and is logged at
            // info level, not treated as an error.
            if (RdmSecurityUtils.trimmedLength(whitelistCallerApps) == 0) {
                RdmSecurityUtils.logInfo("whitelistedCallerApps details not found");
                return whitelistedCallerApps;
            }

            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored, so stored entries that carry extra fields still
            // parse instead of failing the whole read.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The anonymous subclass keeps the generic element type, so Jackson builds
            // WhitelistedCallerAppDetail objects rather than plain maps.
            TypeReference<List<WhitelistedCallerAppDetail>> ref = new TypeReference<List<WhitelistedCallerAppDetail>>() {
            };
            whitelistedCallerApps = mapper.readValue(whitelistCallerApps, ref);

        } catch (RDMException e) {
            // An RDMException from the device-code lookup or the store is logged and rethrown
            // unchanged; any other failure, such as malformed JSON, goes to the next handler and
            // is wrapped in a new RDMException.
            RdmSecurityUtils.logError("Error while getting whitelistCallerApps. errorMessage : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error while getting whitelistedCallerApps. errorMessage : " + e.getMessage(), e);
            throw new RDMException(e);
        }
        return whitelistedCallerApps;
    }

    /**
     * Saves the whitelisted caller apps in the database.
     *
     * @param rdServiceId : Unique RDService ID
     * @param whitelistedCallerApps: The whitelisted caller apps.
     */
    public void saveWhitelistedCallerApps(String rdServiceId, String whitelistedCallerApps) throws RDMException {

        // Blank input is logged and ignored without touching the store, so this method cannot
        // clear a saved list.
        if (RdmSecurityUtils.trimmedLength(whitelistedCallerApps) == 0) {
            RdmSecurityUtils.logInfo("whitelistedCallerApps should not be empty. whitelistCallerApps : " + whitelistedCallerApps);
            return;
        }
        try {
            // The key suffix here is the RDService ID itself, not a device code looked up from it.
            String key = "whitelisted.caller.apps." + rdServiceId;
            String savedSetting = SettingsStore.loadSetting(clientId, key);
            // Nothing stored yet for this key means a plain insert; otherwise the new value is
            // compared with the saved one.
            if (RdmSecurityUtils.trimmedLength(savedSetting) == 0) {
                SettingsStore.saveSetting(clientId, key, whitelistedCallerApps);
                return;
            }
            // A match ignoring letter case skips the write, so "[{\"a\":1}]" over a saved
            // "[{\"A\":1}]" leaves the saved text unchanged.
            if (whitelistedCallerApps.equalsIgnoreCase(savedSetting)) {
                return;
            }
            SettingsStore.updateSetting(clientId, key, whitelistedCallerApps);
        } catch (RDMDBException e) {
            // Only RDMDBException is caught and wrapped; runtime exceptions from the store pass
            // through unwrapped.
            RdmSecurityUtils.logError("Error while saving whitelistedCallerApps in database. errorMessage : " + e.getMessage(), e);
            throw new RDMException(e);
        }
    }

}
