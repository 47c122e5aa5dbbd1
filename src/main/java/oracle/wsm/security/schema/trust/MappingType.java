/*
 * A JAXB bean bound by field, with two string fields. Getters and setters read and write those
 * fields directly with no checks, so a field stays null when its element is absent.
 */
package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code mapping} of a token attribute: the user attribute and the user mapping attribute,
 * each optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappingType", propOrder = { "userAttribute", "userMappingAttribute" })
public class MappingType {

  // The class's propOrder writes this element before userMappingAttribute.
  @XmlElement(name = "userAttribute")
  private String userAttribute;

  @XmlElement(name = "userMappingAttribute")
  private String userMappingAttribute;

  public String getUserAttribute() {
    return userAttribute;
  }

  public void setUserAttribute(String userAttribute) {
    this.userAttribute = userAttribute;
  }

  public String getUserMappingAttribute() {
    return userMappingAttribute;
  }

  public void setUserMappingAttribute(String userMappingAttribute) {
    this.userMappingAttribute = userMappingAttribute;
  }
}
