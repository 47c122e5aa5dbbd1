package oracle.wsm.policy.validation;

import java.util.List;

/**
 * Collects the errors of one validation run.
 */
public interface IValidationContext {

  /**
   * Names what is being validated, such as "policySet" or "Policy".
   */
  void setProcessingContext(String processingContext);

  void addError(IValidationError error);

  /**
   * The errors added so far, in order; empty when the document is valid.
   */
  List<IValidationError> getValidationErrors();
}
