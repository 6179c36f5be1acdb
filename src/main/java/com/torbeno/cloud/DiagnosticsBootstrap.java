/*
 * Keeps diagnostics consent in a private SharedPreferences store and answers channel requests
 * through handle, which always returns a state snapshot map. Those flags are analytics, crash,
 * taint, revision and provenance. At construction it records leftover SDK file names and legacy
 * consent keys. The first bootstrap/begin uses that record to set provenance, rewrites missing or
 * unreadable flags to false with taint set, and may ask Firebase Analytics to stop collecting.
 * Every later request must carry this object's nativeInstance: commit stores one proof per
 * instance, setConsent writes under an expected-revision check, and submitDiagnostic reports
 * whether a manual send is allowed. Each write goes through commit, whose failure latches
 * persistFailed for every later snapshot.
 */
package com.torbeno.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DiagnosticsBootstrap {
  public static final String CHANNEL = "com.zebralink/diagnostics_v1";
  /**
   * Random per object, so a request echoing an id from another process's instance gets
   * instance_mismatch.
   */
  public final String nativeInstance = UUID.randomUUID().toString();
  /**
   * The only proof strings bootstrap/commit accepts; any other value returns bad_request.
   */
  private static final Set<String> PROOFS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      "no_unsent_reports", "delete_requested", "send_requested",
      "stale_auto_collection", "check_failed", "intent_changed")));

  private final SharedPreferences prefs;
  private final TunnelTargetHook legacyAppData;
  private final SocketProtectorHook residue;
  private final SocketFactoryHook analyticsPreInitDisable;
  /**
   * Captured once in the constructor, so begin judges provenance by what existed before this
   * object touched the store.
   */
  private final List<String> initialResidue;
  private final boolean initialLegacyData;
  /**
   * Set by the first begin; later begins replay beginError and beginDurable with replay true
   * instead of redoing the writes.
   */
  private boolean begun = false;
  private boolean beginDurable = false;
  private String beginError = null;
  private String committedProof = null;
  private boolean persistFailed = false;
  private String analyticsPreInit = "not_needed";
  /**
   * Starts true so submitDiagnostic refuses manual sends until begin has found crash consent
   * already granted.
   */
  private boolean sessionTaintedAtStart = true;
  private boolean withdrewThisProcess = false;
  /**
   * Latched by the typed readers when a stored value has the wrong type; nothing here clears it.
   */
  private boolean corrupt = false;

  /**
   * Uses the synchronous commit; one false result latches persistFailed for the life of this
   * object, so state() then reports durable false and errorCode persist_unconfirmed.
   */
  private boolean commit(SharedPreferences.Editor editor) {
    boolean ok = editor.commit();
    if (!ok) persistFailed = true;
    return ok;
  }

  public DiagnosticsBootstrap(
      SharedPreferences prefs,
      TunnelTargetHook legacyAppData,
      SocketProtectorHook residue,
      SocketFactoryHook analyticsPreInitDisable) {
    if (prefs == null || legacyAppData == null || residue == null || analyticsPreInitDisable == null) {
      throw new IllegalArgumentException("DiagnosticsBootstrap dependencies must be non-null");
    }
    this.prefs = prefs;
    this.legacyAppData = legacyAppData;
    this.residue = residue;
    this.analyticsPreInitDisable = analyticsPreInitDisable;
    // Each hook is cast to SocketProtectorAdapter to reach its context, so any other hook type
    // fails here with ClassCastException.
    List<String> observed = residueOf(((SocketProtectorAdapter) residue).context);
    this.initialResidue = observed == null
        ? Collections.<String>emptyList()
        : Collections.unmodifiableList(new ArrayList<String>(observed));
    this.initialLegacyData = hasLegacyAppData(((SocketProtectorAdapter) legacyAppData).context);
  }

  private static volatile DiagnosticsBootstrap instance;

  /**
   * Double-checked locking on the volatile field builds one instance per process. The application
   * context is used when available, and the store is named from the package name plus
   * ".zebralink.diagnostics_consent_v1".
   */
  public static DiagnosticsBootstrap get(Context context) {
    DiagnosticsBootstrap current = instance;
    if (current != null) return current;
    synchronized (DiagnosticsBootstrap.class) {
      if (instance == null) {
        Context app = context.getApplicationContext() != null
            ? context.getApplicationContext()
            : context;
        SharedPreferences store = app.getSharedPreferences(
            app.getPackageName() + ".zebralink." + "diagnostics_consent_v1", Context.MODE_PRIVATE);
        instance = new DiagnosticsBootstrap(
            store,
            new SocketProtectorAdapter(app),
            new SocketProtectorAdapter(app),
            new SocketProtectorAdapter(app));
      }
      return instance;
    }
  }

  private static List residueOf(Context context) {
    return sdkResidue(context);
  }

  private static boolean analyticsDisabled(Context context) {
    return publicAnalyticsDisable(context);
  }

  /**
   * Returns true only when both reflective calls complete; any Throwable, such as a missing
   * method, yields false. A true result does not confirm that collection is off.
   */
  public static boolean publicAnalyticsDisable(Context context) {
    try {
      Object analytics = FirebaseAnalytics.class
          .getMethod("getInstance", Context.class)
          .invoke(null, context);
      FirebaseAnalytics.class
          .getMethod("setAnalyticsCollectionEnabled", boolean.class)
          .invoke(analytics, Boolean.FALSE);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * True if either legacy consent key is in FlutterSharedPreferences or the datastore file exists.
   */
  private static boolean hasLegacyAppData(Context context) {
    SharedPreferences legacy =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    return legacy.contains("flutter.zebralink.consent.v1.analytics")
        || legacy.contains("flutter.zebralink.consent.v1.crashes")
        || new File(context.getFilesDir(), "datastore/FlutterSharedPreferences.preferences_pb")
            .exists();
  }

  /**
   * Each entry is prefixed with its directory label. The shared_prefs directory is found as the
   * sibling of the files directory, so a null files directory skips the first two scans. An empty
   * list means nothing matched.
   */
  public static List<String> sdkResidue(Context context) {
    final List<String> found = new ArrayList<>();
    // Only file names are inspected; contents are never read.
    File files = context.getFilesDir();
    File appData = files == null ? null : files.getParentFile();
    if (appData != null) {
      String[] names = new File(appData, "shared_prefs").list();
      if (names != null) {
        for (String name : names) {
          if (name.startsWith("com.google.firebase.crashlytics")
              || name.startsWith("com.crashlytics")
              || name.startsWith("com.google.android.gms.measurement")) {
            found.add("shared_prefs:" + name);
          }
        }
      }
    }
    if (files != null) {
      String[] names = files.list();
      if (names != null) {
        for (String name : names) {
          if (name.startsWith(".com.google.firebase.crashlytics") || name.startsWith(".crashlytics")) {
            found.add("files:" + name);
          }
        }
      }
    }
    for (String name : Arrays.asList(
        "google_app_measurement.db", "google_app_measurement_local.db")) {
      File database = context.getDatabasePath(name);
      if (database != null && database.exists()) found.add("databases:" + name);
    }
    return found;
  }

  /**
   * Checks only that keys are a subset of allowed, not that they are present; an empty map passes
   * and any non-String key fails.
   */
  private static boolean allKeysIn(Map<?, ?> map, String... allowed) {
    Set<String> allowedSet = new HashSet<String>(Arrays.asList(allowed));
    for (Object key : map.keySet()) {
      if (!(key instanceof String) || !allowedSet.contains(key)) return false;
    }
    return true;
  }

  /**
   * Returns null both when the key is absent and when it holds a non-boolean; only the latter
   * latches corrupt.
   */
  private Boolean readBool(String key) {
    if (!prefs.contains(key)) return null;
    try {
      return prefs.getBoolean(key, false);
    } catch (ClassCastException ignored) {
      corrupt = true;
      return null;
    }
  }

  /**
   * Accepts Integer or Long in 0..Integer.MAX_VALUE. For example, Long 5 gives 5, Long -1 gives
   * null, and Double 1.0 gives null.
   */
  private static Integer strictInt(Object raw) {
    if (raw instanceof Integer) {
      Integer value = (Integer) raw;
      return value >= 0 ? value : null;
    }
    if (raw instanceof Long) {
      long value = (Long) raw;
      return value >= 0 && value <= Integer.MAX_VALUE ? (int) value : null;
    }
    return null;
  }

  /**
   * An absent revision reads as 0; a negative or non-int value also gives 0 but latches corrupt.
   */
  private int revision() {
    try {
      int stored = prefs.getInt("revision", 0);
      if (stored < 0) {
        corrupt = true;
        return 0;
      }
      return stored;
    } catch (ClassCastException ignored) {
      corrupt = true;
      return 0;
    }
  }

  private String string(String key, String fallback) {
    try {
      String value = prefs.getString(key, fallback);
      return value != null ? value : fallback;
    } catch (ClassCastException ignored) {
      corrupt = true;
      return fallback;
    }
  }

  /**
   * Fails closed: a missing analytics or crash flag is reported false, a missing taint true. A
   * null durable means no write was attempted. TRUE is downgraded to FALSE once any commit has
   * failed. An explicit errorCode wins over persist_unconfirmed.
   */
  private Map<String, Object> state(String errorCode, Boolean durable, boolean replay) {
    int revision = revision();
    Boolean analytics = readBool("analytics");
    Boolean crash = readBool("crash");
    Boolean taint = readBool("taint");
    String lastProof = string("lastProof", "none");
    String provenance = string("provenance", "unknown");
    String evidence = string("provenanceEvidence", "");
    Map<String, Object> result = new HashMap<>();
    result.put("protocol", 1);
    result.put("nativeInstance", nativeInstance);
    result.put("consentRevision", revision);
    result.put("analytics", analytics != null && analytics);
    result.put("crash", crash != null && crash);
    result.put("taint", taint == null || taint);
    result.put("lastProof", lastProof);
    result.put("provenance", provenance);
    result.put("provenanceEvidence", evidence);
    result.put("corrupt", corrupt);
    result.put("replay", replay);
    result.put("reportHandled", committedProof != null);
    result.put("analyticsPreInit", analyticsPreInit);
    Boolean effectiveDurable = durable;
    if (persistFailed && Boolean.TRUE.equals(durable)) effectiveDurable = Boolean.FALSE;
    result.put("durable", effectiveDurable);
    result.put("errorCode", errorCode != null ? errorCode : persistFailed ? "persist_unconfirmed" : null);
    return result;
  }

  /**
   * Synchronized so the flags and the store are read and written by one request at a time.
   */
  public synchronized Map<String, Object> handle(String method, Object raw) {
    if (method == null || !(raw instanceof Map)) return state("protocol_error", null, false);
    Map<?, ?> request = (Map<?, ?>) raw;
    Integer protocol = strictInt(request.get("protocol"));
    if (protocol == null || protocol != 1) return state("protocol_error", null, false);
    boolean bootstrapBegin =
        "bootstrap".equals(method) && "begin".equals(request.get("phase"));
    // Only begin may omit nativeInstance. Its allowed keys are protocol and phase only, so begin
    // must omit it.
    if (!bootstrapBegin && !nativeInstance.equals(request.get("nativeInstance"))) {
      return state("instance_mismatch", null, false);
    }

    switch (method) {
      case "bootstrap": {
        Object phase = request.get("phase");
        if ("begin".equals(phase)) {
          if (!allKeysIn(request, "protocol", "phase")) return state("bad_request", null, false);
          if (begun) return state(beginError, beginDurable, true);
          begun = true;
          boolean provenanceWriteOk = true;
          boolean residueKnown = false;
          // Provenance is decided once. For example, no residue, no legacy data and no crash key
          // give "clean" with "first-start-no-residue", while legacy keys alone give "unknown"
          // with "legacy-consent-keys".
          if (!prefs.contains("provenance")) {
            List<String> residue = new ArrayList<>(initialResidue);
            if (initialLegacyData) residue.add("legacy-consent-keys");
            if (prefs.contains("crash")) residue.add("own-record-without-provenance");
            residueKnown = residue.isEmpty();
            provenanceWriteOk = commit(prefs.edit()
                .putString("provenance", residueKnown ? "clean" : "unknown")
                .putString(
                    "provenanceEvidence",
                    residueKnown ? "first-start-no-residue" : String.join(",", residue)));
          }
          // Record once whether SDK analytics may already have been active.
          if (!prefs.contains("sdkAnalyticsMayBeOn") || readBool("sdkAnalyticsMayBeOn") == null) {
            // residueKnown stays false when provenance was already stored, so a missing marker is
            // then written as true.
            boolean mayHaveBeenOn = !residueKnown;
            boolean markerOk = commit(
                prefs.edit().putBoolean("sdkAnalyticsMayBeOn", mayHaveBeenOn));
            provenanceWriteOk = provenanceWriteOk && markerOk;
          }
          Boolean crash = readBool("crash");
          Boolean analytics = readBool("analytics");
          boolean emergencyOk = true;
          // Missing or unreadable consent is rewritten to no consent with taint; corruption also
          // resets provenance to unknown.
          if (corrupt || crash == null || analytics == null) {
            SharedPreferences.Editor fail = prefs.edit()
                .putBoolean("analytics", false)
                .putBoolean("crash", false)
                .putBoolean("taint", true);
            if (corrupt) {
              fail = fail.putString("provenance", "unknown")
                  .putString("provenanceEvidence", "corrupt-store");
            }
            emergencyOk = commit(fail);
          }
          // The session counts as clean only if crash consent was already granted at start.
          sessionTaintedAtStart = !Boolean.TRUE.equals(readBool("crash"));
          if (sessionTaintedAtStart) {
            // The commit is placed first so it runs even when emergencyOk is already false.
            emergencyOk = commit(prefs.edit().putBoolean("taint", true)) && emergencyOk;
          }
          // analyticsPreInit stays "not_needed" unless the marker is true and analytics consent is
          // not granted.
          if (Boolean.TRUE.equals(readBool("sdkAnalyticsMayBeOn"))
              && !Boolean.TRUE.equals(readBool("analytics"))) {
            analyticsPreInit = analyticsDisabled(
                ((SocketProtectorAdapter) analyticsPreInitDisable).context)
                ? "requested" : "unavailable";
          }
          beginDurable = provenanceWriteOk && emergencyOk;
          beginError = beginDurable ? null : "persist_failed";
          return state(beginError, beginDurable, false);
        }
        if ("commit".equals(phase)) {
          if (!allKeysIn(request, "protocol", "phase", "proof", "nativeInstance")) return state("bad_request", null, false);
          Object proofValue = request.get("proof");
          if (!(proofValue instanceof String) || !PROOFS.contains(proofValue)) return state("bad_request", null, false);
          String proof = (String) proofValue;
          // committedProof is set before the write, so a failed write still blocks every later
          // commit in this instance.
          if (committedProof != null) return state("already_committed", null, false);
          committedProof = proof;
          SharedPreferences.Editor saving = prefs.edit().putString("lastProof", proof);
          // Taint is cleared only by no_unsent_reports, and only when crash consent held at begin
          // and was not withdrawn since. stale_auto_collection re-taints and makes provenance
          // unknown. Other proofs just record lastProof.
          if ("no_unsent_reports".equals(proof) && !sessionTaintedAtStart && !withdrewThisProcess) {
            saving = saving.putBoolean("taint", false);
          }
          if ("stale_auto_collection".equals(proof)) {
            saving = saving.putBoolean("taint", true).putString("provenance", "unknown");
          }
          boolean ok = commit(saving);
          return state(ok ? null : "persist_failed", ok, false);
        }
        return state("bad_request", null, false);
      }
      case "status":
        return state(null, null, false);
      case "setConsent": {
        if (!allKeysIn(request, "protocol", "analytics", "crash", "expectedRevision", "nativeInstance")) return state("bad_request", null, false);
        Integer expected = strictInt(request.get("expectedRevision"));
        if (expected == null) return state("bad_request", null, false);
        Object a = request.get("analytics");
        Object c = request.get("crash");
        // Null means leave that flag unchanged, but at least one of the two must be a Boolean.
        if ((a != null && !(a instanceof Boolean)) || (c != null && !(c instanceof Boolean))) return state("bad_request", null, false);
        if (a == null && c == null) return state("bad_request", null, false);
        int current = revision();
        // Optimistic check: with stored 3, expected 3 writes revision 4, while expected 2 returns
        // revision_conflict.
        if (expected != current) return state("revision_conflict", null, false);
        // Refused so current + 1 cannot overflow.
        if (current == Integer.MAX_VALUE) return state("revision_exhausted", null, false);
        SharedPreferences.Editor saving = prefs.edit();
        // A withdrawal taints the store and latches withdrewThisProcess, which blocks taint
        // clearing and manual sends for the rest of this instance.
        if (Boolean.FALSE.equals(c)) {
          withdrewThisProcess = true;
          saving = saving.putBoolean("taint", true);
        }
        if (c instanceof Boolean) saving = saving.putBoolean("crash", (Boolean) c);
        if (a instanceof Boolean) saving = saving.putBoolean("analytics", (Boolean) a);
        // The marker is only ever set to true here, so a later analytics withdrawal still leads
        // begin to request the pre-init disable.
        if (Boolean.TRUE.equals(a)) saving = saving.putBoolean("sdkAnalyticsMayBeOn", true);
        saving = saving.putInt("revision", current + 1);
        // Flags, marker and revision go out in one commit.
        boolean durable = commit(saving);
        return state(durable ? null : "persist_failed", durable, false);
      }
      case "submitDiagnostic":
        if (!"manual_submit_confirmed".equals(request.get("intent")) || !allKeysIn(request, "protocol", "intent", "nativeInstance")) return state("bad_request", null, false);
        Map<String, Object> result = state(null, null, false);
        // Every condition must hold; an absent or unreadable taint reads as null, so the result is
        // false.
        result.put(
            "manualAllowed",
            Boolean.FALSE.equals(readBool("taint"))
                && !withdrewThisProcess
                && !sessionTaintedAtStart
                && "clean".equals(string("provenance", "unknown"))
                && !persistFailed);
        return result;
      default:
        return state("bad_request", null, false);
    }
  }
}
