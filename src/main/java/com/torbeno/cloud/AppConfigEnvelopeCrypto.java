/*
 * Builds and opens encrypted connection-config envelopes. Before a request, addRequestHeaders
 * picks an RSA key pair, preferring the Android keystore and falling back to an in-memory software
 * pair. It files the pair in PENDING_REQUEST_KEYS under a fresh random nonce and sends the
 * capability label, public key and nonce as headers. unwrapResponse later takes the pair back by
 * that nonce, and decryptConnection checks the envelope metadata, unwraps a 32-byte AES key with
 * RSA-OAEP and opens the AES-GCM payload bound to its AAD. Static volatile flags remember which
 * keystore capability worked, so later calls skip attempts that already failed.
 */
package com.torbeno.cloud;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppConfigEnvelopeCrypto {
  static final String ENVELOPE_MODE = "encrypted-app-v1";
  static final String CAPABILITY_SHA256 = "rsa-oaep-256+a256gcm/v1";
  static final String CAPABILITY_SHA1 = "rsa-oaep-1+a256gcm/v1";

  /**
   * Longest allowed span from issuedAt to expiresAt: 3 minutes, which is 180,000 ms.
   */
  private static final long MAX_ENVELOPE_TTL_MS = 3 * 60 * 1000L;
  /**
   * Tolerance applied in both directions when comparing envelope times with the device clock.
   */
  private static final long CLOCK_SKEW_MS = 30 * 1000L;
  private static final String TAG = "ZebraLinkConfigCrypto";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS_SHA256 = "zebralink_app_config_rsa_sha256_v2";
  private static final String KEY_ALIAS_SHA1 = "zebralink_app_config_rsa_sha1_v1";
  /**
   * Cap on outstanding request keys; at the cap the whole map is cleared, not just the oldest
   * entry, so every request still waiting loses its key and its response fails the key-context
   * check.
   */
  static final int MAX_PENDING_REQUEST_KEYS = 64;
  static final SecureRandom RANDOM = new SecureRandom();
  static final Map<String, NamedKeyPair> PENDING_REQUEST_KEYS = new ConcurrentHashMap<>();

  /**
   * Label of the keystore capability that last produced a usable key; requestKey tries it first
   * and resets it to null when it fails.
   */
  static volatile String preferredKeyStoreCapability;
  private static volatile boolean forceSoftwareKeyForTests;
  /**
   * Once set by requestKey, every later request uses software keys; no shown code sets it back to
   * false.
   */
  static volatile boolean androidKeyStoreRsaUnavailable;
  /**
   * Ensures the fallback warning is logged at most once per process.
   */
  private static volatile boolean softwareFallbackLogged;

  private AppConfigEnvelopeCrypto() {}

  static void setForceSoftwareKeyForTests(boolean enabled) {
    forceSoftwareKeyForTests = enabled;
  }

  /**
   * Mutates and returns the caller's map, or a new HashMap when given null. The caller must keep
   * the nonce header value and pass it to unwrapResponse, because that is the only way back to the
   * private key.
   */
  static Map<String, String> addRequestHeaders(Map<String, String> headers) throws Exception {
    Map<String, String> next = headers == null ? new HashMap<>() : headers;
    NamedKeyPair requestKey = requestKey();
    byte[] randomNonce = new byte[16];
    RANDOM.nextBytes(randomNonce);
    // 16 random bytes become a 22-character URL-safe string with no padding.
    String requestNonce = Base64.encodeToString(randomNonce, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    if (PENDING_REQUEST_KEYS.size() >= MAX_PENDING_REQUEST_KEYS) PENDING_REQUEST_KEYS.clear();
    PENDING_REQUEST_KEYS.put(requestNonce, requestKey);
    next.put("X-ZebraLink-Config-Crypto", requestKey.label);
    // The public key goes out in its standard X.509 encoding, Base64 with padding and no line
    // breaks.
    next.put("X-ZebraLink-Config-Public-Key", Base64.encodeToString(requestKey.keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
    next.put("X-ZebraLink-Config-Nonce", requestNonce);
    return next;
  }

  /**
   * The key is removed before any check, so each nonce can be used for only one response; a second
   * call with the same nonce finds no key and decryptConnection rejects it. A top-level envelope
   * replaces the whole result. Otherwise "connection" and "app.connection" are replaced in place
   * inside the payload.
   */
  static JSONObject unwrapResponse(JSONObject payload, String requestNonce) throws JSONException,
    NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    NamedKeyPair pendingRequestKey = requestNonce == null ? null : PENDING_REQUEST_KEYS.remove(requestNonce);
    try {
      if (payload == null) return new JSONObject();
      if (ENVELOPE_MODE.equals(payload.optString("mode", ""))) {
        return decryptConnection(payload, requestNonce, pendingRequestKey);
      }
      JSONObject connection = payload.optJSONObject("connection");
      if (connection != null) payload.put("connection", unwrapConnectionOrRejectPlaintext(connection, requestNonce, pendingRequestKey));
      JSONObject app = payload.optJSONObject("app");
      JSONObject nestedConnection = app == null ? null : app.optJSONObject("connection");
      if (nestedConnection != null) {
        app.put("connection", unwrapConnectionOrRejectPlaintext(nestedConnection, requestNonce, pendingRequestKey));
      }
      return payload;
    } finally {
      if (requestNonce != null) PENDING_REQUEST_KEYS.remove(requestNonce);
    }
  }

  /**
   * Runs the round trip with the key a real request would get, so it may create keystore entries
   * and update the cached capability flags.
   */
  static void runSelfTest() throws Exception {
    runSelfTest(requestKey());
  }

  /**
   * Checks the software path alone: a fresh pair is tried with SHA-256 OAEP, then with SHA-1 on a
   * new pair. The pair is never put in the pending map.
   */
  static void runSoftwareFallbackSelfTest() throws Exception {
    NamedKeyPair requestKey;
    try {
      requestKey = new NamedKeyPair(CAPABILITY_SHA256, generateSoftwareKeyPair());
      validateKeyPair(requestKey.label, requestKey.keyPair);
    } catch (Exception sha256Error) {
      requestKey = new NamedKeyPair(CAPABILITY_SHA1, generateSoftwareKeyPair());
      validateKeyPair(requestKey.label, requestKey.keyPair);
    }
    runSelfTest(requestKey);
  }

  /**
   * Builds an envelope the way decryptConnection expects it. The same associatedData JSON serves
   * as the AAD bytes and as the plain envelope fields, so every consistency check lines up.
   * expiresAt is set 120,000 ms after issuedAt, inside the 180,000 ms limit.
   */
  private static void runSelfTest(NamedKeyPair requestKey) throws Exception {
    String requestCapability = requestKey.label;
    KeyPair keyPair = requestKey.keyPair;
    byte[] randomNonce = new byte[16];
    byte[] contentKey = new byte[32];
    byte[] iv = new byte[12];
    RANDOM.nextBytes(randomNonce);
    RANDOM.nextBytes(contentKey);
    RANDOM.nextBytes(iv);
    String requestNonce = Base64.encodeToString(randomNonce, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    String keyId = sha256Base64Url(keyPair.getPublic().getEncoded());
    long issuedAt = System.currentTimeMillis();
    JSONObject associatedData = new JSONObject();
    associatedData.put("version", 1);
    associatedData.put("algorithm", requestCapability);
    associatedData.put("keyId", keyId);
    associatedData.put("requestNonce", requestNonce);
    associatedData.put("issuedAt", issuedAt);
    associatedData.put("expiresAt", issuedAt + 120_000L);
    associatedData.put("platform", "android");
    byte[] aad = associatedData.toString().getBytes(StandardCharsets.UTF_8);
    JSONObject plaintext = new JSONObject();
    plaintext.put("mode", "self-test");
    plaintext.put("uriProfile", "vless://self-test@example.invalid:443");
    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
    gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
    gcm.updateAAD(aad);
    byte[] sealed = gcm.doFinal(plaintext.toString().getBytes(StandardCharsets.UTF_8));
    // Java's GCM output is ciphertext followed by the 16-byte tag. A 60-byte plaintext, for
    // example, gives 76 sealed bytes, split into 60 + 16.
    byte[] ciphertext = Arrays.copyOf(sealed, sealed.length - 16);
    byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
    OAEPParameterSpec oaep = oaepParameters(requestCapability);
    Cipher rsa = Cipher.getInstance(rsaTransformation(requestCapability));
    rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPublic(), oaep);
    byte[] wrappedKey = rsa.doFinal(contentKey);
    // After wrapping, only the RSA-wrapped copy of the content key remains.
    Arrays.fill(contentKey, (byte) 0);
    // Copied through toString so the envelope carries exactly the fields serialized into the AAD.
    JSONObject encryption = new JSONObject(associatedData.toString());
    encryption.put("wrappedKey", Base64.encodeToString(wrappedKey, Base64.NO_WRAP));
    encryption.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
    encryption.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
    encryption.put("tag", Base64.encodeToString(tag, Base64.NO_WRAP));
    encryption.put("aad", Base64.encodeToString(aad, Base64.NO_WRAP));
    JSONObject response = new JSONObject();
    response.put("mode", ENVELOPE_MODE);
    response.put("encryption", encryption);
    // Called directly with the key, so the pending map is neither read nor changed.
    JSONObject decrypted = decryptConnection(response, requestNonce, requestKey);
    if (!"self-test".equals(decrypted.optString("mode", ""))) {
      throw new SecurityException("节点配置加密自检失败");
    }
  }

  /**
   * An envelope-mode connection is decrypted. Any other connection is passed through unchanged,
   * unless it holds connection URIs.
   */
  private static JSONObject unwrapConnectionOrRejectPlaintext(
    JSONObject connection,
    String requestNonce,
    NamedKeyPair requestKey
  ) throws JSONException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    if (ENVELOPE_MODE.equals(connection.optString("mode", ""))) {
      return decryptConnection(connection, requestNonce, requestKey);
    }
    // Plaintext connection data carrying secrets is rejected.
    if (containsConnectionSecrets(connection)) {
      throw new SecurityException("服务端返回了未加密的节点配置，已拒绝连接");
    }
    return connection;
  }

  /**
   * A connection counts as holding secrets if it has a non-empty uriProfile or connectUri, or any
   * object in "lines" has a non-empty connectUri. Empty strings count as absent, and elements of
   * "lines" that are not objects are skipped.
   */
  private static boolean containsConnectionSecrets(JSONObject connection) {
    if (
      !connection.optString("uriProfile", "").isEmpty() ||
      !connection.optString("connectUri", "").isEmpty()
    ) return true;
    JSONArray lines = connection.optJSONArray("lines");
    if (lines == null) return false;
    for (int index = 0; index < lines.length(); index += 1) {
      JSONObject line = lines.optJSONObject(index);
      if (line != null && !line.optString("connectUri", "").isEmpty()) return true;
    }
    return false;
  }

  /**
   * The checks run in order: envelope shape, nonce, time window, key context, keyId, AAD
   * agreement. Only after all of them pass do the RSA and GCM operations run.
   */
  private static JSONObject decryptConnection(
    JSONObject payload,
    String requestNonce,
    NamedKeyPair requestKey
  ) throws JSONException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    JSONObject envelope = payload.optJSONObject("encryption");
    String capability = envelope == null ? "" : envelope.optString("algorithm", "");
    if (
      envelope == null ||
      envelope.optInt("version", 0) != 1 ||
      (!CAPABILITY_SHA256.equals(capability) && !CAPABILITY_SHA1.equals(capability))
    ) throw new SecurityException("节点配置加密信封格式无效");
    // The nonce from the caller must exactly equal the one echoed in the envelope; a null or empty
    // nonce always fails.
    if (requestNonce == null || requestNonce.isEmpty() || !requestNonce.equals(envelope.optString("requestNonce", ""))) {
      throw new SecurityException("节点配置请求随机数不匹配");
    }
    long now = System.currentTimeMillis();
    long issuedAt = envelope.optLong("issuedAt", 0);
    long expiresAt = envelope.optLong("expiresAt", 0);
    // Example: issuedAt 1,000,000 and expiresAt 1,150,000 is a 150,000 ms span, which is allowed.
    // It is accepted only while now is between 970,000 and 1,180,000.
    if (
      issuedAt <= 0 ||
      expiresAt <= issuedAt ||
      expiresAt - issuedAt > MAX_ENVELOPE_TTL_MS ||
      issuedAt > now + CLOCK_SKEW_MS ||
      expiresAt < now - CLOCK_SKEW_MS
    ) throw new SecurityException("节点配置加密信封已过期或时间无效");
    // The key is null when the nonce was never issued, was already used, or was lost when the map
    // was cleared. The algorithm must also match the label the key was created for.
    if (requestKey == null || !capability.equals(requestKey.label)) {
      throw new SecurityException("节点配置请求密钥上下文已失效");
    }
    KeyPair keyPair = requestKey.keyPair;
    // keyId is the SHA-256 of the encoded public key in unpadded URL-safe Base64, 43 characters,
    // and must match what the sender put in the envelope.
    String keyId = sha256Base64Url(keyPair.getPublic().getEncoded());
    if (!keyId.equals(envelope.optString("keyId", ""))) {
      throw new SecurityException("节点配置并非发给当前设备");
    }
    // The AAD bytes are what GCM authenticates. Requiring the parsed AAD to repeat the outer
    // fields means unauthenticated outer values cannot differ from authenticated ones.
    byte[] aad = decodeBase64(envelope, "aad");
    JSONObject aadJson = new JSONObject(new String(aad, StandardCharsets.UTF_8));
    if (
      aadJson.optInt("version", 0) != 1 ||
      !capability.equals(aadJson.optString("algorithm", "")) ||
      !keyId.equals(aadJson.optString("keyId", "")) ||
      !requestNonce.equals(aadJson.optString("requestNonce", "")) ||
      issuedAt != aadJson.optLong("issuedAt", 0) ||
      expiresAt != aadJson.optLong("expiresAt", 0) ||
      !"android".equals(aadJson.optString("platform", ""))
    ) throw new SecurityException("节点配置附加认证数据不一致");
    Cipher rsa = Cipher.getInstance(rsaTransformation(capability));
    OAEPParameterSpec oaep = oaepParameters(capability);
    // The OAEP digest and MGF1 digest passed here must match those the keystore key was generated
    // with, or init or doFinal fails.
    rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), oaep);
    byte[] contentKey = rsa.doFinal(decodeBase64(envelope, "wrappedKey"));
    // Only AES-256 content keys are accepted.
    if (contentKey.length != 32) throw new SecurityException("节点配置内容密钥长度无效");
    try {
      Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
      gcm.init(
        Cipher.DECRYPT_MODE,
        new SecretKeySpec(contentKey, "AES"),
        new GCMParameterSpec(128, decodeBase64(envelope, "iv"))
      );
      gcm.updateAAD(aad);
      byte[] ciphertext = decodeBase64(envelope, "ciphertext");
      byte[] tag = decodeBase64(envelope, "tag");
      // Puts the tag back after the ciphertext, because GCM decryption reads the tag from the end
      // of its input; a wrong tag makes doFinal throw a BadPaddingException subtype.
      byte[] sealed = new byte[ciphertext.length + tag.length];
      System.arraycopy(ciphertext, 0, sealed, 0, ciphertext.length);
      System.arraycopy(tag, 0, sealed, ciphertext.length, tag.length);
      return new JSONObject(new String(gcm.doFinal(sealed), StandardCharsets.UTF_8));
    } finally {
      // Wipes the content key whether GCM succeeds or throws.
      Arrays.fill(contentKey, (byte) 0);
    }
  }

  /**
   * A missing or empty field raises SecurityException naming the field; malformed Base64 makes
   * Base64.decode throw IllegalArgumentException.
   */
  private static byte[] decodeBase64(JSONObject source, String key) {
    String value = source.optString(key, "");
    if (value.isEmpty()) throw new SecurityException("节点配置缺少 " + key);
    return Base64.decode(value, Base64.DEFAULT);
  }

  private static String sha256Base64Url(byte[] value) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
    return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Tries, in order: the test flag, the unavailable flag, the cached capability, SHA-256 on API 35
   * and later, then SHA-1, then software. The cached label is not retried in the later steps. Each
   * failure is chained with addSuppressed so the final fallback log carries every cause.
   */
  private static NamedKeyPair requestKey() throws Exception {
    if (forceSoftwareKeyForTests) return softwareRequestKey(null);
    if (androidKeyStoreRsaUnavailable) return softwareRequestKey(null);

    String cachedCapability = preferredKeyStoreCapability;
    Exception firstError = null;
    if (cachedCapability != null) {
      try {
        return new NamedKeyPair(cachedCapability, getOrCreateKeyPair(cachedCapability));
      } catch (Exception cachedError) {
        preferredKeyStoreCapability = null;
        firstError = cachedError;
      }
    }
    // SHA-256 keystore keys are tried only from API 35, the level at which the builder can also
    // set the MGF1 digest to SHA-256 to match oaepParameters.
    if (Build.VERSION.SDK_INT >= 35 && !CAPABILITY_SHA256.equals(cachedCapability)) {
      try {
        KeyPair keyPair = getOrCreateKeyPair(CAPABILITY_SHA256);
        preferredKeyStoreCapability = CAPABILITY_SHA256;
        return new NamedKeyPair(CAPABILITY_SHA256, keyPair);
      } catch (Exception sha256Error) {
        if (firstError != null) sha256Error.addSuppressed(firstError);
        firstError = sha256Error;
      }
    }
    if (!CAPABILITY_SHA1.equals(cachedCapability)) {
      try {
        KeyPair keyPair = getOrCreateKeyPair(CAPABILITY_SHA1);
        preferredKeyStoreCapability = CAPABILITY_SHA1;
        return new NamedKeyPair(CAPABILITY_SHA1, keyPair);
      } catch (Exception sha1Error) {
        if (firstError != null) sha1Error.addSuppressed(firstError);
        firstError = sha1Error;
      }
    }

    // Reached only after every keystore attempt failed, so later requests go straight to software
    // keys.
    androidKeyStoreRsaUnavailable = true;
    return softwareRequestKey(firstError);
  }

  /**
   * Generates a fresh 2048-bit pair on every call; it is never stored and lives only in the
   * pending map. Any failure with SHA-256 moves on to a new pair with SHA-1, and a failure there
   * propagates to the caller.
   */
  static NamedKeyPair softwareRequestKey(Exception hardwareError) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    try {
      KeyPair keyPair = generateSoftwareKeyPair();
      validateKeyPair(CAPABILITY_SHA256, keyPair);
      logSoftwareFallback(
        "AndroidKeyStore RSA unavailable; using one-request in-memory config key",
        hardwareError
      );
      return new NamedKeyPair(CAPABILITY_SHA256, keyPair);
    } catch (Exception ignored) {
      KeyPair keyPair = generateSoftwareKeyPair();
      validateKeyPair(CAPABILITY_SHA1, keyPair);
      logSoftwareFallback(
        "AndroidKeyStore RSA unavailable; using legacy one-request in-memory config key",
        hardwareError
      );
      return new NamedKeyPair(CAPABILITY_SHA1, keyPair);
    }
  }

  /**
   * Double-checked under the class lock so concurrent fallbacks log once.
   */
  private static void logSoftwareFallback(String message, Exception hardwareError) {
    if (softwareFallbackLogged) return;
    synchronized (AppConfigEnvelopeCrypto.class) {
      if (softwareFallbackLogged) return;
      softwareFallbackLogged = true;
      if (hardwareError == null) Log.w(TAG, message);
      else Log.w(TAG, message, hardwareError);
    }
  }

  /**
   * Any label other than the SHA-256 capability maps to SHA-1. oaepParameters uses the same rule,
   * so the explicit spec always sets the MGF1 digest equal to the main digest.
   */
  private static String rsaTransformation(String capability) {
    return CAPABILITY_SHA256.equals(capability)
      ? "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
      : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
  }

  private static OAEPParameterSpec oaepParameters(String capability) {
    return CAPABILITY_SHA256.equals(capability)
      ? new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
      : new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
  }

  /**
   * Uses one keystore alias per capability. An existing entry is reused only if it passes
   * validateKeyPair. If it is missing or fails, the alias is deleted and a new pair is generated,
   * which changes the public key and therefore the keyId. A delete failure is rethrown with the
   * load error attached.
   */
  static KeyPair getOrCreateKeyPair(String capability) throws Exception {
    String alias = CAPABILITY_SHA256.equals(capability) ? KEY_ALIAS_SHA256 : KEY_ALIAS_SHA1;
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    keyStore.load(null);
    Exception loadError = null;
    try {
      KeyStore.Entry entry = keyStore.getEntry(alias, null);
      // A missing alias gives a null entry, which is not a PrivateKeyEntry and leads to
      // regeneration.
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) entry;
        KeyPair keyPair = new KeyPair(privateEntry.getCertificate().getPublicKey(), privateEntry.getPrivateKey());
        validateKeyPair(capability, keyPair);
        return keyPair;
      }
    } catch (Exception err) {
      loadError = err;
    }
    try {
      if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
    } catch (Exception deleteError) {
      if (loadError != null) deleteError.addSuppressed(loadError);
      throw deleteError;
    }

    KeyPairGenerator generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_RSA,
      ANDROID_KEYSTORE
    );
    // Decrypt purpose is enough: only the private key runs inside the keystore, while encryption
    // with the public key, as in validateKeyPair, happens outside it.
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_DECRYPT
    ).setKeySize(2048).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
    if (CAPABILITY_SHA256.equals(capability)) {
      builder.setDigests(KeyProperties.DIGEST_SHA256);
      if (Build.VERSION.SDK_INT >= 35) builder.setMgf1Digests(KeyProperties.DIGEST_SHA256);
    } else {
      builder.setDigests(KeyProperties.DIGEST_SHA1);
    }
    generator.initialize(builder.build());
    KeyPair keyPair = generator.generateKeyPair();
    validateKeyPair(capability, keyPair);
    return keyPair;
  }

  /**
   * Uses the default provider, not the keystore, with the shared SecureRandom.
   */
  private static KeyPair generateSoftwareKeyPair() throws NoSuchAlgorithmException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
    generator.initialize(2048, RANDOM);
    return generator.generateKeyPair();
  }

  /**
   * Round-trips 32 random bytes, the size of a content key, through OAEP with the capability's
   * parameters, proving the private key accepts that padding and digest. Provider exceptions
   * propagate, and requestKey and softwareRequestKey treat them as the signal to try the next
   * option.
   */
  private static void validateKeyPair(String capability, KeyPair keyPair) throws
    NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    byte[] input = new byte[32];
    RANDOM.nextBytes(input);
    Cipher encryptor = Cipher.getInstance(rsaTransformation(capability));
    encryptor.init(Cipher.ENCRYPT_MODE, keyPair.getPublic(), oaepParameters(capability));
    byte[] encrypted = encryptor.doFinal(input);
    Cipher decryptor = Cipher.getInstance(rsaTransformation(capability));
    decryptor.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), oaepParameters(capability));
    byte[] decrypted = decryptor.doFinal(encrypted);
    if (!Arrays.equals(input, decrypted)) {
      throw new SecurityException("节点配置请求密钥自检失败");
    }
    Arrays.fill(input, (byte) 0);
    Arrays.fill(decrypted, (byte) 0);
  }
}
