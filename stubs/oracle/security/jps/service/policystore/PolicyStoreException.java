// Stand-in for the security platform's policy store exception.
package oracle.security.jps.service.policystore;

import oracle.security.jps.JpsException;

/** A failure to read or change a policy store. */
public class PolicyStoreException extends JpsException {

  private static final long serialVersionUID = 1L;

  /** @param message what failed */
  public PolicyStoreException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause the underlying failure
   */
  public PolicyStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
