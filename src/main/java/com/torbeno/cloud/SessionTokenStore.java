/*
 * Persists the account session token AES-GCM-encrypted under an Android Keystore key, falling back
 * to a process-wide memory copy when encryption fails, and also builds server URLs, endpoint
 * lists, invite codes and a hashed connection-scope record. loadSessionToken first migrates any
 * plaintext token through tryStoreEncrypted, then decrypts the stored entry, and returns
 * memorySessionToken only when that yields nothing. storeSessionToken and clearSession keep the
 * stored entries and the memory copy from disagreeing. encryptToken and loadSessionToken share the
 * one key from getOrCreateSecretKey, so a stored "iv:ciphertext" value is readable only while that
 * Keystore entry exists.
 */
package com.torbeno.cloud;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Keeps the account session token in Android Keystore-backed encrypted storage.
 * Older installs stored it as plain text under "sessionToken"; loadSessionToken
 * migrates that value to the encrypted "sessionTokenV2" key on first read.
 */
public abstract class SessionTokenStore {
    private static final String KEY_ALIAS = "daguo_session_token";
    private static final String PREF_ENCRYPTED = "sessionTokenV2";
    private static final String PREF_PLAINTEXT = "sessionToken";
    private static final String PREF_CONNECTION_SCOPE = "connectionScopeIntentV1";
    /**
     * Set only when the token could not be stored encrypted; the empty string means no such copy,
     * and volatile makes a write on one thread visible to readers on others.
     */
    public static volatile String memorySessionToken = "";

