/*
 * Stand-in for the KNCA applet utils of the Kalkan library, which no registry
 * serves: parses XML text into a namespace-aware DOM document.
 */
package kz.gov.pki.knca.applet.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {

    public static Document parseStringToXMLDocument(String xml, String charset)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(charset)));
    }
}
