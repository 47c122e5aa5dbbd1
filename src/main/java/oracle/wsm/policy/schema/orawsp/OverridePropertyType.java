package oracle.wsm.policy.schema.orawsp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A configuration override of a policy reference: {@code orawsp:OverrideProperty} with the
 * attributes {@code name} and {@code value}.
 */
@XmlType(name = "OverridePropertyType")
@XmlAccessorType(XmlAccessType.FIELD)
public class OverridePropertyType {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlAttribute(name = "value")
  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
