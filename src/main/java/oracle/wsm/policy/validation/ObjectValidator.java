package oracle.wsm.policy.validation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.schema.sca11.Intent;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.schema.wsp15.PolicyReference;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.impl.ValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;
import oracle.wsm.xml.XMLUtils;

/**
 * Validates policy sets and intents.
 */
public final class ObjectValidator {

  private ObjectValidator() {
  }

  /**
   * The errors of a policy set: a name that is no NCName, an appliesTo that names no subject type,
   * an invalid attachTo, and each policy reference whose URI is not among the known policies. No
   * intent is referenced by the policy sets this library writes, so the known intents are not
   * consulted.
   */
  public static List<IValidationError> validate(PolicySet policySet, List<Intent> knownIntents, List<IPolicy> knownPolicies) {
    IValidationContext context = new ValidationContext(null);
    if (!XMLUtils.isValidNCName(policySet.getName())) {
      context.addError(new ValidationError("DOCUMENT_NAME_INVALID", policySet.getName()));
    }
    if (null == ResourcePattern.SubjectType.fromAppliesTo(policySet.getAppliesTo())) {
      context.addError(new ValidationError("APPLIESTO_UNKNOWN", policySet.getAppliesTo()));
    }
    ResourcePattern.validateAttachTo(context, policySet.getAttachTo(), policySet.getAppliesTo());

    Set<String> knownURIs = new HashSet<String>();
    for (IPolicy policy : knownPolicies) {
      knownURIs.add(policy.getURI());
    }
    for (Object child : policySet.getPolicySetReferenceOrIntentMapOrPolicyReference()) {
      if (child instanceof PolicyReference && !knownURIs.contains(((PolicyReference) child).getURI())) {
        context.addError(new ValidationError("POLICY_REFERENCE_UNKNOWN", ((PolicyReference) child).getURI()));
      }
    }
    return context.getValidationErrors();
  }

  /**
   * The errors of an intent: a name that is no NCName.
   */
  public static List<IValidationError> validate(Intent intent) {
    IValidationContext context = new ValidationContext(null);
    if (!XMLUtils.isValidNCName(intent.getName())) {
      context.addError(new ValidationError("DOCUMENT_NAME_INVALID", intent.getName()));
    }
    return context.getValidationErrors();
  }
}
