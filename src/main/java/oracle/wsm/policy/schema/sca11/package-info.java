/**
 * JAXB classes of the SCA 1.1 policy namespace: policy sets and intents.
 */
@XmlSchema(namespace = PolicyConstants.SCA_NS, elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {
    @XmlNs(prefix = "sca", namespaceURI = PolicyConstants.SCA_NS),
    @XmlNs(prefix = "wsp", namespaceURI = PolicyConstants.WSP_NS),
    @XmlNs(prefix = "orawsp", namespaceURI = PolicyConstants.ORAWSP_NS) })
package oracle.wsm.policy.schema.sca11;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import oracle.wsm.policy.constants.PolicyConstants;
