package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Who manages the instances of a model: {@code NONE} lets the resource commands register them,
 * {@code SYSTEM} leaves them to seeding and configuration.
 */
@XmlType(name = "RestrictionType")
@XmlEnum
public enum Restriction {
  NONE,
  SYSTEM
}
