/*
 * Sends a notification as a JSON object over TCP to port 27015 at the local host's own address,
 * then waits for one reply line. showNotification opens the socket on the calling thread, and a
 * worker thread writes the JSON and reads the reply. The caller blocks on join, so the call is
 * synchronous in effect. Socket, streams and address are instance fields that the worker shares,
 * and each call overwrites them.
 */
package com.soldevia.rdm.security.android;

import com.soldevia.rdm.security.core.spi.Notifier;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

public class NotificationManagerImpl implements Notifier {
	BufferedOutputStream bos = null;
	BufferedReader br = null;
	InetAddress ip = null;
	Socket sock = null;

	@Override
	public void showNotification(final String title, final String message, final String url) throws RDMException {

		try {
			ip = InetAddress.getLocalHost();
			String ipAddress = ip.getHostAddress();
			// A refused or failed connection throws here and becomes an RDMException. Errors
			// inside the worker thread are only logged.
			sock = new Socket(ipAddress, 27015);
			// A notifier that sends no reply line within ten seconds ends the wait.
			sock.setSoTimeout(10 * 1000);

			// Example: title a"b becomes "title" : "a\"b". A null argument is written as the four
			// letters null inside quotes.
			String json = "{\"title\" : \"" + escapeJson(title) + "\",  \"message\" :  \"" + escapeJson(message)
					+ "\", \"url\" : \"" + escapeJson(url) + "\"}";

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This locks the anonymous Runnable, and each call creates a new one.
						synchronized (this) {
							if (sock.isConnected()) {
								bos = new BufferedOutputStream(sock.getOutputStream());
								bos.write(json.getBytes());
								bos.flush();
								br = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
								// The reply text is discarded; the call only waits for a line or
								// for the ten-second timeout. A timeout is an IOException, so it
								// is logged as "server not found".
								br.readLine();

								br.close();
								bos.close();
								sock.close();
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
							sock.close();
						} catch (IOException e) {
						}
					}
				}
			});
			thread.start();
			try {
				// Blocks until the worker finishes, so write, read and close are done before the
				// method returns.
				thread.join();
			} catch (InterruptedException e) {
				throw new RDMException(e);
			}

		} catch (IOException e) {
			throw new RDMException(e);
		}

	}

	/**
	 * Escapes characters that would break a JSON string literal.
	 */
	private static String escapeJson(String value) {
		// Returning null makes the JSON concatenation insert the text null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

}
