package oracle.wsm.policy.validation;

/**
 * One problem found while validating a document.
 */
public interface IValidationError {

  /**
   * The localized text of the problem, ready to show.
   */
  String getErrorMessage();
}
