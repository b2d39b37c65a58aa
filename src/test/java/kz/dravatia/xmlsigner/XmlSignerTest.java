/*
 * Exercises the signing tool end to end through files in a JUnit temporary directory. Messages are
 * signed with XmlSigner.main, which writes a copy beside the input with "_sign" appended. A helper
 * then moves the signature into an empty wsse:Security element. XmlSigner2's verify command runs
 * on the result with standard error captured, so each test can check whether the output ends in OK
 * or FAIL.
 */
package kz.dravatia.xmlsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.exception.AppletException;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlSignerTest {

    private static final String KEY = "src/test/resources/key.p12";
    private static final String PASSWORD = "password";

    @TempDir
    Path dir;

    /**
     * Returns everything the verify command printed to standard error. The finally block restores
     * the previous stream even when run throws, as it does for an unsigned document, so later
     * tests still see a normal System.err.
     */
    private String verify(String file) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            new XmlSigner2().run(new String[] {"verify", file, KEY, PASSWORD});
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    // signs the message with the key and moves the signature into wsse:Security
    private Path signInSecurityHeader(String message, String key) throws Exception {
        Path file = Files.createTempFile(dir, "message", ".xml");
        Files.writeString(file, message);
        XmlSigner.main(new String[] {"sign", file.toString(), key, PASSWORD});
        String signed = Files.readString(Path.of(file + "_sign"));
        // The last "</" is the root's closing tag, so this cut assumes the signature is the root's
        // last child; "<r>x<ds:Signature>…</ds:Signature></r>" becomes "<r>x</r>" with the
        // signature held aside.
        int start = signed.indexOf("<ds:Signature");
        int end = signed.lastIndexOf("</");
        String signature = signed.substring(start, end);
        // The replace matches only the literal "<wsse:Security/>"; a message written any other way
        // would lose its signature here.
        Files.writeString(file, (signed.substring(0, start) + signed.substring(end))
                .replace("<wsse:Security/>", "<wsse:Security>" + signature + "</wsse:Security>"));
        return file;
    }

    @Test
    void verifyChecksTheSignatureInTheSecurityHeader() throws Exception {
        String message = Files.readString(Path.of("src/test/resources/message.xml"));
        Path signed = signInSecurityHeader(message, KEY);
        // endsWith is used because the command may print other lines before its verdict.
        assertTrue(verify(signed.toString()).endsWith("OK" + System.lineSeparator()));

        Path changed = dir.resolve("changed.xml");
        // The content is edited after signing, so the verdict is expected to change from OK to
        // FAIL.
        Files.writeString(changed, Files.readString(signed).replace("<amount>100<", "<amount>900<"));
        assertTrue(verify(changed.toString()).endsWith("FAIL" + System.lineSeparator()));

        Path plain = dir.resolve("plain.xml");
        Files.writeString(plain, "<doc/>");
        // A document with no signature at all makes verify throw instead of printing FAIL, and the
        // exception message is the error code's enum name.
        AppletException e = assertThrows(AppletException.class, () -> verify(plain.toString()));
        assertEquals(AECodes.SIGNATURE_VALIDATION_ERROR.name(), e.getMessage());
    }

    @Test
    void verifyTrustsOnlyTheKeyStoreAndEverySignature() throws Exception {
        String message = Files.readString(Path.of("src/test/resources/message.xml"));
        Path samePrefix = signInSecurityHeader(message.replace("soap:Body", "soapenv:Body"), KEY);
        assertTrue(verify(samePrefix.toString()).endsWith("OK" + System.lineSeparator()));

        // This signature is made with other.p12, but verification still uses the key store in KEY,
        // so FAIL is expected.
        Path otherKey = signInSecurityHeader(message, "src/test/resources/other.p12");
        assertTrue(verify(otherKey.toString()).endsWith("FAIL" + System.lineSeparator()));

        String signed = Files.readString(signInSecurityHeader(message, KEY));
        // The slice runs from the signature to the end of the header; appending it again yields
        // two identical signatures, which the test expects to fail.
        String signature = signed.substring(signed.indexOf("<ds:Signature"), signed.indexOf("</wsse:Security>"));
        Path twice = dir.resolve("twice.xml");
        Files.writeString(twice, signed.replace("</wsse:Security>", signature + "</wsse:Security>"));
        assertTrue(verify(twice.toString()).endsWith("FAIL" + System.lineSeparator()));
    }

    @Test
    void signWritesTheSignedCopyOnlyWithTheRightPassword() throws Exception {
        Path message = dir.resolve("message.xml");
        Files.copy(Path.of("src/test/resources/message.xml"), message);
        Path output = dir.resolve("message.xml_sign");

        // With a wrong password main returns normally, and no "_sign" file may appear.
        XmlSigner.main(new String[] {"sign", message.toString(), KEY, "wrong"});
        assertFalse(Files.exists(output));

        XmlSigner.main(new String[] {"sign", message.toString(), KEY, PASSWORD});
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(output.toFile());
        Element sigElement = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        XMLSignature signature = new XMLSignature(sigElement, "");
        assertEquals(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, signature.getSignedInfo().getSignatureMethodURI());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        // Takes the first alias, relying on key.p12 holding the signing entry first.
        X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        assertEquals(cert, signature.getKeyInfo().getX509Certificate());
        // Checks the signature value against the certificate's public key directly, independent of
        // the tool's own verify command.
        assertTrue(signature.checkSignatureValue(cert));
    }
}
