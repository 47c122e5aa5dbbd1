package oracle.wsm.policy.model;

import oracle.wsm.policy.validation.IValidationContext;

/**
 * A policy read from a WS-Policy {@code Policy} document.
 */
public interface IPolicy {

  /**
   * The policy URI (the {@code Name} attribute), or null when absent.
   */
  String getURI();

  /**
   * The category (the {@code orawsp:category} attribute), or null when absent.
   */
  String getCategory();

  /**
   * Adds an error to the context for each problem of the policy.
   */
  void validate(IValidationContext context);
}
