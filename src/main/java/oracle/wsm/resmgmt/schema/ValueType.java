package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of the values of a configuration property. {@code INTERVAL} is a whole number of
 * seconds; {@code STRING} values are not checked.
 */
@XmlType(name = "ValueType")
@XmlEnum
public enum ValueType {
  STRING,
  BOOLEAN,
  INTEGER,
  INTERVAL,
  URI
}
