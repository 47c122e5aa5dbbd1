package oracle.wsm.security.schema.trust;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code trustedKeys} element of an issuer: its key identifiers, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustedKeysType")
public class TrustedKeysType {

  @XmlElement(name = "keyIdentifier")
  private List<KeyIdentifierType> keyIdentifier;

  /**
   * Returns the live list of key identifiers, never null.
   */
  public List<KeyIdentifierType> getKeyIdentifier() {
    if (keyIdentifier == null) {
      keyIdentifier = new ArrayList<KeyIdentifierType>();
    }
    return keyIdentifier;
  }
}
