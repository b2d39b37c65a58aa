/*
 * Entry point that passes the command-line arguments to XmlSigner2's run, while constructing
 * XmlSigner registers the KALKAN security provider.
 */
package kz.dravatia.xmlsigner;

import java.security.Security;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

public class XmlSigner {

    /**
     * Security.addProvider skips a provider whose name is already registered, so building this
     * more than once adds nothing.
     */
    public XmlSigner() {
        // Kalkan Provider
        Security.addProvider(new KalkanProvider());
    }

    // args: sign|verify <file.xml> <key.p12> <password>
    public static void main(String[] args) throws Exception {
        new XmlSigner2().run(args);
    }
}
