package oracle.wsm.policy.parser;

import javax.xml.bind.JAXBException;

import oracle.wsm.policy.schema.sca11.PolicySet;

/**
 * Writes policy documents as text.
 */
public interface IPolicyWriter {

  String write(PolicySet policySet) throws JAXBException;
}
