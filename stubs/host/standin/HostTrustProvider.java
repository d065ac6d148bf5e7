package standin;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * The host's trusted certificates (the device's CA store), which the host here does not fill: a JCA
 * provider, first in line, whose default trust manager trusts the certificates added with trust(),
 * whenever they are added. Trust managers made for a given key store are the platform's own.
 */
public final class HostTrustProvider extends Provider {
    private static final List<X509Certificate> TRUSTED = new ArrayList<>();
    private static String platformProvider;

    private HostTrustProvider() {
        super("HostTrust", "1.0", "Trusted certificates of the host");
        put("TrustManagerFactory." + TrustManagerFactory.getDefaultAlgorithm(), Spi.class.getName());
    }

    /** Puts the host's trust first, before anything has made its default trust manager. */
    public static synchronized void install() {
        if (Security.getProvider("HostTrust") == null) {
            try {
                platformProvider = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).getProvider().getName();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            Security.insertProviderAt(new HostTrustProvider(), 1);
        }
    }

    public static synchronized void trust(X509Certificate certificate) {
        install();
        TRUSTED.add(certificate);
    }

    private static TrustManagerFactory platform(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), platformProvider);
        factory.init(keyStore);
        return factory;
    }

    public static final class Spi extends TrustManagerFactorySpi {
        private TrustManager[] trustManagers;

        @Override
        protected void engineInit(KeyStore keyStore) throws java.security.KeyStoreException {
            if (keyStore != null) {
                try {
                    trustManagers = platform(keyStore).getTrustManagers();
                } catch (Exception e) {
                    throw new java.security.KeyStoreException(e);
                }
            } else {
                // A null key store gives a trust manager that trusts only the certificates passed
                // to trust(), unlike the platform's default factory, which for a null key store
                // loads the system's CA certificates and so accepts many more servers.
                trustManagers = new TrustManager[] {new HostTrustManager()};
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("not supported");
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return trustManagers;
        }
    }

    /** Checks a chain against the certificates trusted at the time of the check. */
    private static final class HostTrustManager implements X509TrustManager {
        private X509TrustManager current() throws CertificateException {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                synchronized (HostTrustProvider.class) {
                    for (int i = 0; i < TRUSTED.size(); i++) {
                        keyStore.setCertificateEntry("host-" + i, TRUSTED.get(i));
                    }
                }
                return (X509TrustManager) platform(keyStore).getTrustManagers()[0];
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            current().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            current().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            synchronized (HostTrustProvider.class) {
                return TRUSTED.toArray(new X509Certificate[0]);
            }
        }
    }
}
