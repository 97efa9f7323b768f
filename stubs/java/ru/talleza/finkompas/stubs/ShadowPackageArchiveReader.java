// Stand-in: the package installer's signer check of a downloaded update.
package ru.talleza.finkompas.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the device's package installer check: Robolectric's getPackageArchiveInfo gives no
 * signer. This one reads the archive's v1 (JAR) signature, verifies every entry against it and
 * reports its one signing certificate; an archive with unsigned entries or several signers gets
 * none, so it cannot pass for a signed update.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageArchiveReader extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null || (flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES)) == 0) {
            return info;
        }
        Signature signer = signer(path);
        if (signer == null) return null;
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {signer});
        info.signingInfo = signing;
        info.signatures = new Signature[] {signer};
        return info;
    }

    private static Signature signer(String path) {
        Certificate found = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // Reading to the end makes JarFile check the entry's digest.
                    }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length != 1) return null;
                Certificate certificate = signers[0].getSignerCertPath().getCertificates().get(0);
                if (found != null && !found.equals(certificate)) return null;
                found = certificate;
            }
            return found == null ? null : new Signature(found.getEncoded());
        } catch (Exception unreadable) {
            return null;
        }
    }
}
