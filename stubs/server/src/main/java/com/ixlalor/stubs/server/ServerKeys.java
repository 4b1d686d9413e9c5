/*
 * Update server stand-in (stubs/server): the key files under <folder>/keys, made with the JDK's
 * keytool on first use and kept:
 *   server.p12      TLS key and self-signed certificate of the HTTPS side (names in SERVER_NAMES)
 *   truststore.p12  that certificate alone: the device JVM trusts the server through
 *                   -Djavax.net.ssl.trustStore=<it> -Djavax.net.ssl.trustStorePassword=changeit
 *   ota-signing.p12 RSA 2048 key and certificate that sign update packages (PackageTool)
 *   otacerts.zip    that certificate as ota.x509.pem, the form RecoverySystem.verifyPackage reads
 * Store password for all: changeit.
 */
package com.ixlalor.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerKeys {
    public static final String PASSWORD = "changeit";
    /** Host names the app's URLs use (ServerUrls, HttpRequestHelper), plus this machine. */
    static final String[] SERVER_NAMES = {
            "update-primary.example", "update-secondary.example", "ota-global.example",
            "ota-cn.example", "test-global.example", "test-cn.example", "localhost"};

    private final File dir;

    public ServerKeys(File dir) {
        this.dir = dir;
    }

    public File file(String name) {
        return new File(dir, name);
    }

    /** Makes the TLS key store and the trust store when missing. */
    public void ensureServerKeys() throws IOException {
        if (file("server.p12").isFile() && file("truststore.p12").isFile()) {
            return;
        }
        Files.createDirectories(dir.toPath());
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String n : SERVER_NAMES) {
            san.append(",dns:").append(n);
        }
        file("server.p12").delete();
        file("truststore.p12").delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=update server stand-in", "-ext", san.toString(),
                "-keystore", file("server.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", file("server.p12").getPath(),
                "-storepass", PASSWORD, "-file", file("server.crt").getPath());
        keytool("-importcert", "-noprompt", "-alias", "update-server", "-file", file("server.crt").getPath(),
                "-keystore", file("truststore.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    /** Makes the package signing key and otacerts.zip when missing. */
    public void ensureSigningKey() throws IOException {
        if (file("ota-signing.p12").isFile() && file("otacerts.zip").isFile()) {
            return;
        }
        Files.createDirectories(dir.toPath());
        file("ota-signing.p12").delete();
        keytool("-genkeypair", "-alias", "ota", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                "-validity", "3650", "-dname", "CN=update package test key",
                "-keystore", file("ota-signing.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "ota", "-keystore", file("ota-signing.p12").getPath(),
                "-storepass", PASSWORD, "-file", file("ota.x509.pem").getPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("otacerts.zip")))) {
            zip.putNextEntry(new ZipEntry("ota.x509.pem"));
            zip.write(Files.readAllBytes(file("ota.x509.pem").toPath()));
            zip.closeEntry();
        }
    }

    public SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore ks = load("server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public PrivateKey signingKey() throws IOException, GeneralSecurityException {
        return (PrivateKey) load("ota-signing.p12").getKey("ota", PASSWORD.toCharArray());
    }

    public X509Certificate signingCert() throws IOException, GeneralSecurityException {
        return (X509Certificate) load("ota-signing.p12").getCertificate("ota");
    }

    private KeyStore load(String name) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
