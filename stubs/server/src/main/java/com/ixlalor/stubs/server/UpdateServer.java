/*
 * Update server stand-in (stubs/server): the update server the app talks to, serving a folder:
 *   <folder>/packages  update packages with their notes files (PackageStore)
 *   <folder>/wizard    wizard data per OTA version (WizardService)
 *   <folder>/keys      TLS, trust and package-signing keys (ServerKeys; made on first start;
 *                      -Dupdate.server.keys=DIR puts them elsewhere)
 *
 * Endpoints (same on the HTTP and the HTTPS side; the app's URLs stay as written, the device JVM
 * reaches both through the proxy port, see ProxyFront):
 *   POST /post/Query_Update       plain JSON or {"params":..} (answered {"resps":..})
 *   POST /post/Down_Feedback, /post/Update_Feedback, /post/Result_Feedback, /post/Query_Description
 *   GET  /download/<package.zip>  whole or ranged (206, Content-Range)
 *   POST /rom/ota/getRSAPublicKey, /rom/ota/getByOTAVersion
 *   GET  /wizard/<otaVersion>/resources.zip   whole or ranged
 *
 * Usage: UpdateServer <folder> [--port 8480] [--public-url http://host]
 */
package com.ixlalor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static final int DEFAULT_PORT = 8480;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final PackageStore packages;
    private final WizardService wizard;
    private final ServerKeys keys;
    private final String publicUrl;
    private HttpServer http;
    private HttpsServer https;
    private ProxyFront front;

    public UpdateServer(File folder, String publicUrl) throws GeneralSecurityException {
        this.packages = new PackageStore(new File(folder, "packages"));
        this.wizard = new WizardService(new File(folder, "wizard"));
        // -Dupdate.server.keys=DIR: one key folder for every server of a JVM (a JVM trusts the first
        // certificate it meets, so test servers share one)
        this.keys = new ServerKeys(new File(System.getProperty("update.server.keys", new File(folder, "keys").getPath())));
        this.publicUrl = publicUrl;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder> [--port N] [--public-url URL]");
            System.exit(2);
        }
        int port = DEFAULT_PORT;
        String publicUrl = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--public-url")) {
                publicUrl = args[i + 1];
            }
        }
        UpdateServer server = new UpdateServer(new File(args[0]), publicUrl);
        server.start(port);
        System.out.println("[server] update server on folder " + new File(args[0]).getAbsolutePath());
        System.out.println("[server] proxy port " + server.getPort() + " (http and https); device JVM flags:");
        System.out.println("  " + server.deviceFlags());
        Thread.currentThread().join();
    }

    /** Starts the HTTP and HTTPS sides on free loopback ports and the proxy front on port (0 = any). */
    public void start(int port) throws IOException, GeneralSecurityException {
        keys.ensureServerKeys();
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(any, 0);
        https = HttpsServer.create(any, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(keys.sslContext()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::route);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        front = new ProxyFront(port, http.getAddress().getPort(), https.getAddress().getPort());
        front.start();
    }

    public void stop() throws IOException {
        front.close();
        http.stop(0);
        https.stop(0);
    }

    public int getPort() {
        return front.getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public String deviceFlags() {
        String trust = keys.file("truststore.p12").getAbsolutePath();
        return "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + getPort()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + getPort()
                + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + ServerKeys.PASSWORD;
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null) {
                path = "";
            }
            switch (path) {
                case "/post/Query_Update":
                    queryUpdate(ex);
                    break;
                case "/post/Down_Feedback":
                case "/post/Update_Feedback":
                case "/post/Result_Feedback":
                    feedback(ex, path.substring(6));
                    break;
                case "/post/Query_Description":
                    queryDescription(ex);
                    break;
                case "/rom/ota/getRSAPublicKey":
                    readBody(ex);
                    System.out.println("[server] wizard getRSAPublicKey");
                    sendJson(ex, 200, wizard.publicKeyAnswer());
                    break;
                case "/rom/ota/getByOTAVersion":
                    wizardData(ex);
                    break;
                default:
                    if (path.startsWith("/download/")) {
                        sendFile(ex, safeChild(packages.getDir(), path.substring(10)));
                    } else if (path.startsWith("/wizard/")) {
                        String[] parts = path.substring(8).split("/");
                        sendFile(ex, parts.length == 2 && !parts[1].equals("pages.json")
                                ? wizard.resource(parts[0], parts[1]) : null);
                    } else {
                        sendJson(ex, 404, new JSONObject().put("error", "no such path " + path));
                    }
            }
        } catch (RuntimeException e) {
            System.out.println("[server] error on " + ex.getRequestURI() + ": " + e);
            sendJson(ex, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    /** The base URL the device used to reach this server, e.g. http://update-secondary.example. */
    private String baseUrl(HttpExchange ex) {
        if (publicUrl != null) {
            return publicUrl;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + getPort();
        }
        return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
    }

    private void queryUpdate(HttpExchange ex) throws IOException {
        JSONObject body;
        boolean sealed;
        try {
            body = new JSONObject(readBody(ex));
            sealed = body.has("params");
            if (sealed) {
                body = RequestCrypto.open(body, "params");
            }
        } catch (JSONException | GeneralSecurityException e) {
            System.out.println("[server] Query_Update unreadable body: " + e.getMessage());
            sendJson(ex, 400, new JSONObject().put("error", "bad request body"));
            return;
        }
        String device = body.optString("otaVersion", body.optString("ota_version", ""));
        if (device.isEmpty()) {
            System.out.println("[server] Query_Update without an OTA version: " + body);
            sendJson(ex, 400, new JSONObject().put("error", "no OTA version"));
            return;
        }
        PackageStore.Package p = packages.findUpdate(device);
        JSONObject answer = p == null ? new JSONObject().put("result", "0") : updateAnswer(p, baseUrl(ex));
        System.out.println("[server] Query_Update " + (sealed ? "encrypted" : "plain") + " otaVersion=" + device
                + (p == null ? " -> result 0 (nothing newer)" : " -> " + p.version + " (" + p.file.getName() + ")"));
        try {
            sendJson(ex, 200, sealed ? RequestCrypto.seal(answer, "resps") : answer);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields UpdateResponseParser reads (all required there). */
    static JSONObject updateAnswer(PackageStore.Package p, String baseUrl) {
        return new JSONObject()
                .put("result", "1")
                .put("type", Integer.parseInt(p.field("type", "0")))
                .put("wipe", Integer.parseInt(p.field("wipe", "0")))
                .put("new_version", p.version)
                .put("version_name", p.field("version_name", p.version))
                .put("description", p.field("description", ""))
                .put("extract", p.notes)
                .put("patch_size", String.valueOf(p.size))
                .put("recommend", p.field("recommend", "0"))
                .put("share", p.field("share", ""))
                .put("patch_name", p.file.getName())
                .put("down_url", baseUrl + "/download/" + p.file.getName())
                .put("patch_md5", p.md5);
    }

    private void feedback(HttpExchange ex, String name) throws IOException {
        String raw = readBody(ex);
        String shown = raw;
        boolean sealed = false;
        try {
            JSONObject body = new JSONObject(raw);
            if (body.has("params")) {
                sealed = true;
                shown = RequestCrypto.open(body, "params").toString();
            }
        } catch (JSONException | GeneralSecurityException e) {
            shown = raw + " (unreadable: " + e.getMessage() + ")";
        }
        System.out.println("[server] " + name + (sealed ? " encrypted " : " plain ") + shown);
        JSONObject answer = new JSONObject().put("result", "1");
        try {
            sendJson(ex, 200, sealed ? RequestCrypto.seal(answer, "resps") : answer);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Release notes of one version: body {"version": ..} (or new_version/otaVersion). */
    private void queryDescription(HttpExchange ex) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(readBody(ex));
        } catch (JSONException e) {
            sendJson(ex, 400, new JSONObject().put("error", "bad request body"));
            return;
        }
        String version = body.optString("new_version", body.optString("otaVersion", body.optString("version", "")));
        PackageStore.Package p = packages.byVersion(version);
        System.out.println("[server] Query_Description " + version + (p == null ? " -> unknown" : " -> found"));
        sendJson(ex, 200, p == null ? new JSONObject().put("result", "0")
                : new JSONObject().put("result", "1").put("new_version", p.version).put("description", p.notes));
    }

    private void wizardData(HttpExchange ex) throws IOException {
        String body = readBody(ex);
        try {
            sendJson(ex, 200, wizard.answer(body, baseUrl(ex)));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            System.out.println("[server] wizard getByOTAVersion cannot decrypt: " + e.getMessage());
            sendJson(ex, 400, new JSONObject().put("ret", "-1").put("data", ""));
        }
    }

    private static File safeChild(File dir, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return null;
        }
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    /** Whole file (200) or one byte range (206 with Content-Range; 416 when it starts past the end). */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            sendJson(ex, 404, new JSONObject().put("error", "no such file"));
            return;
        }
        long total = f.length();
        long start = 0;
        long end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean ranged = false;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                ranged = true;
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, total - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
            }
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (ranged && (start >= total || start > end)) {
            System.out.println("[server] GET " + f.getName() + " range " + range + " -> 416");
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        long length = end - start + 1;
        System.out.println("[server] GET " + f.getName() + (ranged ? " range start=" + start + " end=" + end : " whole")
                + " of " + total);
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ranged) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        ex.sendResponseHeaders(ranged ? 206 : 200, head ? -1 : (length == 0 ? -1 : length));
        if (head || length == 0) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[65536];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            System.out.println("[server] GET " + f.getName() + " ended early: " + e.getMessage());
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
