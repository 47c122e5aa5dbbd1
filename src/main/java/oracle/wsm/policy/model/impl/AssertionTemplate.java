package oracle.wsm.policy.model.impl;

import org.w3c.dom.Element;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;
import oracle.wsm.xml.XMLUtils;

/**
 * An assertion template document's root element {@code orawsp:AssertionTemplate} with the
 * attribute {@code name}. Its assertion is not read.
 */
public class AssertionTemplate implements IAssertionTemplate {

  private final String name;

  public AssertionTemplate(Element root) {
    name = Policy.emptyToNull(root.getAttribute("name"));
  }

  /**
   * A template needs an NCName as its name.
   */
  @Override
  public void validate(IValidationContext context) {
    if (!XMLUtils.isValidNCName(name)) {
      context.addError(new ValidationError("DOCUMENT_NAME_INVALID", name));
    }
  }
}
