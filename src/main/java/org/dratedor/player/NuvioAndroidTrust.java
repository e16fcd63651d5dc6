/*
 * Writes the CA certificates visible in the AndroidCAStore keystore to a file as a PEM bundle.
 * Certificates are PEM-encoded into memory up to a count and size cap, then written to a ".tmp"
 * sibling of the destination. That file is moved over the destination and made readable and
 * writable by its owner only. Any exception makes the export return false.
 */
package org.dratedor.player;

import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Enumeration;

/** Exports Android's certificate-authority store as a PEM bundle. */
public final class NuvioAndroidTrust {
    /**
     * Caps how many certificates are exported and, roughly, how large the bundle grows.
     */
    private static final int MAX_CERTIFICATES = 512;
    private static final int MAX_BUNDLE_BYTES = 4 * 1024 * 1024;
    private static final String TEMP_SUFFIX = ".tmp";

    private NuvioAndroidTrust() {
    }

    /** Exports the current process's AndroidCAStore view to a mode-0600 PEM bundle. */
    public static boolean exportTo(String destinationPath) {
        try {
            File destination = new File(destinationPath);
            File temporary = new File(destinationPath + TEMP_SUFFIX);
            StringBuilder bundle = new StringBuilder();

            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            // This keystore loads from the system and needs no input stream.
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            int count = 0;
            while (aliases.hasMoreElements()
                    && count < MAX_CERTIFICATES) {
                Certificate certificate =
                        keyStore.getCertificate(aliases.nextElement());
                if (certificate == null) {
                    // Aliases with no certificate are skipped and don't count toward the cap.
                    continue;
                }
                appendPem(bundle, certificate);
                count += 1;
                // The size check runs after appending, so the bundle can exceed the cap by one
                // certificate. Characters equal bytes here because the output is ASCII.
                if (bundle.length() > MAX_BUNDLE_BYTES) {
                    break;
                }
            }

            try (FileOutputStream writer =
                         new FileOutputStream(temporary)) {
                // PEM headers and base64 text are all ASCII.
                writer.write(bundle.toString()
                        .getBytes(StandardCharsets.US_ASCII));
            }
            // The destination is replaced only after the temporary file is fully written and
            // closed.
            Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Octal 0600 gives the owner read and write access only, set after the move so it
            // applies to the final file.
            Os.chmod(destination.getAbsolutePath(), 0600);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void appendPem(
            StringBuilder bundle,
            Certificate certificate)
            throws CertificateEncodingException {
        byte[] der = certificate.getEncoded();
        bundle.append("-----BEGIN CERTIFICATE-----\n");
        String base64 =
                Base64.getEncoder().encodeToString(der);
        // PEM wraps base64 at 64 characters. For example, 1000 characters make 15 full lines and
        // one line of 40.
        for (int offset = 0; offset < base64.length(); offset += 64) {
            bundle.append(base64, offset,
                    Math.min(offset + 64, base64.length()));
            bundle.append('\n');
        }
        bundle.append("-----END CERTIFICATE-----\n");
    }
}
