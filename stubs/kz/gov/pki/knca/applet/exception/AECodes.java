/*
 * Stand-in for the KNCA applet utils of the Kalkan library, which no registry
 * serves: the error codes the program raises.
 */
package kz.gov.pki.knca.applet.exception;

public enum AECodes {
    BAD_XML_FORMAT,
    SIGN_COMMON,
    SIGN_NULL_KEYSTORE,
    SIGNATURE_ELEMENT_NOT_FOUND_WITHIN_XML,
    SIGNATURE_VALIDATION_ERROR,
    UNKNOWN_STORAGE
}
