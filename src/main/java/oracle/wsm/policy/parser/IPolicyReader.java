/*
 * Parse methods in two styles: policy sets and intents come back as JAXB schema objects and fail
 * with JAXBException, while policies and assertion templates come back as model views and fail
 * with PolicyParseFailedException.
 */
package oracle.wsm.policy.parser;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.schema.sca11.Intent;
import oracle.wsm.policy.schema.sca11.PolicySet;

/**
 * Reads policy documents from their text.
 */
public interface IPolicyReader {

  PolicySet parsePolicySet(String document) throws JAXBException;

  Intent parseIntent(String document) throws JAXBException;

  IPolicy parsePolicy(String document) throws PolicyParseFailedException;

  /**
   * The only reader that takes a stream rather than a string.
   */
  IAssertionTemplate parseAssertionTemplate(InputStream document) throws PolicyParseFailedException;
}
