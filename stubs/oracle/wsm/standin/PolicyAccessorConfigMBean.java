// Stand-in for the management interface of the server's policy accessor configuration, which holds
// the token issuer trust (trusted DNs per issuer) and the token attribute rules of trusted DNs.
package oracle.wsm.standin;

import javax.management.openmbean.TabularData;

/**
 * Management interface of {@link PolicyAccessorConfig}. Every attribute is a table keyed by
 * "key"; see {@link PolicyAccessorConfig} for the table types.
 */
public interface PolicyAccessorConfigMBean {

  /** @return issuer to trusted DNs of SAML sender-vouches tokens */
  TabularData getSamlSvTrustedDns();

  /** @param value issuer to trusted DNs of SAML sender-vouches tokens, replacing all */
  void setSamlSvTrustedDns(TabularData value);

  /** @return issuer to trusted DNs of SAML holder-of-key tokens */
  TabularData getSamlHokTrustedDns();

  /** @param value issuer to trusted DNs of SAML holder-of-key tokens, replacing all */
  void setSamlHokTrustedDns(TabularData value);

  /** @return JWT issuer to its key kinds ("dns.jwt", "sks.jwt") to their values */
  TabularData getJwtTrustedIssuers();

  /** @param value JWT issuer to its key kinds to their values, replacing all */
  void setJwtTrustedIssuers(TabularData value);

  /** @return DN to token attribute to filter values */
  TabularData getTokenAttributesFilters();

  /** @param value DN to token attribute to filter values, replacing all */
  void setTokenAttributesFilters(TabularData value);

  /** @return DN to token attribute to mapping entries */
  TabularData getTokenAttributesMappings();

  /** @param value DN to token attribute to mapping entries, replacing all */
  void setTokenAttributesMappings(TabularData value);

  /**
   * Drops every issuer not named, and the attribute rules of every DN that no kept issuer lists.
   *
   * @param issuersToKeep the issuers to keep; null keeps none
   */
  void revokeTokenIssuerTrust(String[] issuersToKeep);
}
