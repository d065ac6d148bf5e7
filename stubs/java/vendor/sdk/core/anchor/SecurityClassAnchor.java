package vendor.sdk.core.anchor;

/**
 * Stand-in for a class of the signed library whose jar the JVM fallback's code-signature check
 * verifies (that library cannot be identified); its code source is what the check reads.
 */
public final class SecurityClassAnchor {
    private SecurityClassAnchor() {
    }
}
