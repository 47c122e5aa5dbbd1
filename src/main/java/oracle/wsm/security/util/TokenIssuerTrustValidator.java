package oracle.wsm.security.util;

/**
 * The values a token issuer trust document uses: token types, key types, key value types and the
 * token attribute names with a slot of their own. These are the strings written to both the
 * repository documents and the export/import trust file, so a file reads on either path.
 */
public final class TokenIssuerTrustValidator {

  private TokenIssuerTrustValidator() {
  }

  /**
   * Token types of an issuer ({@code issuer/@tokentype}).
   */
  public enum TokenType {
    SamlSV("saml.sv"),
    SamlHok("saml.hok"),
    JWT("jwt");

    private final String tokenType;

    TokenType(String tokenType) {
      this.tokenType = tokenType;
    }

    public String getTokenType() {
      return tokenType;
    }
  }

  /**
   * Key types of a trusted key ({@code keyIdentifier/@keytype}).
   */
  public enum KeyType {
    X509Certificate("x509certificate"),
    SymmetricKey("symmetrickey");

    private final String keyType;

    KeyType(String keyType) {
      this.keyType = keyType;
    }

    public String getKeyType() {
      return keyType;
    }
  }

  /**
   * Value types of a trusted key ({@code keyIdentifier/@valuetype}): a certificate's subject DN or
   * keystore alias, or the CSF key name of a symmetric key.
   */
  public enum KeyValueType {
    DN("dn"),
    ALIAS("alias"),
    CSFKey("csfKey");

    private final String valueType;

    KeyValueType(String valueType) {
      this.valueType = valueType;
    }

    public String getValueType() {
      return valueType;
    }
  }

  /**
   * Token attributes held in a slot of their own in a rule: the NameId, named {@code name-id} on
   * the command line.
   */
  public enum TokenAttribute {
    NameId("name-id");

    private final String attributeName;

    TokenAttribute(String attributeName) {
      this.attributeName = attributeName;
    }

    public String getAttributeName() {
      return attributeName;
    }
  }
}
