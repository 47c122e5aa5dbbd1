package oracle.wsm.policy.schema.sca11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An intent: the root element {@code sca:intent} with the attribute {@code name}.
 */
@XmlRootElement(name = "intent")
@XmlType(name = "Intent")
@XmlAccessorType(XmlAccessType.FIELD)
public class Intent {

  @XmlAttribute(name = "name")
  private String name;

  public String getName() {
    return name;
  }
}
