/*
 * Stand-in for the KNCA applet utils of the Kalkan library, which no registry
 * serves: loads a key store file.
 */
package kz.gov.pki.knca.applet.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

import kz.gov.pki.kalkan.Storage;

public class KeyStoreUtil {

    public static KeyStore getKeyStore(Storage storage, String storagePath, char[] password, Provider provider)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(storage.name(), provider);
        try (FileInputStream in = new FileInputStream(storagePath)) {
            store.load(in, password);
        }
        return store;
    }
}
