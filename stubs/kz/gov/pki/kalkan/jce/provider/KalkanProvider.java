/*
 * Stand-in for the Kalkan library, which no registry serves: a provider named
 * KALKAN that hands every service on to BouncyCastle's provider. RSA keys are
 * signed and checked for real; GOST keys need the real Kalkan provider.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    // loaded once: the program creates a KalkanProvider more than once per run
    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in for the Kalkan provider, backed by BouncyCastle");
        for (final Service service : BOUNCY_CASTLE.getServices()) {
            putService(new Service(this, service.getType(), service.getAlgorithm(),
                    service.getClassName(), null, null) {

                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    return service.newInstance(constructorParameter);
                }
            });
        }
    }
}
