/*
 * Update server stand-in (stubs/server): the update wizard ("new features") exchange of the app's
 * updatewizard/HttpRequestHelper, with its own RSA key pair (1024 bit, made at start).
 *
 * getRSAPublicKey  -> {"ret":"1","data":Base64(X.509 public key)}
 * getByOTAVersion  form fields content, encryptedAESKey, encryptedAESIv:
 *                  key/iv = RSA/ECB/PKCS1Padding (128-byte blocks) of their Base64 text;
 *                  content = Base64(AES/CBC/PKCS5Padding of {"otaVersion":..,"os":"H2"|"O2"})
 *               -> {"ret":"1","data":Base64(AES of the DataEntity JSON)} with the same key/iv,
 *                  or {"ret":"0","data":""} when the folder holds nothing for that version.
 *
 * Wizard data: <folder>/wizard/<otaVersion>/pages.json (a JSON array of otaUpdateGuidePages
 * entries; a jumpInfo given as an object is sent as its JSON text, the app keeps it as a string)
 * and <folder>/wizard/<otaVersion>/resources.zip (the images the pages name). The server fills
 * otaUpdateGuideMeta: otaVersion, sourcePath (its own URL of resources.zip) and sourceMd5.
 */
package com.ixlalor.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WizardService {
    private final File dir;
    private final KeyPair keyPair;

    public WizardService(File dir) throws GeneralSecurityException {
        this.dir = dir;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        this.keyPair = gen.generateKeyPair();
    }

    public JSONObject publicKeyAnswer() {
        return new JSONObject().put("ret", "1")
                .put("data", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
    }

    /** Files of one version's wizard folder, or null. */
    public File resource(String version, String name) {
        File f = new File(new File(dir, version), name);
        return f.isFile() && f.getParentFile().getParentFile().equals(dir) ? f : null;
    }

    /**
     * Answers a getByOTAVersion form body. baseUrl is this server as the device sees it.
     * Throws GeneralSecurityException when the key, iv or content cannot be decrypted.
     */
    public JSONObject answer(String formBody, String baseUrl) throws GeneralSecurityException, IOException {
        Map<String, String> form = parseForm(formBody);
        String keyText = rsaDecrypt(form.get("encryptedAESKey"));
        String ivText = rsaDecrypt(form.get("encryptedAESIv"));
        byte[] key = Base64.getMimeDecoder().decode(keyText);
        byte[] iv = Base64.getMimeDecoder().decode(ivText);
        if (key.length != 16 || iv.length != 16) {
            throw new GeneralSecurityException("AES key and iv must be 16 bytes");
        }
        String content = new String(aes(Cipher.DECRYPT_MODE, key, iv,
                Base64.getMimeDecoder().decode(required(form, "content"))), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(content);
        String version = request.optString("otaVersion");
        String os = request.optString("os");
        JSONObject entity = dataEntity(version, baseUrl);
        System.out.println("[server] wizard getByOTAVersion otaVersion=" + version + " os=" + os
                + (entity == null ? " -> no data" : " -> data"));
        if (entity == null) {
            return new JSONObject().put("ret", "0").put("data", "");
        }
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, key, iv, entity.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("ret", "1").put("data", Base64.getEncoder().encodeToString(cipher));
    }

    JSONObject dataEntity(String version, String baseUrl) throws IOException {
        if (version.isEmpty() || version.contains("/") || version.contains("..")) {
            return null;
        }
        File pagesFile = resource(version, "pages.json");
        File zip = resource(version, "resources.zip");
        if (pagesFile == null || zip == null) {
            return null;
        }
        JSONArray pages = new JSONArray(Files.readString(pagesFile.toPath(), StandardCharsets.UTF_8));
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            Object jump = page.opt("jumpInfo");
            if (jump instanceof JSONObject) {
                page.put("jumpInfo", jump.toString());
            }
        }
        JSONObject meta = new JSONObject()
                .put("otaVersion", version)
                .put("sourcePath", baseUrl + "/wizard/" + version + "/resources.zip")
                .put("sourceMd5", PackageStore.md5(zip));
        return new JSONObject().put("otaUpdateGuideMeta", meta).put("otaUpdateGuidePages", pages);
    }

    private String rsaDecrypt(String base64) throws GeneralSecurityException {
        if (base64 == null) {
            throw new GeneralSecurityException("missing RSA field");
        }
        byte[] raw = Base64.getMimeDecoder().decode(base64);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < raw.length; off += 128) {
            out.writeBytes(c.doFinal(raw, off, Math.min(128, raw.length - off)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static String required(Map<String, String> form, String name) throws GeneralSecurityException {
        String v = form.get(name);
        if (v == null) {
            throw new GeneralSecurityException("missing " + name);
        }
        return v;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
