package oracle.wsm.policy.parser;

/**
 * A policy document could not be parsed.
 */
public class PolicyParseFailedException extends Exception {

  private static final long serialVersionUID = 1L;

  public PolicyParseFailedException(String message) {
    super(message);
  }

  public PolicyParseFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
