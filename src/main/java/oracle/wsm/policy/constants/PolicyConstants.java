package oracle.wsm.policy.constants;

import javax.xml.namespace.QName;

/**
 * Namespaces and qualified names of the policy documents. The orawsp namespace is this library's
 * own choice for its extensions (category, status, description, constraint and overrides).
 */
public final class PolicyConstants {

  /** SCA 1.1 policy namespace: policy sets and intents. */
  public static final String SCA_NS = "http://docs.oasis-open.org/ns/opencsa/sca/200912";

  /** WS-Policy namespace: policies and policy references. */
  public static final String WSP_NS = "http://www.w3.org/ns/ws-policy";

  /** Extension namespace. */
  public static final String ORAWSP_NS = "urn:wsm:policy:orawsp";

  private PolicyConstants() {
  }

  /**
   * Element and attribute names. An attribute name without a namespace is an unqualified
   * attribute of a document's root element, as search criteria compare them.
   */
  public static final class QNames {

    /** Root element of a policy set document. */
    public static final QName SCA_POLICY_SET_QNAME = new QName(SCA_NS, "policySet");

    /** Root element of a policy document. */
    public static final QName POLICY_QNAME = new QName(WSP_NS, "Policy");

    /** Root element of an assertion template document. */
    public static final QName ASSERTION_TEMPLATE_QNAME = new QName(ORAWSP_NS, "AssertionTemplate");

    /** The category attribute of a policy. */
    public static final QName CATEGORY_ATTR_QNAME = new QName(ORAWSP_NS, "category");

    /** The appliesTo attribute of a policy set. */
    public static final QName APPLIES_TO_ATTR_QNAME = new QName("appliesTo");

    /** The name attribute of a token issuer trust document. */
    public static final QName TOKEN_ISSUER_TRUST_NAME_ATTR_QNAME = new QName("name");

    private QNames() {
    }
  }
}
