package oracle.wsm.policymanager.bean.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Turns a repository document between its DOM and its text.
 */
public final class ManagedDocument {

  private ManagedDocument() {
  }

  /**
   * The document's text, without an XML declaration.
   *
   * @throws IllegalStateException when the document cannot be serialized
   */
  public static String marshall(Document document) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (TransformerException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
