/*
 * JAXB fills this from one description element: its text becomes the value and its xml:lang
 * attribute the language.
 */
package oracle.wsm.resmgmt.schema;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A description text in one language ({@code xml:lang}, absent for the fallback text).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescriptionType")
public class Description {

  @XmlValue
  private String value;

  /**
   * localizedDescription matches only the part before the first hyphen or underscore, so a tag
   * such as "en-US" serves an English locale.
   */
  @XmlAttribute(name = "lang", namespace = XMLConstants.XML_NS_URI)
  private String lang;

  public String getValue() {
    return value;
  }

  public String getLang() {
    return lang;
  }
}
