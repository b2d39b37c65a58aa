/*
 * Stand-in for the KNCA applet utils of the Kalkan library, which no registry
 * serves: the error the program raises, carrying an AECodes name.
 */
package kz.gov.pki.knca.applet.exception;

public class AppletException extends Exception {

    public AppletException(String message) {
        super(message);
    }
}
