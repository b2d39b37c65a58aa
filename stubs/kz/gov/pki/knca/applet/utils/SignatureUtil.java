/*
 * Stand-in for the KNCA applet utils of the Kalkan library, which no registry
 * serves: the program only names this class for its logger.
 */
package kz.gov.pki.knca.applet.utils;

public class SignatureUtil {
}
