package oracle.wsm.policy.model.impl;

import org.w3c.dom.Element;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;

/**
 * A policy document's root element {@code wsp:Policy}, with the attributes {@code Name} (the policy
 * URI) and {@code orawsp:category}. Its assertions are not read.
 */
public class Policy implements IPolicy {

  private final String uri;

  private final String category;

  public Policy(Element root) {
    uri = emptyToNull(root.getAttribute("Name"));
    category = emptyToNull(root.getAttributeNS(PolicyConstants.ORAWSP_NS, PolicyConstants.QNames.CATEGORY_ATTR_QNAME.getLocalPart()));
  }

  @Override
  public String getURI() {
    return uri;
  }

  @Override
  public String getCategory() {
    return category;
  }

  /**
   * A policy needs its URI and its category.
   */
  @Override
  public void validate(IValidationContext context) {
    if (null == uri) {
      context.addError(new ValidationError("POLICY_URI_REQUIRED"));
    } else if (null == category) {
      context.addError(new ValidationError("POLICY_CATEGORY_REQUIRED", uri));
    }
  }

  static String emptyToNull(String value) {
    return null == value || value.isEmpty() ? null : value;
  }
}
