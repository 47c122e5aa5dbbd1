// Stand-in for the security platform's exception for a policy object that exists already.
package oracle.security.jps.service.policystore;

/** Thrown when a policy object to create exists already. */
public class PolicyObjectAlreadyExistsException extends PolicyStoreException {

  private static final long serialVersionUID = 1L;

  /** @param message which object exists */
  public PolicyObjectAlreadyExistsException(String message) {
    super(message);
  }
}
