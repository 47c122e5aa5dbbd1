/**
 * JAXB classes of the WS-Policy namespace.
 */
@XmlSchema(namespace = PolicyConstants.WSP_NS, elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.wsm.policy.schema.wsp15;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import oracle.wsm.policy.constants.PolicyConstants;
