package org.jsoftbiz.utils;

/**
 * Stand-in for the os-platform-finder library's OS class (not served by the registry): the platform
 * name from the JVM's os.name and os.version.
 */
public class OS {
    private final String platformName;

    private OS(String platformName) {
        this.platformName = platformName;
    }

    public static OS getOs() {
        return new OS(System.getProperty("os.name") + " " + System.getProperty("os.version"));
    }

    public String getPlatformName() {
        return platformName;
    }
}
