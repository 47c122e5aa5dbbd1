// Stand-in for the security platform's base checked exception.
package oracle.security.jps;

/** A failure of the security platform. */
public class JpsException extends Exception {

  private static final long serialVersionUID = 1L;

  /** @param message what failed */
  public JpsException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause the underlying failure
   */
  public JpsException(String message, Throwable cause) {
    super(message, cause);
  }
}
