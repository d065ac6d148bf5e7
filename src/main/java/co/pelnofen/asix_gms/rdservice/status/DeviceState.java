/*
 * Three fixed states; code that relies on their names or ordinals depends on this spelling and
 * order.
 */
package co.pelnofen.asix_gms.rdservice.status;

/** The RDService status the service reports. */
public enum DeviceState {
    READY,
    NOTREADY,
    USED
}
