package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The descriptions of a resource, one per language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescriptionsType")
public class Descriptions {

  @XmlElement(name = "description")
  private List<Description> description;

  /**
   * Returns the live list of descriptions, never null.
   */
  public List<Description> getDescription() {
    if (description == null) {
      description = new ArrayList<Description>();
    }
    return description;
  }
}
