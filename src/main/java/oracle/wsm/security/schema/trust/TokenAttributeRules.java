package oracle.wsm.security.schema.trust;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code tokenAttributeRules} element: one rule per trusted DN, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TokenAttributeRulesType")
public class TokenAttributeRules {

  @XmlElement(name = "tokenAttributeRule")
  private List<TokenAttributeRule> tokenAttributeRule;

  /**
   * Returns the live list of rules, never null.
   */
  public List<TokenAttributeRule> getTokenAttributeRule() {
    if (tokenAttributeRule == null) {
      tokenAttributeRule = new ArrayList<TokenAttributeRule>();
    }
    return tokenAttributeRule;
  }
}
