package oracle.wsm.security.schema.trust;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code attributes} element of a rule: the token attributes other than NameId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesType")
public class AttributesType {

  @XmlElement(name = "attribute")
  private List<AttributeType> attribute;

  /**
   * Returns the live list of attributes, never null.
   */
  public List<AttributeType> getAttribute() {
    if (attribute == null) {
      attribute = new ArrayList<AttributeType>();
    }
    return attribute;
  }
}
