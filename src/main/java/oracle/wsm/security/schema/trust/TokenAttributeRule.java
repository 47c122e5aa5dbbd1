package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The token attribute rule of one trusted DN, {@code tokenAttributeRule}: the DN (attribute
 * {@code identifier}), the NameId attribute ({@code nameId}) and the other attributes
 * ({@code attributes}), each with its filter and mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TokenAttributeRuleType", propOrder = { "nameId", "attributes" })
public class TokenAttributeRule {

  @XmlAttribute(name = "identifier")
  private String identifier;

  @XmlElement(name = "nameId")
  private AttributeType nameId;

  @XmlElement(name = "attributes")
  private AttributesType attributes;

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public AttributeType getNameId() {
    return nameId;
  }

  public void setNameId(AttributeType nameId) {
    this.nameId = nameId;
  }

  public AttributesType getAttributes() {
    return attributes;
  }

  public void setAttributes(AttributesType attributes) {
    this.attributes = attributes;
  }
}
