/*
 * Keeps one device code per serial number in the settings database and moves codes into it from a
 * dcode.cd text file in the storage directory. migrateDeviceCodes reads the file's serial:code
 * lines and stores each through storeDeviceCode, which skips serial numbers that already hold a
 * code, then deletes the file. getDeviceCode reads a code back and throws when none is found.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceCodeManager {
    /**
     * Both the directory holding dcode.cd and the first argument of every settings lookup and
     * insert.
     */
    private final String storageDir;

    public DeviceCodeManager(String dataDir) {
        this.storageDir = dataDir;
    }

    /**
     * Reads the lines of the device code file.
     */
    private List<String> readDeviceCodeFile() throws RDMException {
        BufferedReader br = null;
        try {
            // A missing file gives an empty list; an error while closing the reader is ignored.
            if (!new File(storageDir + "/dcode.cd").exists()) {
                return new ArrayList<String>();
            }
            br = new BufferedReader(new FileReader(storageDir + "/dcode.cd"));
            String text = null;
            final List<String> ret = new ArrayList<String>();
            while ((text = br.readLine()) != null) {
                ret.add(text);
            }
            return ret;

        } catch (IOException e) {
            throw new RDMException("Error reading serial number from file.", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A database error counts as no code, so storeDeviceCode goes on to insert.
     */
    private boolean hasDeviceCode(String serialNo) throws RDMException {
        final RdmDatabase rdmDatabase = ComponentFactory.getDbHandler();
        try {
            final String dcode = rdmDatabase.getSettingsValue(storageDir, serialNo);
            return RdmSecurityUtils.trimmedLength(dcode) != 0;
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo("Error Checking the serial number exists:" + e.getMessage());
            return false;
        }

    }

    /**
     * A blank or null value and a database error, which is only logged, all end in the same
     * RDMException.
     */
    public String getDeviceCode(String serialNo) throws RDMException {
        final RdmDatabase rdmDatabase = ComponentFactory.getDbHandler();

        String deviceCode = "";
        try {
            final String dcode = rdmDatabase.getSettingsValue(storageDir, serialNo);
            if (RdmSecurityUtils.trimmedLength(dcode) != 0) {
                deviceCode = dcode;
                RdmSecurityUtils.logInfo("Found DeviceCode in DB for the given serial Number.");
                return deviceCode;
            }
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo("Error retrieving serial number." + e.getMessage());
        }
        throw new RDMException("No Device Code found for the serialNo.");
    }

    public void migrateDeviceCodes() throws RDMException {
        if (!new File(storageDir + "/dcode.cd").exists()) {
            return;
        }

        RdmSecurityUtils.logInfo("Start handling device code upgrade");

        for (final String line : readDeviceCodeFile()) {
            final String[] split = line.split(":");
            // Only lines with exactly two colon-separated parts are stored. S1:ABC gives serial S1
            // and code ABC, S1:A:B has three parts and is skipped, and S1: splits to one part
            // because trailing empty strings are dropped.
            if (split.length != 2) {
                continue;
            }

            final String serialNo = split[0];
            final String deviceCode = split[1];
            storeDeviceCode(deviceCode, serialNo);
        }
        // Reached only when every line was handled without an exception. Otherwise the file stays,
        // and the next run repeats the migration with already stored serials skipped.
        new File(storageDir + "/dcode.cd").delete();

        RdmSecurityUtils.logInfo("Device code upgrade handled successfully");

    }


    /**
     * Returns false and leaves the stored code unchanged when the serial already has one, and true
     * after an insert; any failure is wrapped in RDMException.
     */
    protected boolean storeDeviceCode(String deviceCode, String serialNo)
            throws RDMException {
        try {
            final RdmDatabase dbHandler = ComponentFactory.getDbHandler();
            if (hasDeviceCode(serialNo)) {
                return false;
            }
            RdmSecurityUtils.logInfo("Inserting Serial Number & DeviceCode in DB..");
            dbHandler.insertClientSettings(storageDir, serialNo, deviceCode);
            return true;
        } catch (final Exception e) {
            throw new RDMException("Error storing device code in DB.", e);
        }
    }

}
