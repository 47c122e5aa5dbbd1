package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlType;

/**
 * A sub-resource (module, service, reference or port), named after its sub-model.
 */
@XmlType(name = "SubInstanceType")
public class SubInstance extends Instance {
}
