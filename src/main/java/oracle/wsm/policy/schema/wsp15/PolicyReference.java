package oracle.wsm.policy.schema.wsp15;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.schema.orawsp.OverridePropertyType;

/**
 * A {@code wsp:PolicyReference}: the attribute {@code URI} names the policy; the extension
 * attributes {@code orawsp:category} and {@code orawsp:status} ({@code enabled} or
 * {@code disabled}) and the {@code orawsp:OverrideProperty} children belong to this library.
 */
@XmlType(name = "PolicyReference")
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyReference {

  @XmlElement(name = "OverrideProperty", namespace = PolicyConstants.ORAWSP_NS)
  private List<OverridePropertyType> overrideProperty;

  @XmlAttribute(name = "URI", required = true)
  private String uri;

  @XmlAttribute(name = "category", namespace = PolicyConstants.ORAWSP_NS)
  private String category;

  @XmlAttribute(name = "status", namespace = PolicyConstants.ORAWSP_NS)
  private String status;

  /**
   * The live list of configuration overrides.
   */
  public List<OverridePropertyType> getOverrideProperty() {
    if (null == overrideProperty) {
      overrideProperty = new ArrayList<OverridePropertyType>();
    }
    return overrideProperty;
  }

  public String getURI() {
    return uri;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
