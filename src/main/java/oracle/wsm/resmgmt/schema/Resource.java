package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A resource document, {@code resource}: an instance of a model, with optional descriptions and,
 * for the enterprise default instance, the definitions of the configuration properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", propOrder = { "descriptions", "definitions" })
@XmlRootElement(name = "resource")
public class Resource extends Instance {

  @XmlElement(name = "descriptions")
  private Descriptions descriptions;

  @XmlElement(name = "definitions")
  private Definitions definitions;

  public Descriptions getDescriptions() {
    return descriptions;
  }

  public void setDescriptions(Descriptions descriptions) {
    this.descriptions = descriptions;
  }

  public Definitions getDefinitions() {
    return definitions;
  }

  public void setDefinitions(Definitions definitions) {
    this.definitions = definitions;
  }
}
