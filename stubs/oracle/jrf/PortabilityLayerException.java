// Stand-in for the server runtime's exception that reports a platform which cannot be determined.
package oracle.jrf;

/**
 * Thrown when the server platform cannot be determined.
 */
public class PortabilityLayerException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public PortabilityLayerException(String message) {
    super(message);
  }
}
