/*
 * Lets background work post a progress text to the capture screen through one method that takes a
 * single String.
 */
package co.pelnofen.asix_gms.rdservice.listener;

/** Shows a progress text on the capture screen. */
public interface ProgressCallback {
    void showMessage(String message);
}
