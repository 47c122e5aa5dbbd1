/*
 * JAXB binds this class to a policy set document: the parser unmarshals text into it and marshals
 * it back after callers change it through the setters and the child list. With FIELD access JAXB
 * reads and writes the fields directly, so the setters and the lazy getter serve callers only. A
 * set read with no references keeps a null list until the getter is called. The package declares
 * the sca, wsp and orawsp prefixes used on output.
 */
package oracle.wsm.policy.schema.sca11;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.schema.wsp15.PolicyReference;

/**
 * A global policy set: the root element {@code sca:policySet} with the unqualified attributes
 * {@code name}, {@code appliesTo} and {@code attachTo}, the extension attributes
 * {@code orawsp:status} ({@code enabled} or {@code disabled}), {@code orawsp:description} and
 * {@code orawsp:constraint}, and {@code wsp:PolicyReference} children.
 */
@XmlRootElement(name = "policySet")
@XmlType(name = "PolicySet")
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicySet {

  /**
   * Only wsp:PolicyReference children are bound, so a set read from text and written again loses
   * any other child elements it had.
   */
  @XmlElements({ @XmlElement(name = "PolicyReference", namespace = PolicyConstants.WSP_NS, type = PolicyReference.class) })
  private List<Object> policySetReferenceOrIntentMapOrPolicyReference;

  /**
   * An attribute without a namespace stays unqualified even though the package makes elements
   * qualified; criteria such as APPLIES_TO_ATTR_QNAME look for it without a namespace.
   */
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "appliesTo")
  private String appliesTo;

  @XmlAttribute(name = "attachTo")
  private String attachTo;

  /**
   * A null value writes no attribute, so a set with no status set carries no orawsp:status.
   */
  @XmlAttribute(name = "status", namespace = PolicyConstants.ORAWSP_NS)
  private String status;

  @XmlAttribute(name = "description", namespace = PolicyConstants.ORAWSP_NS)
  private String description;

  @XmlAttribute(name = "constraint", namespace = PolicyConstants.ORAWSP_NS)
  private String constraint;

  /**
   * The live list of the set's children; only {@link PolicyReference} elements are kept.
   */
  public List<Object> getPolicySetReferenceOrIntentMapOrPolicyReference() {
    // Created on demand so callers can always add to it; when JAXB reads a document, it fills the
    // field directly.
    if (null == policySetReferenceOrIntentMapOrPolicyReference) {
      policySetReferenceOrIntentMapOrPolicyReference = new ArrayList<Object>();
    }
    return policySetReferenceOrIntentMapOrPolicyReference;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAppliesTo() {
    return appliesTo;
  }

  public void setAppliesTo(String appliesTo) {
    this.appliesTo = appliesTo;
  }

  public String getAttachTo() {
    return attachTo;
  }

  public void setAttachTo(String attachTo) {
    this.attachTo = attachTo;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getConstraint() {
    return constraint;
  }

  public void setConstraint(String constraint) {
    this.constraint = constraint;
  }
}
