package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The configuration property definitions held by the enterprise default instance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DefinitionsType")
public class Definitions {

  @XmlElement(name = "definition")
  private List<PropertyDefinition> definition;

  /**
   * Returns the live list of definitions, never null.
   */
  public List<PropertyDefinition> getDefinition() {
    if (definition == null) {
      definition = new ArrayList<PropertyDefinition>();
    }
    return definition;
  }
}
