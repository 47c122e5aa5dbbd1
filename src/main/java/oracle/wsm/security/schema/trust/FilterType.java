package oracle.wsm.security.schema.trust;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code filter} of a token attribute: the values (elements {@code value}) an inbound token's
 * attribute is compared with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterType")
public class FilterType {

  @XmlElement(name = "value")
  private List<String> value;

  /**
   * Returns the live list of filter values, never null.
   */
  public List<String> getValue() {
    if (value == null) {
      value = new ArrayList<String>();
    }
    return value;
  }
}
