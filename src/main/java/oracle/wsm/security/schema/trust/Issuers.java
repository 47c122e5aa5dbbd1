package oracle.wsm.security.schema.trust;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code issuers} element: the trusted token issuers, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IssuersType")
public class Issuers {

  @XmlElement(name = "issuer")
  private List<Issuer> issuer;

  /**
   * Returns the live list of issuers, never null.
   */
  public List<Issuer> getIssuer() {
    if (issuer == null) {
      issuer = new ArrayList<Issuer>();
    }
    return issuer;
  }
}
