/*
 * One object serves as both reader and writer. Policy sets and intents go through one JAXB context
 * that is built on first use. Policies and assertion templates are parsed to a DOM. Their root
 * element is checked against the expected qualified name and then wrapped in a model object that
 * reads only root attributes.
 */
package oracle.wsm.policy.parser.impl;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.impl.AssertionTemplate;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.schema.sca11.Intent;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.xml.XMLUtils;

/**
 * Reads and writes policy sets and intents with JAXB, and reads policies and assertion templates
 * from their DOM.
 */
public class PolicyParser implements IPolicyReader, IPolicyWriter {

  /**
   * The factory shares one instance of this parser with every caller, so getContext is
   * synchronized and builds this at most once; a failing newInstance leaves it null, and the next
   * call tries again.
   */
  private JAXBContext context;

  private synchronized JAXBContext getContext() throws JAXBException {
    if (null == context) {
      context = JAXBContext.newInstance(PolicySet.class, Intent.class);
    }
    return context;
  }

  @Override
  public PolicySet parsePolicySet(String document) throws JAXBException {
    // A new unmarshaller is made for each call; if the text is an intent rather than a policy set,
    // unmarshalling succeeds because the context knows both classes, and the cast then throws
    // ClassCastException.
    return (PolicySet) getContext().createUnmarshaller().unmarshal(new StringReader(document));
  }

  @Override
  public Intent parseIntent(String document) throws JAXBException {
    return (Intent) getContext().createUnmarshaller().unmarshal(new StringReader(document));
  }

  @Override
  public String write(PolicySet policySet) throws JAXBException {
    Marshaller marshaller = getContext().createMarshaller();
    // Indented output, so a written policy set is readable text.
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    StringWriter writer = new StringWriter();
    marshaller.marshal(policySet, writer);
    return writer.toString();
  }

  @Override
  public IPolicy parsePolicy(String document) throws PolicyParseFailedException {
    return new Policy(root(new InputSource(new StringReader(document)), PolicyConstants.QNames.POLICY_QNAME));
  }

  @Override
  public IAssertionTemplate parseAssertionTemplate(InputStream document) throws PolicyParseFailedException {
    return new AssertionTemplate(root(new InputSource(document), PolicyConstants.QNames.ASSERTION_TEMPLATE_QNAME));
  }

  private static Element root(InputSource source, QName expected) throws PolicyParseFailedException {
    Element root = XMLUtils.getDocFromInputSource(source, true).getDocumentElement();
    QName name = DeSerializerUtil.getQName(root);
    // QName equality compares namespace and local part, not prefix; a root without a namespace
    // gets namespace "" from getQName and so never matches these namespaced names.
    if (!expected.equals(name)) {
      throw new PolicyParseFailedException("Expected the element " + expected + " but found " + name);
    }
    return root;
  }
}
