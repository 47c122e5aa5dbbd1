package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.wsm.policy.schema.wsp15.PolicyReference;

/**
 * What a resource and its sub-resources share: a name, the name of its (sub-)model, its fields,
 * the policies attached to it and its sub-resources (elements {@code resource}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstanceType", propOrder = { "field", "policyReference", "resource" })
public class Instance {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlAttribute(name = "model", required = true)
  private String model;

  @XmlElement(name = "field")
  private List<Field> field;

  @XmlElement(name = "PolicyReference", namespace = "http://www.w3.org/ns/ws-policy")
  private List<PolicyReference> policyReference;

  @XmlElement(name = "resource")
  private List<SubInstance> resource;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  /**
   * Returns the live list of fields, never null.
   */
  public List<Field> getField() {
    if (field == null) {
      field = new ArrayList<Field>();
    }
    return field;
  }

  /**
   * Returns the live list of attached policies, never null.
   */
  public List<PolicyReference> getPolicyReference() {
    if (policyReference == null) {
      policyReference = new ArrayList<PolicyReference>();
    }
    return policyReference;
  }

  /**
   * Returns the live list of sub-resources, never null.
   */
  public List<SubInstance> getResource() {
    if (resource == null) {
      resource = new ArrayList<SubInstance>();
    }
    return resource;
  }
}
