package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of a {@code properties} document.
 */
@XmlType(name = "PropertiesType")
@XmlEnum
public enum PropertiesType {
  @XmlEnumValue("configuration")
  CONFIGURATION
}
