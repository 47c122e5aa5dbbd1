// Stand-in for the server-side algorithm that computes the policies in effect on a policy
// subject; it reads the global policy sets of a local IDocumentManager instead.
package oracle.wsm.standin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.schema.wsp15.PolicyReference;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IAlgorithmProcessor;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;

/**
 * Computes effective policies from the repository's committed global policy sets.
 * <p>
 * A subject is written as {@code <subject type>:<terms>}, where the terms follow the attachTo
 * grammar of {@link ResourcePattern} with the subject's own values, e.g.
 * {@code ws-service:Domain("base_domain") and Server("s1") and Application("app1")}. Without the
 * type prefix, policy sets of every subject type are considered. A policy set applies when it is
 * not disabled, its appliesTo is the subject's type, and each of its attachTo terms names a kind
 * the subject has, with a pattern matching the subject's value ({@code *} is any run of
 * characters).
 * <p>
 * The result holds {@code <uri>#direct} for each direct attachment and
 * {@code <uri>#global/<policy set name>} for each enabled reference of an applying policy set,
 * unless a direct attachment has the same URI; each value is the policy URI.
 */
public class EffectivePolicyProcessor implements IAlgorithmProcessor {

  private final IDocumentManager manager;

  public EffectivePolicyProcessor(IDocumentManager manager) {
    this.manager = manager;
  }

  @Override
  public Map<String, String> calculateEffectivePolicies(String subject, Map<String, Map<String, String>> directAttachments)
      throws IOException, URISyntaxException {
    Map<String, String> effective = new TreeMap<String, String>();
    for (String uri : directAttachments.keySet()) {
      new URI(uri);
      effective.put(uri + "#direct", uri);
    }

    int colon = subject.indexOf(':');
    String type = colon < 0 ? null : subject.substring(0, colon).trim();
    Map<String, String> subjectTerms = ResourcePattern.disassembleAttachToExpression(subject.substring(colon + 1), null);
    if (null == subjectTerms) {
      return effective;
    }
    for (String document : globalPolicySets().values()) {
      PolicySet policySet = parse(document);
      if ("disabled".equals(policySet.getStatus()) || !applies(policySet, type, subjectTerms)) {
        continue;
      }
      for (Object child : policySet.getPolicySetReferenceOrIntentMapOrPolicyReference()) {
        if (child instanceof PolicyReference) {
          PolicyReference reference = (PolicyReference) child;
          if (!"disabled".equals(reference.getStatus()) && !directAttachments.containsKey(reference.getURI())) {
            effective.put(reference.getURI() + "#global/" + policySet.getName(), reference.getURI());
          }
        }
      }
    }
    return effective;
  }

  private Map<String, String> globalPolicySets() throws IOException, URISyntaxException {
    try {
      return manager.retrieveDocuments(new SearchExpression().add(SearchFactory.getGlobalPolicySets()).getString(), null);
    } catch (ParseException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private static PolicySet parse(String document) throws IOException {
    try {
      return PolicySerializerDeSerializerFactory.getPolicyReader(1).parsePolicySet(document);
    } catch (JAXBException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private static boolean applies(PolicySet policySet, String type, Map<String, String> subjectTerms) {
    if (null != type) {
      ResourcePattern.SubjectType subjectType = ResourcePattern.SubjectType.getSubjectType(type);
      if (null == subjectType || !subjectType.getAppliesTo().equalsIgnoreCase(policySet.getAppliesTo())) {
        return false;
      }
    }
    Map<String, String> terms = ResourcePattern.disassembleAttachToExpression(policySet.getAttachTo(), null);
    if (null == terms) {
      return false;
    }
    for (Map.Entry<String, String> term : terms.entrySet()) {
      String value = subjectTerms.get(term.getKey());
      if (null == value || !value.matches(glob(term.getValue()))) {
        return false;
      }
    }
    return true;
  }

  private static String glob(String pattern) {
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("\\*", -1)) {
      regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
    }
    return regex.toString();
  }
}
