/*
 * Turns a signed, encrypted bootstrap document into an issue time and a list of API base URLs. Any
 * failed check throws, so a config is returned only after every check passes. parseSignedBootstrap
 * first validates the JSON envelope. It then verifies an Ed25519 signature through Ed25519Curve
 * over a context string, issuedAt and the exact base64 texts. Only after that does it decrypt the
 * AES-GCM payload and normalize each URL through SessionTokenStore. The caller passes the last
 * accepted issuedAt, and a document is accepted only if its own value is strictly newer.
 */
package com.torbeno.cloud;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BootstrapConfig {
    public static final String[] BOOTSTRAP_URLS = {
            "https://mirror-one.example/bootstrap-endpoints.json",
            "https://mirror-two.example/bootstrap-endpoints.json"
    };
    private static final String ENCRYPTION_KEY = "BOOTSTRAP_AES_KEY_PLACEHOLDER";
    private static final String SIGNING_PUBLIC_KEY = "879b1e1b6d7722f0365b2ed7c0b17ff1d43863f22d1f41e1043138eefad512da";
    private static final String SIGNING_CONTEXT = "zl-bootstrap-v1";
    /**
     * 32 * 1024 = 32768 bytes. The length check runs before any JSON parsing, so an oversized body
     * is rejected without being decoded.
     */
    static final int MAX_BOOTSTRAP_BYTES = 32 * 1024;
    /**
     * Applied to the decrypted array before deduplication, so 33 entries are rejected even if they
     * would collapse to fewer unique URLs.
     */
    private static final int MAX_API_BASE_COUNT = 32;

    public final long issuedAt;
    public final JSONArray apiBaseUrls;

    /**
     * Stores the values as given; validation and normalization happen in parseSignedBootstrap, not
     * here.
     */
    public BootstrapConfig(long issuedAt, JSONArray apiBaseUrls) {
        this.issuedAt = issuedAt;
        this.apiBaseUrls = apiBaseUrls;
    }

    public static BootstrapConfig parseSignedBootstrap(byte[] raw, long previousIssuedAt)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, JSONException {
        if (raw.length > MAX_BOOTSTRAP_BYTES) {
            throw new IllegalArgumentException();
        }
        JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        Object issuedAtValue = root.get("issuedAt");
        // Fractional JSON numbers come back as Double, so 1.5 is rejected here instead of being
        // truncated to 1 by longValue. A quoted "42" is a String and fails the Number test.
        if (!(issuedAtValue instanceof Number)
                || issuedAtValue instanceof Double
                || issuedAtValue instanceof Float) {
            throw new IllegalArgumentException();
        }
        long issuedAt = ((Number) issuedAtValue).longValue();
        Object versionValue = root.get("v");
        if (!(versionValue instanceof Number)
                || versionValue instanceof Double
                || versionValue instanceof Float) {
            throw new IllegalArgumentException();
        }
        // Only version 1 passes, and issuedAt must be positive and strictly newer than the
        // previous value. With previousIssuedAt 1000, 1000 is rejected and 1001 accepted; a
        // negative previous value counts as 0, so 0 itself is still rejected.
        long version = ((Number) versionValue).longValue();
        // Upper bound is 2^53 - 1.
        if (version != 1L || issuedAt <= Math.max(0L, previousIssuedAt)
                || issuedAt > 9007199254740991L) {
            throw new IllegalArgumentException();
        }
        String nonceText = root.getString("nonce");
        String ciphertextText = root.getString("ciphertext");
        String signatureText = root.getString("sig");
        // Exactly 128 lowercase hex digits, which hexToBytes turns into the 64-byte signature R
        // followed by S; uppercase hex is rejected.
        if (!signatureText.matches("[a-f0-9]{128}")) {
            throw new IllegalArgumentException();
        }
        byte[] nonce = decodeStrictBase64(nonceText);
        byte[] ciphertext = decodeStrictBase64(ciphertextText);
        // The nonce must be the 12-byte GCM IV, and the ciphertext must hold the 16-byte tag plus
        // at least one byte of payload.
        if (nonce.length != 12 || ciphertext.length < 16 + 1) {
            throw new IllegalArgumentException();
        }
        // The signature covers the base64 texts, not the decoded bytes; decodeStrictBase64 accepts
        // one text per byte string, so the two cannot disagree. With issuedAt 42 the message reads
        // zl-bootstrap-v1:42:<nonce text>:<ciphertext text>.
        String signedMessage = SIGNING_CONTEXT + ":" + issuedAt + ":" + nonceText
                + ":" + ciphertextText;
        // Every part is ASCII at this point: the context, decimal digits and the base64 alphabet.
        byte[] signedBytes = signedMessage.getBytes(StandardCharsets.US_ASCII);
        byte[] signatureBytes = hexToBytes(signatureText);
        byte[] publicKeyBytes = hexToBytes(SIGNING_PUBLIC_KEY);
        boolean signatureValid;
        // Ed25519 verification: [S]B must equal R + [k]A.
        try {
            // A length mismatch sets the flag instead of throwing, so every failure in this block
            // ends at the same IllegalArgumentException below.
            if (signatureBytes.length != 64 || publicKeyBytes.length != 32) {
                signatureValid = false;
            } else {
                // S is the upper 32 bytes read little-endian. Requiring S below the group order
                // stops a second valid signature being made by adding the order to S.
                BigInteger signatureScalar = Ed25519Curve.littleEndianToBigInteger(
                        Arrays.copyOfRange(signatureBytes, 32, 64));
                if (signatureScalar.compareTo(Ed25519Curve.GROUP_ORDER) >= 0) {
                    signatureValid = false;
                } else {
                    // R is the lower 32 bytes. decodePoint throws on encodings that are not curve
                    // points, and the catch below turns that into an invalid result.
                    byte[] rEncoding = Arrays.copyOf(signatureBytes, 32);
                    BigInteger[] publicPoint = Ed25519Curve.decodePoint(publicKeyBytes);
                    BigInteger[] rPoint = Ed25519Curve.decodePoint(rEncoding);
                    BigInteger[] identity = Ed25519Curve.IDENTITY_POINT;
                    // Rejects the identity as A or R, and any point whose order does not divide
                    // GROUP_ORDER, since only points in the prime-order subgroup give the identity
                    // when multiplied by it.
                    if (Arrays.equals(publicPoint, identity) || Arrays.equals(rPoint, identity)
                            || !Arrays.equals(Ed25519Curve.scalarMult(publicPoint,
                                    Ed25519Curve.GROUP_ORDER), identity)
                            || !Arrays.equals(Ed25519Curve.scalarMult(rPoint,
                                    Ed25519Curve.GROUP_ORDER), identity)) {
                        signatureValid = false;
                    } else {
                        // The challenge k is SHA-512 over R, then A, then the message, read
                        // little-endian and reduced mod GROUP_ORDER. Reordering the update calls
                        // changes k, and no signature would verify.
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        digest.update(rEncoding);
                        digest.update(publicKeyBytes);
                        BigInteger challenge = Ed25519Curve.littleEndianToBigInteger(
                                digest.digest(signedBytes))
                                .mod(Ed25519Curve.GROUP_ORDER);
                        // Builds a fixed 32-byte encoding and decodes it into the point used as B
                        // in the check.
                        byte[] basePointEncoding = new byte[32];
                        Arrays.fill(basePointEncoding, (byte) 0x66);
                        basePointEncoding[0] = 0x58;
                        BigInteger[] basePoint = Ed25519Curve.decodePoint(basePointEncoding);
                        BigInteger[] left = Ed25519Curve.scalarMult(basePoint, signatureScalar);
                        BigInteger[] right = Ed25519Curve.pointAdd(rPoint,
                                Ed25519Curve.scalarMult(publicPoint, challenge));
                        // Coordinates from decodePoint and pointAdd are reduced into [0,
                        // FIELD_PRIME), so equal points compare equal element by element.
                        signatureValid = Arrays.equals(left, right);
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception during verification, such as a bad point encoding or a failed
            // modInverse in pointAdd, counts as an invalid signature.
            signatureValid = false;
        }
        if (!signatureValid) {
            throw new IllegalArgumentException();
        }

        // Decryption runs only after the signature passes. The AES key is the 32-byte SHA-256
        // digest of the UTF-8 key string, so AES-256 is used.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(
                ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag matches the 16 bytes required above. doFinal throws AEADBadTagException,
        // a BadPaddingException, if the tag does not authenticate the ciphertext under this key
        // and nonce.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(128, nonce));
        byte[] plaintext = cipher.doFinal(ciphertext);
        JSONObject payload = new JSONObject(
                new String(plaintext, StandardCharsets.UTF_8));
        JSONArray source = payload.getJSONArray("apiBaseUrls");
        if (source.length() == 0 || source.length() > MAX_API_BASE_COUNT) {
            throw new IllegalArgumentException();
        }
        JSONArray normalized = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            // A non-string entry, or one that normalizeBaseUrl maps to null, rejects the whole
            // document instead of being skipped.
            Object rawUrl = source.get(index);
            String url = rawUrl instanceof String
                    ? SessionTokenStore.normalizeBaseUrl((String) rawUrl)
                    : null;
            if (url == null) {
                throw new IllegalArgumentException();
            }
            // Entries that normalize to an already seen URL are dropped, so one copy stays at the
            // position of its first occurrence.
            if (seen.add(url)) {
                normalized.put(url);
            }
        }
        return new BootstrapConfig(issuedAt, normalized);
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd trailing digit is
     * ignored and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            int offset = index * 2;
            result[index] = (byte) Integer.parseInt(
                    value.substring(offset, offset + 2), 16);
        }
        return result;
    }

    public static byte[] decodeStrictBase64(String value) {
        // Admits only padded, unwrapped standard base64: whole 4-character groups, with an
        // optional last group ending in == or =.
        if (!value.matches(
                "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
            throw new IllegalArgumentException();
        }
        byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
        // Re-encoding rejects a last group with non-zero unused bits. "QR==" decodes to the same
        // byte as "QQ==" but re-encodes as "QQ==", so each byte string has exactly one accepted
        // text.
        if (!Base64.encodeToString(decoded, Base64.NO_WRAP)
                .equals(value)) {
            throw new IllegalArgumentException();
        }
        return decoded;
    }
}
