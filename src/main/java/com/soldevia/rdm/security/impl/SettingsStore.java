package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**This class is used for cached client settings.*/
public class SettingsStore {

    /**
     * Static, so it is shared by all callers and every context directory. It is keyed by setting
     * key alone.
     */
    private static Map<String, String> settingsCache = new ConcurrentHashMap<>();

    /**This method is used for load settings.*/
    public static String loadSetting(final String contextDirPath, final String key)
            throws RDMException, RDMDBException {
        // A missing or blank cached value goes to the database. A blank stored setting is never
        // cached, so it is read again on every call.
        if (RdmSecurityUtils.trimmedLength(settingsCache.get(key)) != 0) {
            return settingsCache.get(key);
        }
        String setting = ComponentFactory.getDbHandler().getSettingsValue(contextDirPath,key);
        if(RdmSecurityUtils.trimmedLength(setting) != 0) {
            settingsCache.put(key, setting);
        }
        return setting;
    }

    /**This method is used for save settings.*/
    public static void saveSetting(final String contextDirPath, final String key, final String value)
            throws RDMException, RDMDBException {
        // The database is written first, so if the write throws, the cache keeps its old value.
        ComponentFactory.getDbHandler().insertClientSettings(contextDirPath,key, value);
        settingsCache.put(key, value);
    }

    /**This method is used for delete setting.*/
    public static void deleteSetting(final String contextDirPath, final String key)
            throws RDMException, RDMDBException {
        ComponentFactory.getDbHandler().deleteClientSettings(contextDirPath, key);
        // The entry leaves the cache only after the database delete succeeds.
        settingsCache.remove(key);
    }

    /**This method is used for update setting.*/
    public static void updateSetting(final String contextDirPath, final String key, final String value)
            throws RDMException, RDMDBException {
        ComponentFactory.getDbHandler().updateClientSettings(contextDirPath, key, value);
        settingsCache.put(key, value);
    }
}
