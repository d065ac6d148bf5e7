/*
 * Contract for supplying a device id as a String, with no checked exceptions declared.
 */
package com.soldevia.rdm.security.spi;

public interface TokenSupplier {
    String getDeviceId();
}
