package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A resource model document, {@code resourceModel}: a sub-model at the top, with the kind of
 * resource it describes and its restriction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModelDefinitionType")
@XmlRootElement(name = "resourceModel")
public class ModelDefinition extends SubModelDefinition {

  @XmlAttribute(name = "kind", required = true)
  private Kind kind;

  @XmlAttribute(name = "restriction", required = true)
  private Restriction restriction;

  public Kind getKind() {
    return kind;
  }

  public Restriction getRestriction() {
    return restriction;
  }
}
