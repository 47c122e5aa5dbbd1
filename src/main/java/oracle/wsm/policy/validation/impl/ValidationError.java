package oracle.wsm.policy.validation.impl;

import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.resources.policydescription.PolicyDescriptionBundle;

/**
 * An error whose text comes from the "policydescription" bundle.
 */
public class ValidationError implements IValidationError {

  private final String message;

  /**
   * @param key a key of the "policydescription" bundle
   * @param arguments its MessageFormat arguments
   */
  public ValidationError(String key, Object... arguments) {
    message = PolicyDescriptionBundle.getMessage(key, arguments);
  }

  @Override
  public String getErrorMessage() {
    return message;
  }
}
