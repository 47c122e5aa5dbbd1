package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A configuration property, named by name and category: its plain values and its groups of
 * values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType", propOrder = { "value", "values" })
public class Property {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlAttribute(name = "category", required = true)
  private String category;

  @XmlElement(name = "value")
  private List<String> value;

  @XmlElement(name = "values")
  private List<Values> values;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * Returns the live list of plain values, never null.
   */
  public List<String> getValue() {
    if (value == null) {
      value = new ArrayList<String>();
    }
    return value;
  }

  /**
   * Returns the live list of value groups, never null.
   */
  public List<Values> getValues() {
    if (values == null) {
      values = new ArrayList<Values>();
    }
    return values;
  }
}
