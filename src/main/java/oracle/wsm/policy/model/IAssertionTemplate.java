package oracle.wsm.policy.model;

import oracle.wsm.policy.validation.IValidationContext;

/**
 * An assertion template read from an {@code orawsp:AssertionTemplate} document.
 */
public interface IAssertionTemplate {

  /**
   * Adds an error to the context for each problem of the template.
   */
  void validate(IValidationContext context);
}
