/*
 * Encrypts a small JSON body with RequestCipher, then decrypts it again and expects the same JSON
 * back. A second test replaces the last 15 characters of the ciphertext and expects decrypt to
 * throw.
 */
package com.ixlalor.opbackup.utils.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encrypted update-query and feedback bodies, and the server replies read back the same way. */
@RunWith(RobolectricTestRunner.class)
public class RequestCipherTest {

    @Test
    public void bodyDecryptsWithTheKeySourceAppendedToIt() throws Exception {
        JSONObject body = new JSONObject().put("version", "2").put("otaVersion", "X_11_0_1");

        String params = RequestCipher.encrypt(body).getString("params");
        // The "params" text must not carry the body's keys in plain form.
        assertFalse(params.contains("otaVersion"));

        // the server answers in the same layout under "resps"
        JSONObject reply = RequestCipher.decrypt(new JSONObject().put("resps", params));
        // The comparison uses toString, so the keys must come back in the same order as well as
        // with the same values.
        assertEquals(body.toString(), reply.toString());
    }

    @Test
    public void replyWithAnotherKeySourceDoesNotDecrypt() throws Exception {
        String params = RequestCipher.encrypt(new JSONObject().put("a", 1)).getString("params");
        // Keeps all but the last 15 characters and puts zeros in their place; the test names call
        // that tail the key source.
        String otherKey = params.substring(0, params.length() - 15) + "000000000000000";
        // the presenter and the check service treat this as "no update"
        assertThrows(RuntimeException.class,
                () -> RequestCipher.decrypt(new JSONObject().put("resps", otherKey)));
    }
}
