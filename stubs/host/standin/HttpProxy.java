/*
 * An acceptor thread hands each client to its own daemon thread, which reads the request line,
 * skips the headers and records the line before any check, so refused requests also appear in
 * requests(); an allowed tunnel then copies bytes both ways until either side closes.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP proxy on 127.0.0.1 for the host's network (a proxy the user sets in the app's settings):
 * it opens CONNECT tunnels to 127.0.0.1 only and records each tunnel's request line.
 */
public final class HttpProxy implements AutoCloseable {
    private final ServerSocket socket;
    private final List<String> requests = new ArrayList<>();

    public HttpProxy() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "http-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Each tunnel's "CONNECT host:port" request line. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "http-proxy-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String request = line(in);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                // headers are not needed
            }
            synchronized (this) {
                requests.add(request);
            }
            String[] target = request.split(" ")[1].split(":");
            if (!request.startsWith("CONNECT ") || !"127.0.0.1".equals(target[0])) {
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", Integer.parseInt(target[1]))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread upstream = new Thread(() -> pipe(in, server), "http-proxy-up");
                upstream.setDaemon(true);
                upstream.start();
                pipe(server.getInputStream(), c);
            }
        } catch (IOException | RuntimeException e) {
            // the tunnel ends with either side
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = from.read(buffer); n > 0; n = from.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
