package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a token issuer trust document, {@code tokenIssuerTrust}: its name (attribute
 * {@code name}, which is also the document's repository uri), a display name, the trusted issuers
 * and the token attribute rules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TokenIssuerTrustType", propOrder = { "displayName", "issuers", "tokenAttributeRules" })
@XmlRootElement(name = "tokenIssuerTrust")
public class TokenIssuerTrust {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "displayName")
  private String displayName;

  @XmlElement(name = "issuers")
  private Issuers issuers;

  @XmlElement(name = "tokenAttributeRules")
  private TokenAttributeRules tokenAttributeRules;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Issuers getIssuers() {
    return issuers;
  }

  public void setIssuers(Issuers issuers) {
    this.issuers = issuers;
  }

  public TokenAttributeRules getTokenAttributeRules() {
    return tokenAttributeRules;
  }

  public void setTokenAttributeRules(TokenAttributeRules tokenAttributeRules) {
    this.tokenAttributeRules = tokenAttributeRules;
  }
}
