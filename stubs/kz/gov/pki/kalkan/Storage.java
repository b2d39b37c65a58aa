/*
 * Stand-in for the Kalkan library, which no registry serves: the key storages
 * known here. Only the PKCS#12 file storage is kept.
 */
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12;

    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.name().equals(name)) {
                return storage;
            }
        }
        return null;
    }
}
