/*
 * Update server stand-in (stubs/server): the one public port, which the device JVM uses as its
 * proxy for both schemes (http.proxyHost/Port and https.proxyHost/Port). A connection whose first
 * request is "CONNECT host:port" is answered 200 and tunnelled to the server's own HTTPS port
 * (whatever host it names: nothing is resolved); any other connection (absolute-form proxy
 * requests or plain origin-form requests) is passed byte for byte to the server's HTTP port.
 */
package com.ixlalor.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ProxyFront implements Runnable {
    private final ServerSocket serverSocket;
    private final int httpPort;
    private final int httpsPort;

    public ProxyFront(int port, int httpPort, int httpsPort) throws IOException {
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "proxy-front");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread t = new Thread(() -> handle(client), "proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("[server] proxy accept failed: " + e);
                }
            }
        }
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String firstLine = readLine(in, head);
            if (firstLine == null) {
                return;
            }
            if (firstLine.startsWith("CONNECT ")) {
                // Drop the CONNECT request's headers, then tunnel to the HTTPS side.
                while (true) {
                    String line = readLine(in, new ByteArrayOutputStream());
                    if (line == null || line.isEmpty()) {
                        break;
                    }
                }
                System.out.println("[server] " + firstLine.substring(0, firstLine.lastIndexOf(' '))
                        + " -> https side");
                try (Socket up = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    c.getOutputStream().flush();
                    pipe(c, up, new byte[0]);
                }
            } else {
                try (Socket up = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                    pipe(c, up, head.toByteArray());
                }
            }
        } catch (IOException e) {
            // the client or the server side closed; nothing to do
        }
    }

    /** Copies both ways until either side ends. */
    private static void pipe(Socket a, Socket b, byte[] firstBytes) throws IOException {
        b.getOutputStream().write(firstBytes);
        Thread back = new Thread(() -> copy(b, a), "proxy-back");
        back.setDaemon(true);
        back.start();
        copy(a, b);
        try {
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Reads one CRLF line, keeping its raw bytes in raw; null at end of stream. */
    private static String readLine(InputStream in, ByteArrayOutputStream raw) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1) {
            raw.write(ch);
            if (ch == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            sb.append((char) ch);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
