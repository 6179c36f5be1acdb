/*
 * Checks the app's encrypted config envelope end to end. requestHeaders asks ApiClient for the
 * headers of a config request, which carry a public key, an algorithm name and a nonce. seal uses
 * them to build an envelope: AES-256-GCM over the plaintext, authenticated data that binds the
 * nonce and a validity window, and the content key wrapped with RSA-OAEP. unwrapResponse must then
 * open an envelope exactly once for its own nonce, and refuse a foreign nonce, an expired window
 * or a bare plaintext object by throwing SecurityException.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config envelope as ApiClient requests it and a server seals it. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigEnvelopeCryptoTest {
    /**
     * Connection object used as the plaintext; the first test compares the opened result with this
     * text's normalised JSON form, so key order in the literal does not matter.
     */
    private static final String CONNECTION =
            "{\"uriProfile\":\"vless://u@203.0.113.9:443\",\"lines\":[{\"id\":\"jp-1\",\"connectUri\":\"vless://u@203.0.113.9:443\"}]}";

    /** Seals the plaintext for the key and nonce the request headers carry, as the server does. */
    static JSONObject seal(Map<String, String> headers, String nonce, long issuedAt, long expiresAt,
                           String plaintext) throws Exception {
        // The algorithm header picks the OAEP digest at the sha256 check below; any value other
        // than the exact SHA-256 name falls through to SHA-1.
        String algorithm = headers.get("X-ZebraLink-Config-Crypto");
        byte[] publicKeyBytes = Base64.getDecoder().decode(headers.get("X-ZebraLink-Config-Public-Key"));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        // keyId is the unpadded URL-safe Base64 of the SHA-256 of the encoded public key, so it is
        // always 43 characters (32 bytes is 256 bits, and 256 / 6 rounds up to 43).
        String keyId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(publicKeyBytes));
        // These fields are written twice into the envelope: as plain members, through the copy at
        // the encryption object, and as the exact bytes the GCM tag covers.
        JSONObject aad = new JSONObject().put("version", 1).put("algorithm", algorithm).put("keyId", keyId)
                .put("requestNonce", nonce).put("issuedAt", issuedAt).put("expiresAt", expiresAt)
                .put("platform", "android");
        // Serialised once, so the bytes given to updateAAD are the same bytes Base64-encoded into
        // "aad"; serialising again could order the keys differently and break the tag.
        byte[] aadBytes = aad.toString().getBytes(StandardCharsets.UTF_8);
        // A 32-byte key selects AES-256, and 12 bytes is the standard GCM nonce length.
        byte[] contentKey = new byte[32];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(contentKey);
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag makes doFinal append 16 bytes to the ciphertext, which the envelope below
        // splits off.
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
        gcm.updateAAD(aadBytes);
        // For an N-byte plaintext, sealed holds N + 16 bytes: bytes 0..N-1 become "ciphertext" and
        // the last 16 become "tag".
        byte[] sealed = gcm.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        boolean sha256 = "rsa-oaep-256+a256gcm/v1".equals(algorithm);
        // The explicit OAEPParameterSpec pins MGF1 to the same hash as the OAEP digest; with only
        // the transformation name, some providers keep MGF1 on SHA-1 even for the SHA-256 variant.
        Cipher rsa = Cipher.getInstance(sha256 ? "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, sha256
                ? new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
                : new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Base64.Encoder b64 = Base64.getEncoder();
        // The encryption object starts as a parsed copy of the AAD fields, then gains the wrapped
        // key, IV, split ciphertext and tag, and the raw AAD bytes.
        JSONObject encryption = new JSONObject(aad.toString())
                .put("wrappedKey", b64.encodeToString(rsa.doFinal(contentKey)))
                .put("iv", b64.encodeToString(iv))
                .put("ciphertext", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)))
                .put("aad", b64.encodeToString(aadBytes));
        return new JSONObject().put("mode", "encrypted-app-v1").put("encryption", encryption);
    }

    private static Map<String, String> requestHeaders() throws Exception {
        // Each call builds a new ApiClient and new headers; the second test depends on separate
        // calls giving separate nonces and keys.
        return new ApiClient(RuntimeEnvironment.getApplication()).encryptedConfigHeaders();
    }

    /**
     * Passes only on SecurityException. The AssertionError from fail is not caught, and any other
     * exception escapes and fails the test.
     */
    private static void assertRefused(JSONObject payload, String nonce) throws Exception {
        try {
            AppConfigEnvelopeCrypto.unwrapResponse(payload, nonce);
            fail("accepted " + payload);
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void envelopeSealedForTheRequestKeyOpensOnceInPlace() throws Exception {
        Map<String, String> headers = requestHeaders();
        String nonce = headers.get("X-ZebraLink-Config-Nonce");
        long now = System.currentTimeMillis();
        // The validity window runs from now to two minutes later (120_000 ms).
        JSONObject envelope = seal(headers, nonce, now, now + 120_000L, CONNECTION);
        JSONObject response = new JSONObject().put("app", new JSONObject().put("connection", envelope));

        // The response is copied through its text before unwrapping, so the same untouched JSON
        // can be offered again for the replay check.
        JSONObject opened = AppConfigEnvelopeCrypto.unwrapResponse(new JSONObject(response.toString()), nonce);
        // The envelope under app.connection is replaced in place by the decrypted connection
        // object.
        assertEquals(new JSONObject(CONNECTION).toString(), opened.getJSONObject("app").getJSONObject("connection").toString());
        // The nonce's key is spent: the same envelope does not open a second time.
        assertRefused(new JSONObject(response.toString()), nonce);
    }

    @Test
    public void envelopeForAnotherNonceExpiredOrPlaintextIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        Map<String, String> first = requestHeaders();
        Map<String, String> second = requestHeaders();
        String firstNonce = first.get("X-ZebraLink-Config-Nonce");
        String secondNonce = second.get("X-ZebraLink-Config-Nonce");
        // Sealed for the first request's key and nonce but opened with the second request's nonce.
        assertRefused(seal(first, firstNonce, now, now + 120_000L, CONNECTION), secondNonce);

        Map<String, String> third = requestHeaders();
        String thirdNonce = third.get("X-ZebraLink-Config-Nonce");
        // The window lies wholly in the past: issued five minutes ago (300_000 ms) and expired
        // three minutes ago (180_000 ms).
        assertRefused(seal(third, thirdNonce, now - 300_000L, now - 180_000L, CONNECTION), thirdNonce);

        Map<String, String> fourth = requestHeaders();
        // A plain connection object with no "mode" or "encryption" wrapper must also be refused.
        assertRefused(new JSONObject().put("connection", new JSONObject(CONNECTION)),
                fourth.get("X-ZebraLink-Config-Nonce"));
    }
}
