package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A configuration document, {@code properties}: the properties set for one resource, named by
 * attribute {@code resource} (the portable form of its context, e.g. {@code weblogic/base_domain}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesDocumentType")
@XmlRootElement(name = "properties")
public class Properties {

  @XmlAttribute(name = "resource", required = true)
  private String resource;

  @XmlAttribute(name = "type")
  private PropertiesType type;

  @XmlElement(name = "property")
  private List<Property> property;

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setType(PropertiesType type) {
    this.type = type;
  }

  /**
   * Returns the live list of properties, never null.
   */
  public List<Property> getProperty() {
    if (property == null) {
      property = new ArrayList<Property>();
    }
    return property;
  }
}
