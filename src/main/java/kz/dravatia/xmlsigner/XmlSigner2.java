/*
 * Signs XML or SOAP files with a key from a PKCS#12 keystore through the Kalkan JCE provider and
 * Apache XML Security, and verifies signatures inside a SOAP Security header. run dispatches on
 * the first argument, but init must first store the key path and password and configure the XML
 * security library. Signing reads the file, loads the keystore to pick an alias, hands the text to
 * signXmlUtil, which appends an enveloped signature over the whole document, and saveData writes
 * the result beside the input. Verification checks each ds:Signature from last to first, removing
 * each once it passes, and trusts an embedded certificate only if its public key matches the
 * keystore's.
 */
package kz.dravatia.xmlsigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.exception.AppletException;
import kz.gov.pki.knca.applet.utils.KeyStoreUtil;
import kz.gov.pki.knca.applet.utils.SignatureUtil;
import kz.gov.pki.knca.applet.utils.XmlUtil;

import org.apache.commons.io.FileUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlSigner2 {

    /**
     * Path of the PKCS#12 keystore, taken from args[2] by init; signXML reads it several times.
     */
    private String keyFile;
    /**
     * Keystore password from args[3]; it is used both to open the store and to read the private
     * key.
     */
    private String keyPassword;
    private PrivateKey privateKey = null;
    private X509Certificate certificate = null;

    /**
     * Works on a fresh instance rather than this one, so the fields are set on xs. Any first
     * argument other than "sign" means verification, and the result goes to stderr as OK or FAIL.
     * Both paths need at least four arguments, because init reads args[2] and args[3]
     * unconditionally.
     */
    public void run(String[] args) throws Exception {
        XmlSigner2 xs = new XmlSigner2();
        xs.init(args);
        if ("sign".equals(args[0])) {
            xs.signXML(args[1]);
        } else if (xs.verifyXml(args)) {
            System.err.println("OK");
        } else {
            System.err.println("FAIL");
        }

    }

    /**
     * Filled by getOpenAndPrivateCertificates from the last alias in the keystore; stays null if
     * loading fails.
     */
    private void init(String[] args) throws Exception {
        keyFile = args[2];
        keyPassword = args[3];

        new XmlSigner();

        // The resource config must be set before Init.init() so the library loads the algorithm
        // definitions it names; setting the provider id afterwards makes the library's JCE
        // algorithm lookups go to the provider registered as KALKAN.
        System.setProperty("org.apache.xml.security.resource.config",
                "/kz/gov/pki/kalkan/xmldsig/pkigovkz.xml");
        Init.init();
        JCEMapper.setProviderId("KALKAN");
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call; file and I/O errors
     * are rethrown unchecked, and the stream is closed in every case.
     */
    private byte[] readData(String fileName) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            int size = fis.available();
            byte[] result = new byte[size];
            fis.read(result, 0, size);
            return result;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers Kalkan with the JCA; this must happen before any getInstance call naming "KALKAN",
     * which would otherwise throw NoSuchProviderException. Security.addProvider leaves an already
     * installed provider of the same name in place.
     */
    private void addProvider() {
        // Kalkan Provider
        Security.addProvider(new KalkanProvider());
    }

    /**
     * Only RuntimeExceptions from readData and saveData escape; every checked failure is logged or
     * printed and the method returns normally without writing the "_sign" file, since saving is
     * the last step.
     */
    private void signXML(String sFilePath) {

        byte[] fileBytes = readData(sFilePath);

        addProvider();
        // сертификаты 
        getOpenAndPrivateCertificates(keyFile, keyPassword.toCharArray());

        try {
            //переменные для формирования ноды с Signature
            byte[] p12bytes = FileUtils.readFileToByteArray(new File(keyFile));
            KeyStore ks = KeyStore.getInstance("PKCS12", "KALKAN");
            ks.load(new ByteArrayInputStream(p12bytes), keyPassword.toCharArray());
            Enumeration en = ks.aliases();
            String alias = null;
            // Keeps the last alias the enumeration returns, so a keystore with several entries
            // signs with whichever one comes last.
            while (en.hasMoreElements()) {
                alias = en.nextElement().toString();
            }
            String signedSoapMessage = "";
            String soapMessage = new String(fileBytes, "UTF-8");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document documentSoapMsg = documentBuilder.parse(new ByteArrayInputStream(soapMessage.getBytes("UTF-8")));
            MessageFactory mf = MessageFactory.newInstance();

            SOAPMessage message = mf.createMessage(new MimeHeaders(),
                    new ByteArrayInputStream(soapMessage.getBytes("UTF-8")));

            SOAPEnvelope env = message.getSOAPPart().getEnvelope();

            SOAPHeader header = env.getHeader();
            if (header == null) {
                header = env.addHeader();
            }

            // A random UUID becomes the value of an unqualified Id attribute on the Body of the
            // in-memory SOAPMessage.
            String id = java.util.UUID.randomUUID().toString();

            SOAPBody body = env.getBody();
            QName name = new QName("Id");
            body.addAttribute(name, id);

            Storage storage = getStorage("PKCS12");

            // The keystore is reopened inside signXmlUtil through the PKCS12 storage, using the
            // same path, alias and password.
            signedSoapMessage = signXmlUtil(storage, keyFile, alias, keyPassword.toCharArray(), new KalkanProvider(), soapMessage);

            // Output name is the input path plus a suffix, e.g. "req.xml" becomes "req.xml_sign".
            saveData(signedSoapMessage.getBytes("UTF-8"), sFilePath, "_sign");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (SOAPException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (AppletException ex) {
            Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Проверка подписи
    public boolean verifyXml(String[] args) throws AppletException {

        try {
            Init.init();
            Document doc = XmlUtil.parseStringToXMLDocument(new String(readData(args[1]), "UTF-8"), "UTF-8");

            // Локальные переменные
            Element sigElement;
            // The document's first child must be an element; a leading comment or processing
            // instruction makes the cast fail and ends in the validation error.
            Element rootEl = (Element) doc.getFirstChild();
            Element headerEl = (Element) rootEl.getElementsByTagNameNS(rootEl.getNamespaceURI(), "Header").item(0);
            Element bodyEl = (Element) rootEl.getElementsByTagNameNS(rootEl.getNamespaceURI(), "Body").item(0);
            // Header and Body are matched by the envelope's own namespace, but Security and
            // Signature by qualified name, so the prefixes must be exactly "wsse" and "ds".
            Element sec = (Element) headerEl.getElementsByTagName("wsse:Security").item(0);

            // Цикл: верифицируем все подписи в документе
            boolean result = false;
            NodeList list = sec.getElementsByTagName("ds:Signature");
            // Length is captured once, so the loop runs once per original signature even though
            // each pass shrinks the list. With two signatures, pass one checks item(1) and removes
            // it, pass two checks item(0), so earlier signatures are checked without the later
            // ones present.
            for (int i = 0, length = list.getLength(); i < length; i++) {
                // the list is live, so the last remaining signature is taken each time
                Node sigNode = list.item(list.getLength() - 1);
                sigElement = (Element) sigNode;

                if (sigElement == null) {
                    System.err.println("Bad signature: Element 'ds:Reference' is not found in XML document");
                    throw new AppletException(AECodes.SIGNATURE_ELEMENT_NOT_FOUND_WITHIN_XML.name());
                }

                // The Body's text content is passed as the base URI for resolving the signature's
                // references.
                XMLSignature signature = new XMLSignature(sigElement, bodyEl.getTextContent());
                KeyInfo ki = signature.getKeyInfo();
                X509Certificate cert = null;
                try {
                    // A missing KeyInfo or an unreadable certificate lands in the catch below.
                    cert = ki.getX509Certificate();
                    // сертификату из сообщения доверяем, только если его ключ - из указанного хранилища ключей
                    if (cert != null && !cert.getPublicKey().equals(getPublicKey(args[2], args[3]))) {
                        return false;
                    }
                } catch (Exception e) {
                    Logger.getLogger(SignatureUtil.class.getName()).log(Level.SEVERE, null, e);
                    // Falls back to reading args[2] as an X.509 certificate file; if that throws,
                    // the outer catch turns it into the validation error.
                    cert = getPublicCert(args[2]);
                }
                // Without a certificate, the key that verifies is always the keystore's, replacing
                // the one taken from KeyInfo.
                if (cert == null) {
                    PublicKey pk = ki.getPublicKey();
                    pk = getPublicKey(args[2], args[3]);
                    result = signature.checkSignatureValue(pk);
                } else {
                    // Вычисляем и проверяем значение цифровой подписи
                    result = signature.checkSignatureValue(cert);
                }
                // документ верен, только если верны все подписи
                if (!result) {
                    return false;
                }
                // Each passed signature is detached so the next iteration sees the document as it
                // was before that signature.
                sigElement.getParentNode().removeChild(sigElement);

            }
            // With no ds:Signature under Security, the loop never runs and the method returns
            // false.
            return result;
        } catch (Exception e) {
            Logger.getLogger(SignatureUtil.class.getName()).log(Level.SEVERE, null, e);
            throw new AppletException(AECodes.SIGNATURE_VALIDATION_ERROR.name());
        }
    }

    /**
     * Parses the first certificate in the file with the default X.509 factory; the stream is
     * closed by try-with-resources.
     */
    private X509Certificate getPublicCert(String filename) throws Exception {
        try (FileInputStream fin = new FileInputStream(filename)) {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            return (X509Certificate) f.generateCertificate(fin);
        }
    }

    /**
     * Uses the default PKCS12 implementation, not Kalkan's, and the store password for each key
     * entry. Only the last alias's certificate is kept; an empty keystore leaves cert null and the
     * return throws NullPointerException.
     */
    private PublicKey getPublicKey(String filename, String p12Password) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(filename)) {
            keystore.load(in, p12Password.toCharArray());
        }

        Enumeration aliasEnum = keystore.aliases();
        Key key = null;
        Certificate cert = null;
        while (aliasEnum.hasMoreElements()) {
            String keyName = (String) aliasEnum.nextElement();
            key = keystore.getKey(keyName, p12Password.toCharArray());
            cert = keystore.getCertificate(keyName);
        }

        return cert.getPublicKey();
    }

    /**
     * Prints the element name and every child node name, text and comment nodes included, to
     * stdout.
     */
    private void getNodeFromElement(Element oElem) {
        System.out.println("Element=" + oElem.getNodeName());
        NodeList oList = oElem.getChildNodes();
        for (int i = 0; i < oList.getLength(); i++) {
            System.out.println("NodeName=" + oList.item(i).getNodeName());
        }
    }

    /**
     * Namespace-aware parse that rejects any DOCTYPE with a SAXException; input bytes are UTF-8.
     */
    private static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
        return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Returns the signed document as a string or throws AppletException: SIGN_NULL_KEYSTORE,
     * BAD_XML_FORMAT for a document with no first child, or SIGN_COMMON for any other failure.
     */
    public static String signXmlUtil(Storage storage, final String storagePath, final String alias, final char[] password,
            final Provider provider, final String xmlToSign)
            throws AppletException {

        KeyStore store = null;
        // Parsing obtained xml document.
        try {
            final Document doc = XmlUtil.parseStringToXMLDocument(xmlToSign, "UTF-8");
            // Getting PrivateKey & and corresponding Certificate
            store = KeyStoreUtil.getKeyStore(storage, storagePath, password, provider);
            if (store == null) {
                throw new AppletException(AECodes.SIGN_NULL_KEYSTORE.toString());
            }

            final PrivateKey privateKey = (PrivateKey) store.getKey(alias, password);
            final X509Certificate x509Certificate = (X509Certificate) store.getCertificate(alias);

            final String signMethod;
            final String digestMethod;
            // Only a key whose algorithm uppercases to ECGOST34310 gets the GOST signature and
            // digest pair; every other key type takes the RSA-SHA256 and SHA-256 pair.
            if (privateKey.getAlgorithm().toUpperCase().compareTo("ECGOST34310") == 0) {
                signMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
                digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
            } else {
                signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
            }

            // Checked exceptions thrown inside run arrive wrapped by doPrivileged and are caught
            // below as SIGN_COMMON.
            String result = (String) AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {

                        @Override
                        public String run() throws Exception {
                            // Signing
                            XMLSignature sig = new XMLSignature(doc, "", signMethod);
                            String res = null;
                            if (doc.getFirstChild() != null) {
                                // The signature becomes the last child of the document's first
                                // child; if that child is not an element, appendChild throws and
                                // the call ends as SIGN_COMMON.
                                doc.getFirstChild().appendChild(sig.getElement());
                                Transforms transforms = new Transforms(doc);

                                transforms
                                        .addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
                                transforms
                                        .addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
                                // The empty URI references the whole document; the
                                // enveloped-signature transform drops this signature from the
                                // digest, then canonicalization keeps comments.
                                sig.addDocument("", transforms, digestMethod);
                                // Embeds the certificate in KeyInfo, which verifyXml compares
                                // against the keystore's public key.
                                sig.addKeyInfo(x509Certificate);
                                sig.sign(privateKey);
                                // XML document dumping
                                StringWriter os = new StringWriter();
                                TransformerFactory tf = TransformerFactory
                                        .newInstance();
                                Transformer trans = tf.newTransformer();
                                // The default Transformer copies the DOM unchanged into the
                                // string.
                                trans.transform(new DOMSource(doc), new StreamResult(os));
                                os.close();
                                res = os.toString();
                            }
                            return res;
                        }
                    });
            if (result == null) {
                throw new AppletException(AECodes.BAD_XML_FORMAT.toString());
            } else {
                return result;
            }

        } catch (AppletException ae) {
            // Rethrown as is so its specific code is not replaced by SIGN_COMMON.
            throw ae;
        } catch (Exception e) {
            Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
            throw new AppletException(AECodes.SIGN_COMMON.toString());
        } finally {
            store = null;
        }
    }

    /**
     * Loads the keystore through Kalkan, so addProvider must already have run; the first
     * certificate of the last alias's chain and its private key go into the fields. Any failure is
     * printed and swallowed, leaving the fields as they were.
     */
    private void getOpenAndPrivateCertificates(String p12file, char[] p12password) {
        //чтение сертификатов
        try {
            byte[] p12bytes = FileUtils.readFileToByteArray(new File(p12file));
            KeyStore ks = KeyStore.getInstance("PKCS12", "KALKAN");
            ks.load(new ByteArrayInputStream(p12bytes), p12password);
            Enumeration en = ks.aliases();
            String alias = null;
            while (en.hasMoreElements()) {
                alias = en.nextElement().toString();
            }
            certificate = (X509Certificate) ks.getCertificateChain(alias)[0];
            privateKey = (PrivateKey) ks.getKey(alias, p12password);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks the storage up by name; an unknown name is reported on stderr and raised as
     * UNKNOWN_STORAGE.
     */
    private Storage getStorage(String storageName) throws AppletException {

        Storage storage;
        storage = Storage.get(storageName);
        if (storage == null) {
            System.err.println("Unknown storage name : " + storageName);

            throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
        }
        return storage;
    }

    /**
     * Writes to fileName plus sAddStr, replacing any existing file of that name; failures become
     * RuntimeException and close errors are only printed.
     */
    public void saveData(byte[] dataToSave, String fileName, String sAddStr) {
        FileOutputStream fos = null;
        ByteArrayOutputStream bous = null;
        try {
            fos = new FileOutputStream(fileName + sAddStr);
            bous = new ByteArrayOutputStream();
            bous.write(dataToSave);
            bous.writeTo(fos);

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bous != null) {
                try {
                    bous.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
