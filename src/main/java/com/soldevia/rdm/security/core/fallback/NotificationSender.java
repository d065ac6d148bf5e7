package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends notifications as JSON to a notifier listening on the local host.
 */

public class NotificationSender implements com.soldevia.rdm.security.core.spi.Notifier {

    /**
     * The notifier must be listening on this port on the local host.
     */
    private final int NOTIFIER_PORT = 27015;

    /** How long a reply line is waited for, in milliseconds. */
    private static final int REPLY_TIMEOUT = 10 * 1000;

    BufferedOutputStream outputStream = null;
    BufferedReader reader = null;

    InetAddress localAddress = null;

    Socket socket = null;

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // A null value becomes the string "null" inside quotes, not a JSON null.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }


    @Override
    public void showNotification(String title, String message, String imageUrl) throws RDMException {


		try {
            // This connects to the host's own address, not loopback. If nothing is listening, the
            // Socket constructor throws IOException, which is only logged below.
            localAddress = InetAddress.getLocalHost();
			String lianetAddress = localAddress.getHostAddress();

			socket = new Socket(lianetAddress, NOTIFIER_PORT);
			// A notifier that sends no reply line within this time ends the wait.
			socket.setSoTimeout(REPLY_TIMEOUT);

			final String json = "{\"title\" : \"" + escapeJson(title) + "\","
                    + "  \"message\" :  \"" + escapeJson(message) + "\","
                    + " \"url\" : \"" + escapeJson(imageUrl) + "\"}";


			// The write and reply run on a separate thread, but join blocks the caller until they
			// finish.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (this) {

							if (socket.isConnected()) {
								outputStream = new BufferedOutputStream(socket.getOutputStream());
								// The request and the reply are both UTF-8.
								outputStream.write(json.getBytes("UTF-8"));
								outputStream.flush();
								reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
								// Waits for a single reply line; its content is ignored.
								reader.readLine();
								reader.close();
								outputStream.close();
								socket.close();
							}

						}
					} catch (IOException e) {
						RdmSecurityUtils.logInfo("server not found: " + e.getMessage());
					} catch (Exception e) {
						RdmSecurityUtils.logInfo("error while notification");
						RdmSecurityUtils.logError(e.getMessage(), e);
					} finally {
						// closing the socket closes its streams too
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			});


			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e) {
				// keep the interrupt for the caller
				Thread.currentThread().interrupt();
			}


		} catch (IOException e) {
			RdmSecurityUtils.logInfo("could not find notifier");
			// ignore it
		}

    }
}
