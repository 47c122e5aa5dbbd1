package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One trusted issuer, {@code issuer}: its name and token type (attributes {@code name} and
 * {@code tokentype}, the token type being one of the
 * {@link oracle.wsm.security.util.TokenIssuerTrustValidator.TokenType} strings) and its trusted
 * keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IssuerType")
public class Issuer {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "tokentype")
  private String tokentype;

  @XmlElement(name = "trustedKeys")
  private TrustedKeysType trustedKeys;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTokentype() {
    return tokentype;
  }

  public void setTokentype(String tokentype) {
    this.tokentype = tokentype;
  }

  public TrustedKeysType getTrustedKeys() {
    return trustedKeys;
  }

  public void setTrustedKeys(TrustedKeysType trustedKeys) {
    this.trustedKeys = trustedKeys;
  }
}
