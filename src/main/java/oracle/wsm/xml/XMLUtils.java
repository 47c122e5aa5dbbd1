package oracle.wsm.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.wsm.policy.parser.PolicyParseFailedException;

/**
 * DOM helpers: parsing, writing and name checks.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Whether the name is an XML NCName: a letter or "_" first, then letters, digits, ".", "-" or
   * "_". For example "my-set" is one; null, "", "a:b" and "1set" are not.
   */
  public static boolean isValidNCName(String name) {
    if (null == name || name.isEmpty()) {
      return false;
    }
    char first = name.charAt(0);
    if (!Character.isLetter(first) && '_' != first) {
      return false;
    }
    for (int i = 1; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && '.' != c && '-' != c && '_' != c) {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses a namespace-aware document from the stream, which is left open.
   */
  public static Document parseXMLDocument(InputStream in) throws XMLException {
    try {
      return newBuilder(true).parse(in);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new XMLException(e.getMessage(), e);
    }
  }

  /**
   * Parses a document from the input source.
   */
  public static Document getDocFromInputSource(InputSource source, boolean namespaceAware) throws PolicyParseFailedException {
    try {
      return newBuilder(namespaceAware).parse(source);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new PolicyParseFailedException(e.getMessage(), e);
    }
  }

  /**
   * Writes the document as UTF-8 with an XML declaration, indented when asked; the stream is left
   * open.
   */
  public static void write(Document document, boolean indent, OutputStream out) throws XMLException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
      transformer.transform(new DOMSource(document), new StreamResult(out));
    } catch (TransformerException e) {
      throw new XMLException(e.getMessage(), e);
    }
  }

  private static DocumentBuilder newBuilder(boolean namespaceAware) throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    return factory.newDocumentBuilder();
  }
}
