package oracle.wsm.xml;

/**
 * An XML document could not be read or written.
 */
public class XMLException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLException(String message, Throwable cause) {
    super(message, cause);
  }
}
