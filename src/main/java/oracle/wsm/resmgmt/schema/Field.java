package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of a resource or sub-resource: its name and its values (elements {@code value}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldType")
public class Field {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlElement(name = "value")
  private List<String> value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the live list of values, never null.
   */
  public List<String> getValue() {
    if (value == null) {
      value = new ArrayList<String>();
    }
    return value;
  }
}
