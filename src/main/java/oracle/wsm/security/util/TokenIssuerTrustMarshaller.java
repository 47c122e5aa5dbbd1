package oracle.wsm.security.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import oracle.wsm.security.schema.trust.TokenIssuerTrust;

/**
 * Reads and writes token issuer trust documents ({@code tokenIssuerTrust} in
 * {@code urn:wsm:security:trust}), both the repository documents and the export/import trust
 * files. Output is indented UTF-8 XML with a declaration.
 */
public class TokenIssuerTrustMarshaller {

  private static JAXBContext context = null;

  /**
   * Creates a marshaller; the JAXB context is built on the first call and shared.
   *
   * @throws JAXBException if the JAXB context cannot be built
   */
  public TokenIssuerTrustMarshaller() throws JAXBException {
    synchronized (TokenIssuerTrustMarshaller.class) {
      if (context == null) {
        context = JAXBContext.newInstance(TokenIssuerTrust.class);
      }
    }
  }

  /**
   * Marshals a trust document to a string.
   */
  public String marshal(TokenIssuerTrust trust) throws JAXBException {
    StringWriter writer = new StringWriter();
    marshal(trust, writer);
    return writer.toString();
  }

  /**
   * Marshals a trust document to a writer, which is left open.
   */
  public void marshal(TokenIssuerTrust trust, Writer writer) throws JAXBException {
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
    marshaller.marshal(trust, writer);
  }

  /**
   * Unmarshals a trust document from a string.
   *
   * @throws JAXBException if the text is null, not well formed, or not a trust document
   */
  public TokenIssuerTrust unmarshal(String document) throws JAXBException {
    if (document == null) {
      throw new JAXBException("No token issuer trust document");
    }
    return unmarshal(new StreamSource(new StringReader(document)));
  }

  /**
   * Unmarshals a trust document from a stream, which is left open.
   *
   * @throws JAXBException if the stream is not well formed XML or not a trust document
   */
  public TokenIssuerTrust unmarshal(InputStream stream) throws JAXBException {
    return unmarshal(new StreamSource(stream));
  }

  private TokenIssuerTrust unmarshal(Source source) throws JAXBException {
    Unmarshaller unmarshaller = context.createUnmarshaller();
    Object result = unmarshaller.unmarshal(source);
    if (!(result instanceof TokenIssuerTrust)) {
      throw new JAXBException("Not a token issuer trust document");
    }
    return (TokenIssuerTrust) result;
  }
}
