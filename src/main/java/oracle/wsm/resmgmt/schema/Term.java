package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What a model, sub-model or field stands for. Listings sort models in this order.
 */
@XmlType(name = "TermType")
@XmlEnum
public enum Term {
  ENTERPRISE,
  PLATFORM,
  DOMAIN,
  APPLICATION,
  SERVER,
  MODULE,
  SERVICE,
  REFERENCE,
  PORT,
  /** Any other field. */
  ATTRIBUTE
}
