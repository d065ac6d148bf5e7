/*
 * Splits an encoded request from a calling app into PidOptions, DeviceInfo and header text, checks
 * it, and parses it into a PidRequest.
 */
package co.pelnofen.asix_gms.rdservice.device.contract.parser;

import co.pelnofen.asix_gms.rdservice.model.PidRequest;

/** Reads a calling app's request: its parts, and the PidOptions as a PidRequest. */
public interface PidRequestParser {
    String extractPidOptions(String encodedStr);

    String extractDeviceInfo(String encodedStr);

    String extractHeader(String encodedStr);

    PidRequest parseRequest(String encodedStr);

    boolean isValidRequest(String encodedStr);
}
