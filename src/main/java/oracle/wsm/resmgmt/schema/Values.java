package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of values of a configuration property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValuesType")
public class Values {

  @XmlAttribute(name = "group", required = true)
  private String group;

  @XmlElement(name = "value")
  private List<String> value;

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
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
