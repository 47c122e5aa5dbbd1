package oracle.wsm.resmgmt;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.wsm.resmgmt.schema.Description;
import oracle.wsm.resmgmt.schema.Descriptions;
import oracle.wsm.resmgmt.schema.ModelDefinition;
import oracle.wsm.resmgmt.schema.Properties;
import oracle.wsm.resmgmt.schema.Resource;

/**
 * Reads and writes the resource documents: resource models, resources (a {@link ResourceInstance}
 * is written as the plain resource it is) and configuration documents. Output is indented UTF-8
 * XML.
 */
public class ResourceMarshaller {

  private static JAXBContext context = null;

  /**
   * Creates a marshaller; the JAXB context is built on the first call and shared.
   *
   * @throws JAXBException if the JAXB context cannot be built
   */
  public ResourceMarshaller() throws JAXBException {
    synchronized (ResourceMarshaller.class) {
      if (context == null) {
        context = JAXBContext.newInstance(Resource.class, Properties.class, ModelDefinition.class);
      }
    }
  }

  /**
   * Marshals a resource, a configuration document or a model to a string.
   */
  public String marshal(Object document) throws JAXBException {
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
    StringWriter writer = new StringWriter();
    marshaller.marshal(document, writer);
    return writer.toString();
  }

  /**
   * Unmarshals a document that must be of the given type.
   *
   * @throws JAXBException if the text is null, not well formed, or another kind of document
   */
  public <T> T unmarshal(String document, Class<T> type) throws JAXBException {
    if (document == null) {
      throw new JAXBException("No document");
    }
    Unmarshaller unmarshaller = context.createUnmarshaller();
    Object result = unmarshaller.unmarshal(new StringReader(document));
    if (!type.isInstance(result)) {
      throw new JAXBException("Not a document of type " + type.getSimpleName());
    }
    return type.cast(result);
  }

  /**
   * Picks the description for the default locale: one of its language, else one without a
   * language, else the first; null when there is none.
   */
  public Description localizedDescription(Descriptions descriptions) {
    String language = Locale.getDefault().getLanguage();
    Description fallback = null;
    for (Description description : descriptions.getDescription()) {
      String lang = description.getLang();
      if (lang != null && lang.split("[-_]")[0].equalsIgnoreCase(language)) {
        return description;
      }
      if (fallback == null || (lang == null && fallback.getLang() != null)) {
        fallback = description;
      }
    }
    return fallback;
  }
}
