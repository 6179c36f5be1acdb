/*
 * Callable that runs one of five unrelated jobs chosen by kind, with owner and payload held as
 * Object and cast in each branch: building a bundle for an app id, a store lookup by string,
 * reading an app instance id behind a consent check, Flutter engine startup, and writing a
 * snapshot file. Each branch expects the owner and payload types its casts name, so a wrong
 * pairing fails with ClassCastException inside call.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

import com.google.android.gms.internal.measurement.J7;
import com.google.android.gms.internal.measurement.d4;
import com.google.android.gms.internal.measurement.e4;
import com.google.android.gms.internal.measurement.m4;
import com.google.android.gms.internal.measurement.r6;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public final class MultiTask implements Callable {
  public final int kind;
  public final Object payload;
  public final Object owner;

  public MultiTask(int kind, Object owner, Object payload) {
    this.kind = kind;
    this.payload = payload;
    this.owner = owner;
  }

  /**
   * Builds the default-branch task (kind 4); owner goes into payload and the J7 into owner, which
   * matches the casts in that branch.
   */
  public MultiTask(C0.f_2 owner, J7 payload) {
    this.kind = 4;
    this.payload = owner;
    this.owner = payload;
  }

  public MultiTask(MeasurementManager owner, UploadSettings payload) {
    this.kind = 2;
    this.payload = payload;
    // Calling getClass on a null owner throws NullPointerException here rather than later in call.
    owner.getClass();
    this.owner = owner;
  }

  @Override
  public final Object call() {
    switch (kind) {
      case 0:
        MeasurementService service = (MeasurementService) this.owner;
        service.manager.ensureReady();
        UploadSettings settings = (UploadSettings) this.payload;
        // Kind 0 wraps the manager's bundle for the settings' appId in a BundleHolder.
        Bundle bundle = service.manager.buildBundle(settings.appId);
        return new BundleHolder(bundle);
      case 1:
        MeasurementService readService = (MeasurementService) this.owner;
        readService.manager.ensureReady();
        m4 store = readService.manager.store;
        MeasurementManager.requireInitialized(store);
        return store.m0(
                (String) this.payload);
      case 2:
        UploadSettings uploadSettings = (UploadSettings) this.payload;
        String appId = uploadSettings.appId;
        C0.z_2.g(appId);
        MeasurementManager manager = (MeasurementManager) this.owner;
        e4 consent = manager.getConsent(appId);
        d4 storage = d4.ANALYTICS_STORAGE;
        String instanceId;
        // The instance id is returned only when both values pass the ANALYTICS_STORAGE check: the
        // manager's consent for appId and the value e4.c returns for the settings' consentString.
        // Otherwise a debug line is logged and null is returned.
        if (consent.i(storage) && e4.c(100, uploadSettings.consentString).i(storage)) {
          instanceId = manager.getAppState(uploadSettings).getAppInstanceId();
        } else {
          manager.logger().debug.log("Analytics storage consent denied. Returning null app instance id");
          instanceId = null;
        }
        return instanceId;
      case 3:
        b2.b_2 loader = (b2.b_2) this.owner;
        Context context = (Context) this.payload;
        r2.a_2.e("FlutterLoader initTask");
        b2.a_2 result;
        try {
          FlutterJNI flutterJni;
          try {
            flutterJni = loader.f;
            flutterJni.loadLibrary(context);
          } catch (UnsatisfiedLinkError e) {
            // Only a libflutter.so not-found error gets the diagnostic below; any other link error
            // is rethrown unchanged.
            if (!e.toString().contains("couldn't find \"libflutter.so\"") && !e.toString().contains("dlopen failed: library \"libflutter.so\" not found")) {
              throw e;
            }
            String arch = System.getProperty("os.arch");
            File file = new File((String) loader.e.r);
            String[] files = file.list();
            ArrayList libraryPaths = new ArrayList();
            // For each supported ABI, split APK paths come before the base APK path, each with
            // "!/lib/<abi>" appended; e.g. /data/app/x/base.apk and arm64-v8a give
            // /data/app/x/base.apk!/lib/arm64-v8a.
            for (String abi : Build.SUPPORTED_ABIS) {
              String libSuffix = "!" + File.separator + "lib" + File.separator + abi;
              String[] splitSourceDirs = context.getApplicationInfo().splitSourceDirs;
              ArrayList splitPaths = new ArrayList();
              if (splitSourceDirs != null) {
                for (String splitSourceDir : splitSourceDirs) {
                  splitPaths.add(splitSourceDir + libSuffix);
                }
                libraryPaths.addAll(splitPaths);
              }
              String sourceDir = context.getApplicationInfo().sourceDir;
              if (sourceDir != null && !sourceDir.isEmpty()) {
                libraryPaths.add(sourceDir + libSuffix);
              }
            }
            // The original error is kept as the cause; a missing native directory is reported as
            // missing, since file.list() returns null for it.
            throw new UnsupportedOperationException("Could not load libflutter.so this is possibly because the application is running on an architecture that Flutter Android does not support (e.g. x86) see https://docs.flutter.dev/deployment/android#what-are-the-supported-target-architectures for more detail.\nApp is using cpu architecture: " + arch + ", and the native libraries directory (with path " + file.getAbsolutePath() + ") " + (!file.exists() ? "does not exist" : "contains the following files: " + Arrays.toString(files)) + (libraryPaths.isEmpty() ? "" : ", and the split and source libraries directory (with path(s) " + libraryPaths + ")") + ".", e);
          }
          flutterJni.updateRefreshRate();
          loader.g.execute(new U1.f_2(2, this));
          // When the context returns null for a directory, a path under the data directory is used
          // instead; the code cache first tries the plain cache directory.
          File filesDir = context.getFilesDir();
          if (filesDir == null) {
            filesDir = new File(context.getDataDir().getPath(), "files");
          }
          String path = filesDir.getPath();
          File codeCacheDir = context.getCodeCacheDir();
          if (codeCacheDir == null) {
            codeCacheDir = context.getCacheDir();
          }
          if (codeCacheDir == null) {
            codeCacheDir = new File(context.getDataDir().getPath(), "cache");
          }
          String cachePath = codeCacheDir.getPath();
          File dir = context.getDir("flutter", 0);
          if (dir == null) {
            dir = new File(context.getDataDir().getPath(), "app_flutter");
          }
          dir.getPath();
          // The result carries the files path and the code cache path.
          result = new b2.a_2(path, cachePath);
        } catch (Throwable error) {
          try {
            Trace.endSection();
          } catch (Throwable endError) {
            error.addSuppressed(endError);
          }
          throw error;
        }
        Trace.endSection();
        return result;
      default:
        C0.f_2 snapshotStore = (C0.f_2) this.payload;
        com.google.android.gms.internal.measurement.r0_2 snapshot = (J7) this.owner;
        snapshotStore.getClass();
        File tempFile = null;
        Exception failure;
        try {
          String targetPath = (String) ((V0.l_2) snapshotStore.t).get();
          File target = new File(targetPath);
          q1.C0_2.q(target);
          // The temp file is created in the target's own directory so renameTo does not cross file
          // systems, where it would fail.
          tempFile = File.createTempFile("snapshot", ".pb", target.getParentFile());
          try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
            snapshot.b(fileOutputStream);
            fileOutputStream.flush();
            // Flushing and syncing the descriptor put the bytes on disk before the rename replaces
            // the target.
            fileOutputStream.getFD().sync();
          }
          if (tempFile.renameTo(target)) {
            return null;
          }
          String tempName = String.valueOf(tempFile);
          String targetName = target.toString();
          // 25 is the length of " could not be renamed to ".
          StringBuilder sb = new StringBuilder(tempName.length() + 25 + targetName.length());
          sb.append(tempName);
          sb.append(" could not be renamed to ");
          sb.append(targetName);
          throw new IOException(sb.toString());
        } catch (IOException | RuntimeException e) {
          failure = e;
        }
        if (tempFile != null) {
          try {
            tempFile.delete();
          } catch (SecurityException securityException) {
            failure.addSuppressed(securityException);
          }
        }
        // The warning names snapshotStore.s_2 and carries the failure. The task returns null on
        // success and failure alike, so its result can't tell the two apart.
        r6 logHolder = (r6) snapshotStore.r;
        Object[] args = {(String) snapshotStore.s_2};
        com.google.android.gms.internal.measurement.I0_2.j(
                Level.WARNING,
                logHolder.a(),
                failure,
                "Failed to update snapshot for %s flags may be stale.",
                args);
        return null;
    }
  }
}
