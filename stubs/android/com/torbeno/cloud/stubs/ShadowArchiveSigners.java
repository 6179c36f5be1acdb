// STAND-IN for the device's reading of a package archive's signers under Robolectric: see the class comment below and the README.
package com.torbeno.cloud.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * STAND-IN for the device's archive reading, whose parser in Robolectric's Android 15 returns null
 * whenever signing certificates are asked for. The package name and version come from the host's own
 * parser with flags 0; the signers from the archive's JAR signature, which java.util.jar verifies.
 * An archive that is unsigned, tampered with, or whose entries are not all signed by the same
 * signers reads as null, as a device refuses to parse it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
    private static final int SIGNER_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNER_FLAGS);
        if (info == null || (flags & SIGNER_FLAGS) == 0) return info;
        try {
            Certificate[] signers = jarSigners(archiveFilePath);
            if (signers == null) return null;
            info.signingInfo = signingInfo(signers);
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = info.signingInfo.getApkContentsSigners();
            return info;
        } catch (CertificateEncodingException error) {
            return null;
        }
    }

    /** The signing certificates that every entry of the archive carries, or null. */
    static Certificate[] jarSigners(String archiveFilePath) {
        // Only the JAR signature is checked here; a device also reads APK Signature Scheme v2 and
        // v3 signatures, so an archive signed only that way parses on a device but reads as null
        // in this stub.
        try (JarFile jar = new JarFile(new File(archiveFilePath), true)) {
            Set<Certificate> signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks its digest; only then are its signers known.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Set<Certificate> entrySigners = new LinkedHashSet<>();
                for (CodeSigner signer : codeSigners) entrySigners.add(signer.getSignerCertPath().getCertificates().get(0));
                if (signers != null && !signers.equals(entrySigners)) return null;
                signers = entrySigners;
            }
            return signers == null ? null : signers.toArray(new Certificate[0]);
        } catch (IOException | SecurityException error) {
            return null;
        }
    }

    /** The signers as the device reports them for a package: these certificates, no rotation. */
    public static SigningInfo signingInfo(Certificate... signers) throws CertificateEncodingException {
        Signature[] signatures = new Signature[signers.length];
        for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures);
        return info;
    }
}
