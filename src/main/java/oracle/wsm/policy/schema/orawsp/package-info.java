/**
 * JAXB classes of the extension (orawsp) namespace.
 */
@XmlSchema(namespace = PolicyConstants.ORAWSP_NS, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.wsm.policy.schema.orawsp;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import oracle.wsm.policy.constants.PolicyConstants;
