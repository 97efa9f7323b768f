// Stand-in: the device keystore ("AndroidKeyStore"), in memory.
package ru.talleza.finkompas.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric does not have: an
 * in-memory KeyStore of secret keys, a KeyGenerator for AES taking KeyGenParameterSpec, and a
 * SecretKeyFactory whose KeyInfo reports the key inside secure hardware. The keys are plain AES keys
 * that work with the JVM's AES/GCM cipher. install() puts a fresh, empty keystore in place.
 * enrollNewFingerprint() invalidates each key made with setInvalidatedByBiometricEnrollment(true);
 * the AES/GCM cipher here is the one that takes such a key, and its init refuses it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private final Map<String, SecretKey> keys = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> enrollmentBound = Collections.synchronizedSet(new HashSet<>());

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        putService(new Service(this, "SecretKeyFactory", "AES", Factory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Factory();
            }
        });
        putService(new Service(this, "Cipher", "AES/GCM/NoPadding", Refusing.class.getName(), null,
                Collections.singletonMap("SupportedKeyClasses", Invalidated.class.getName())) {
            @Override
            public Object newInstance(Object parameter) {
                return new Refusing();
            }
        });
    }

    /**
     * The keystore as a device has it at boot: present and empty. It goes first, so that the
     * refusal of an invalidated key is the error that Cipher.init reports.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    /** A fingerprint is added on the device: each key bound to the enrolled set is invalidated. */
    public static void enrollNewFingerprint() {
        synchronized (installed().keys) {
            for (String alias : installed().enrollmentBound) {
                SecretKey key = installed().keys.get(alias);
                if (key != null) installed().keys.put(alias, new Invalidated(key.getEncoded().length * 8));
            }
        }
    }

    private static AndroidKeyStoreProvider installed() {
        return (AndroidKeyStoreProvider) Security.getProvider("AndroidKeyStore");
    }

    public static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys = installed().keys;

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(new java.util.ArrayList<>(keys.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * This stub silently ignores storing the keystore to a stream, unlike the Android
         * keystore, which throws UnsupportedOperationException.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Loading accepts any stream here, unlike the Android keystore, which throws
         * IllegalArgumentException when it is given a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            // The key is a SecretKeySpec, so getEncoded returns its raw bytes. Keys from the
            // Android keystore are not exportable, and their getEncoded returns null.
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
            installed().keys.put(spec.getKeystoreAlias(), key);
            if (spec.isInvalidatedByBiometricEnrollment()) installed().enrollmentBound.add(spec.getKeystoreAlias());
            else installed().enrollmentBound.remove(spec.getKeystoreAlias());
            return key;
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the KeyGenerator only");
        }

        @Override
        @SuppressWarnings("rawtypes")
        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
            String alias = null;
            synchronized (installed().keys) {
                for (Map.Entry<String, SecretKey> entry : installed().keys.entrySet()) {
                    // A key is found only by object identity with a stored entry, so only the very
                    // instance that the keystore holds yields KeyInfo.
                    if (entry.getValue() == key) alias = entry.getKey();
                }
            }
            if (alias == null || !KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Not a key of this keystore");
            }
            int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
            // The KeyInfo is fixed whatever the KeyGenParameterSpec asked for: inside secure
            // hardware, encrypt and decrypt, GCM with no padding, and no user authentication. The
            // device's KeyInfo reports the authorizations that the key was actually generated
            // with.
            return new KeyInfo(alias, true, KeyProperties.ORIGIN_GENERATED,
                key instanceof Invalidated ? ((Invalidated) key).size : key.getEncoded().length * 8,
                null, null, null, purposes, new String[] {KeyProperties.ENCRYPTION_PADDING_NONE},
                new String[0], new String[0], new String[] {KeyProperties.BLOCK_MODE_GCM},
                false, 0, 0, true, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("Keys are not translated");
        }
    }

    /** A key that a new enrollment has invalidated: no format or bytes, so only Refusing takes it. */
    public static final class Invalidated implements SecretKey {
        private final int size;

        Invalidated(int size) {
            this.size = size;
        }

        @Override
        public String getAlgorithm() {
            return KeyProperties.KEY_ALGORITHM_AES;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The cipher for an invalidated key: every init is refused as the device refuses it. */
    public static final class Refusing extends CipherSpi {
        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
