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

  private String processingContext;

  public ValidationContext(Map<String, Object> config) {
  }

  @Override
  public void setProcessingContext(String processingContext) {
    this.processingContext = processingContext;
  }

  @Override
  public void addError(IValidationError error) {
    errors.add(error);
  }

  @Override
  public List<IValidationError> getValidationErrors() {
    return errors;
  }

  @Override
  public String toString() {
    return "ValidationContext [" + processingContext + ", " + errors.size() + " errors]";
  }
}
