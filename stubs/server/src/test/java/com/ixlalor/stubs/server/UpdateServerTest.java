package com.ixlalor.stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The server as the device reaches it: through its proxy port, by the app's own host names. */
public class UpdateServerTest {
    private static final String DEVICE = "M1_11.C.20_x_201906010000";
    private static final String NEWER = "M1_11.C.21_x_201907010000";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static UpdateServer server;
    private static File folder;
    private static Proxy proxy;

    @BeforeClass
    public static void setUp() throws Exception {
        folder = tmp.newFolder("srv");
        File packages = new File(folder, "packages");
        packages.mkdirs();
        Files.write(new File(packages, "update.zip").toPath(), PackageTool.make(NEWER, null, 5000, true));
        Files.writeString(new File(packages, "update.notes").toPath(), "version_name=Build 21\n---\n# Build 21\n• fixes\n");
        server = new UpdateServer(folder, null);
        server.start(0);
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void encryptedQueryAnswersNewerPackageSealedAndPlainQueryOfNewestAnswersNothing() throws Exception {
        JSONObject body = RequestCrypto.seal(new JSONObject().put("version", "2").put("otaVersion", DEVICE), "params");
        JSONObject answer = RequestCrypto.open(new JSONObject(
                call("https://update-secondary.example/post/Query_Update", body.toString(), "application/json")), "resps");
        assertEquals(NEWER, answer.getString("new_version"));
        assertEquals("Build 21", answer.getString("version_name"));
        assertEquals("# Build 21\n• fixes\n", answer.getString("extract"));
        File zip = new File(folder, "packages/update.zip");
        assertEquals(String.valueOf(zip.length()), answer.getString("patch_size"));
        assertEquals(PackageStore.md5(zip), answer.getString("patch_md5"));
        assertEquals("https://update-secondary.example/download/update.zip", answer.getString("down_url"));

        JSONObject plain = new JSONObject(call("http://update-secondary.example/post/Query_Update",
                new JSONObject().put("version", "1").put("ota_version", NEWER).toString(), "application/json"));
        assertEquals("0", plain.getString("result"));
    }

    @Test
    public void rangedGetOverHttpsAnswersThePartAsked() throws Exception {
        byte[] file = Files.readAllBytes(new File(folder, "packages/update.zip").toPath());
        HttpURLConnection c = open("https://update-primary.example/download/update.zip");
        c.setRequestProperty("RANGE", "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1999/" + file.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, 2000), c.getInputStream().readAllBytes());

        c = open("http://update-primary.example/download/update.zip");
        c.setRequestProperty("Range", "bytes=" + file.length + "-");
        assertEquals(416, c.getResponseCode());
    }

    @Test
    public void wizardExchangeAnswersDataEntityEncryptedWithTheRequestKey() throws Exception {
        File dir = new File(folder, "wizard/" + NEWER);
        dir.mkdirs();
        Files.writeString(new File(dir, "pages.json").toPath(),
                "[{\"templateId\":1,\"titleEn\":\"New\",\"sourceNameEn\":\"a.png\",\"jumpInfo\":{\"system\":\"IN\"}}]");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(dir, "resources.zip").toPath()))) {
            z.putNextEntry(new ZipEntry("a.png"));
            z.write(new byte[]{1, 2, 3});
        }

        JSONObject keyAnswer = new JSONObject(call("http://test-global.example/rom/ota/getRSAPublicKey", null, null));
        assertEquals("1", keyAnswer.getString("ret"));
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(keyAnswer.getString("data"))));
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);

        JSONObject answer = new JSONObject(wizardQuery(pub, key, iv, NEWER));
        assertEquals("1", answer.getString("ret"));
        JSONObject entity = new JSONObject(new String(WizardService.aes(Cipher.DECRYPT_MODE, key, iv,
                Base64.getDecoder().decode(answer.getString("data"))), StandardCharsets.UTF_8));
        JSONObject meta = entity.getJSONObject("otaUpdateGuideMeta");
        assertEquals(NEWER, meta.getString("otaVersion"));
        assertEquals("http://test-global.example/wizard/" + NEWER + "/resources.zip", meta.getString("sourcePath"));
        assertEquals(PackageStore.md5(new File(dir, "resources.zip")), meta.getString("sourceMd5"));
        JSONArray pages = entity.getJSONArray("otaUpdateGuidePages");
        assertEquals("{\"system\":\"IN\"}", pages.getJSONObject(0).getString("jumpInfo"));

        assertEquals("0", new JSONObject(wizardQuery(pub, key, iv, DEVICE)).getString("ret"));
    }

    /** The request as the app's HttpRequestHelper builds it. */
    private static String wizardQuery(PublicKey pub, byte[] key, byte[] iv, String version) throws Exception {
        String content = Base64.getEncoder().encodeToString(WizardService.aes(Cipher.ENCRYPT_MODE, key, iv,
                new JSONObject().put("otaVersion", version).put("os", "O2").toString().getBytes(StandardCharsets.UTF_8)));
        String form = "content=" + enc(content)
                + "&encryptedAESKey=" + enc(rsa(pub, Base64.getEncoder().encodeToString(key)))
                + "&encryptedAESIv=" + enc(rsa(pub, Base64.getEncoder().encodeToString(iv)));
        return call("http://test-global.example/rom/ota/getByOTAVersion", form,
                "application/x-www-form-urlencoded; charset=UTF-8");
    }

    private static String rsa(PublicKey pub, String text) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, pub);
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String call(String url, String body, String type) throws Exception {
        HttpURLConnection c = open(url);
        c.setRequestMethod("POST");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        if (c instanceof HttpsURLConnection) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(folder, "keys/truststore.p12"))) {
                trust.load(in, ServerKeys.PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ctx.getSocketFactory());
        }
        return c;
    }
}
