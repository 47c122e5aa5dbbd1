package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of resource a model describes; only deployable resources have sub-resources and
 * policy attachments.
 */
@XmlType(name = "KindType")
@XmlEnum
public enum Kind {
  CONTAINER,
  DEPLOYABLE
}
