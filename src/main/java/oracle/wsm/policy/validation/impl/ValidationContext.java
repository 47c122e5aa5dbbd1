package oracle.wsm.policy.validation.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.IValidationError;

/**
 * A plain error list. The configuration map (such as a "level" entry) is accepted and not used:
 * every check runs at the one level this library has.
 */
public class ValidationContext implements IValidationContext {

  private final List<IValidationError> errors = new ArrayList<IValidationError>();

  public ValidationContext(Map<String, Object> config) {
  }

  @Override
  public void setProcessingContext(String processingContext) {
    // The errors carry their own text; the name of what is validated is not kept.
  }

  @Override
  public void addError(IValidationError error) {
    errors.add(error);
  }

  @Override
  public List<IValidationError> getValidationErrors() {
    return errors;
  }
}
