package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The definition of a configuration property: its values are the defaults, and it says the type
 * of the values, whether several values and whether groups of values are allowed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyDefinitionType")
public class PropertyDefinition extends Property {

  @XmlAttribute(name = "type", required = true)
  private ValueType type;

  @XmlAttribute(name = "multiple")
  private boolean multiple;

  @XmlAttribute(name = "group")
  private boolean group;

  public ValueType getType() {
    return type;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public boolean isGroup() {
    return group;
  }
}
