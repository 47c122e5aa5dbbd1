/*
 * JAXB fills this from a field definition element's attributes; ResourceModel reads the names, and
 * uses the identity flags in document order to build a resource's repository key.
 */
package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of a model or sub-model. Identity fields, in document order, name the resource together
 * with its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldDefinitionType")
public class FieldDefinition {

  @XmlAttribute(name = "name", required = true)
  private String name;

  @XmlAttribute(name = "term", required = true)
  private Term term;

  /**
   * An absent attribute leaves the primitive false, so only fields marked identity enter the key.
   */
  @XmlAttribute(name = "identity")
  private boolean identity;

  @XmlAttribute(name = "required")
  private boolean required;

  @XmlAttribute(name = "multiple")
  private boolean multiple;

  public String getName() {
    return name;
  }

  public Term getTerm() {
    return term;
  }

  public boolean isIdentity() {
    return identity;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isMultiple() {
    return multiple;
  }
}
