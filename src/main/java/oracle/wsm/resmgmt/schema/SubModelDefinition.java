package oracle.wsm.resmgmt.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sub-model (element {@code model}): its name, term, fields and own sub-models. A module
 * sub-model is named {@code <type>Module}; its service and reference sub-models are named after
 * the port type and hold the port sub-model first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubModelDefinitionType", propOrder = { "field", "model" })
public class SubModelDefinition {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlAttribute(name = "term", required = true)
  private Term term;

  @XmlElement(name = "field")
  private List<FieldDefinition> field;

  @XmlElement(name = "model")
  private List<SubModelDefinition> model;

  public String getName() {
    return name;
  }

  public Term getTerm() {
    return term;
  }

  /**
   * Returns the live list of fields, never null.
   */
  public List<FieldDefinition> getField() {
    if (field == null) {
      field = new ArrayList<FieldDefinition>();
    }
    return field;
  }

  /**
   * Returns the live list of sub-models, never null.
   */
  public List<SubModelDefinition> getModel() {
    if (model == null) {
      model = new ArrayList<SubModelDefinition>();
    }
    return model;
  }
}
