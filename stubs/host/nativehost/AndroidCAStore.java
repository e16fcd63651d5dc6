// Stand-in for the device's CA store: a java.security Provider registering KeyStore type
// "AndroidCAStore", read-only, loaded with this JDK's CA certificates (lib/security/cacerts).
package nativehost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidCAStore extends Provider {
    private static final String NAME = "AndroidCAStoreStandIn";

    private AndroidCAStore() {
        super(NAME, "1.0", "The device CA store: this JDK's CA certificates");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
    }

    /** Installs the provider once per JVM. */
    public static void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidCAStore());
    }

    /** Reads the JDK's CA certificates; nothing can be written. */
    static final class Store extends KeyStoreSpi {
        private KeyStore certificates;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Ignores the given stream and password and loads this JVM's cacerts, so aliases are
            // the JDK's names. Android's store uses aliases beginning with system: or user:.
            File file = new File(System.getProperty("java.home"), "lib/security/cacerts");
            try (InputStream input = new FileInputStream(file)) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(input, null);
                certificates = store;
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return certificates.aliases();
            } catch (java.security.KeyStoreException e) {
                return Collections.emptyEnumeration();
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return certificates.getCertificate(alias);
            } catch (java.security.KeyStoreException e) {
                return null;
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override public boolean engineIsCertificateEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Always gives null, whereas Android's store returns the alias of a matching trusted
         * certificate.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { readOnly(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { readOnly(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { readOnly(); }
        @Override public void engineDeleteEntry(String alias) { readOnly(); }
        @Override public void engineStore(OutputStream stream, char[] password) { readOnly(); }

        private static void readOnly() {
            throw new UnsupportedOperationException("the device CA store is read-only");
        }
    }
}