    public static String resolveUrl(String base, String path) {
        if (path == null || path.isEmpty()) return base;
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /** Stores a standard connection-scope intent bound to a SHA-256 digest
     * of the given value. */
    public static void saveConnectionScope(SharedPreferences prefs,
            String binding) {
        // A null prefs or a null or empty binding stores nothing.
        if (prefs == null || binding == null || binding.isEmpty()
                || !isConnectionScopeAllowed("standard", "")) return;
        // Any failure, including the IllegalStateException from connectionScopeBinding, is
        // swallowed, so the earlier stored scope stays as it was.
        try {
            JSONObject scope = new JSONObject()
                    .put("v", 1)
                    .put("binding", connectionScopeBinding(binding))
                    .put("mode", "standard")
                    .put("grant", "");
            prefs.edit().putString(PREF_CONNECTION_SCOPE,
                    scope.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hashes the fixed prefix plus binding as UTF-8 with SHA-256 and returns 64 lower-case hex
     * characters, two per digest byte, so the result differs from a plain SHA-256 of binding.
     */
    public static String connectionScopeBinding(String binding) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("zl-connection-scope-v1|" + binding)
                            .getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException("scope binding unavailable", error);
        }
    }

    /** True for the standard mode without a grant, or for the dedicated mode
     * with a well-formed grant. */
    public static boolean isConnectionScopeAllowed(String mode, String grant) {
        if ("standard".equals(mode)) {
            return grant.isEmpty();
        }
        // A dedicated grant must be 1 to 80 letters, digits, underscores or hyphens; any other
        // mode is rejected.
        return "dedicated".equals(mode) && grant.matches("[A-Za-z0-9_-]{1,80}");
    }

    public static void clearConnectionScope(SharedPreferences prefs) {
        if (prefs != null) prefs.edit().remove(PREF_CONNECTION_SCOPE).apply();
    }

    /** Returns the https base URL without trailing slashes, or null when it
     * has user info, a query, a fragment, a path or an invalid port. */
    public static String normalizeBaseUrl(String baseUrl) {
        try {
            String raw = baseUrl == null ? "" : baseUrl.trim();
            if (raw.length() > 2048) return null;
            URI uri = new URI(raw);
            // getPort() is -1 when no port is written, so that case passes, while an explicit 0 is
            // rejected; a root path "/" is accepted as well as an empty one.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !(uri.getRawPath().isEmpty()
                    || "/".equals(uri.getRawPath()))
                    || uri.getPort() > 65535 || uri.getPort() == 0) {
                return null;
            }
            return raw.replaceAll("/+$", "");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * After this, loadSessionToken finds no entry and no memory copy and returns the empty string.
     */
    public static void clearSession(SharedPreferences prefs) {
        memorySessionToken = "";
        prefs.edit().remove(PREF_ENCRYPTED).remove(PREF_PLAINTEXT).apply();
    }

    /** Accepts only the public signup-code alphabet. */
    public static String validateInviteCode(String raw) {
        // Trimming first means surrounding spaces are accepted; null becomes empty and so fails
        // the 1-to-80 character check.
        String normalized = raw == null ? "" : raw.trim();
        if (!normalized.matches("[a-zA-Z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("邀请码无效");
        }
        return normalized;
    }

    public static final String[] ENDPOINTS = {
            "https://api.first.example",
            "https://gw.second.example",
            "https://api.third.example",
            "https://fourth.example",
            "https://fifth.example",
    };

    /** An absolute URL is used as is; otherwise the path is resolved against
     * every endpoint. */
    public static String[] endpointCandidates(String override) {
        // With a null override each path resolves to the bare endpoint, so the five bases are
        // returned in order.
        if (override != null && (override.startsWith("http://") || override.startsWith("https://"))) {
            return new String[]{override};
        }
        String[] candidates = new String[ENDPOINTS.length];
        for (int i = 0; i < ENDPOINTS.length; i++) {
            candidates[i] = resolveUrl(ENDPOINTS[i], override);
        }
        return candidates;
    }

    /**
     * Produces "Base64(IV):Base64(ciphertext with GCM tag)". The cipher generates the IV because
     * the key requires randomized encryption, and Base64 has no colon, so loadSessionToken can
     * split on the first one. Every failure becomes an IllegalStateException.
     */
    public static String encryptToken(String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String encrypted = Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return iv + ":" + encrypted;
        } catch (Exception e) {
            throw new IllegalStateException("无法安全保存登录状态", e);
        }
    }

    /**
     * Reuses the secret key under KEY_ALIAS when the Keystore holds one; otherwise it generates an
     * AES key limited to GCM without padding. A newly generated key cannot decrypt tokens stored
     * under an earlier one.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return keyGen.generateKey();
    }

    public static String loadSessionToken(SharedPreferences prefs) {
        String legacy = prefs.getString(PREF_PLAINTEXT, "");
        // A successful tryStoreEncrypted has already written the encrypted entry and removed the
        // plaintext one. apply() updates the in-memory preferences at once, so the read below sees
        // the migrated value.
        if (legacy != null && !legacy.isEmpty() && !tryStoreEncrypted(prefs, legacy)) {
            // Encryption is unavailable: keep the token in memory only and
            // drop the plaintext copy.
            memorySessionToken = legacy;
            prefs.edit().remove(PREF_PLAINTEXT).apply();
        }
        String encrypted = prefs.getString(PREF_ENCRYPTED, "");
        if (encrypted != null && !encrypted.isEmpty()) {
            try {
                String[] parts = encrypted.split(":", 2);
                if (parts.length == 2) {
                    byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
                    byte[] data = Base64.decode(parts[1], Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // A wrong key, altered data or a bad IV makes doFinal throw, and the method
                    // then returns the memory copy.
                    cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                            new GCMParameterSpec(128, iv));
                    String decrypted = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
                    if (!decrypted.isEmpty()) return decrypted;
                }
            } catch (Exception ignored) {
                // An unreadable secure entry falls back to the in-memory token.
            }
        }
        return memorySessionToken;
    }

    /**
     * A successful write clears the memory copy, so a later decryption failure yields empty rather
     * than an older token. On failure both stored entries are removed, so an older encrypted token
     * cannot win over the newer memory copy in loadSessionToken. A null or empty token clears
     * everything.
     */
    public static void storeSessionToken(SharedPreferences prefs, String token) {
        if (token != null && !token.isEmpty()) {
            if (tryStoreEncrypted(prefs, token)) {
                memorySessionToken = "";
            } else {
                Log.w("TokenStore",
                        "Secure token storage unavailable; keeping the session in memory only");
                memorySessionToken = token;
                prefs.edit().remove(PREF_ENCRYPTED).remove(PREF_PLAINTEXT).apply();
            }
        } else {
            clearSession(prefs);
        }
    }

    /**
     * Writes the encrypted entry and removes the plaintext one in one edit. If encryption throws,
     * it returns false without touching preferences.
     */
    public static boolean tryStoreEncrypted(SharedPreferences prefs, String token) {
        try {
            String encrypted = encryptToken(token);
            prefs.edit().putString(PREF_ENCRYPTED, encrypted).remove(PREF_PLAINTEXT).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
