/**
 * JAXB classes of a token issuer trust document (namespace {@code urn:wsm:security:trust}).
 *
 * <p>The same schema serves the repository document and the trust file written by export and read
 * by import. Elements are qualified, attributes are not. Shape:</p>
 * <pre>
 * &lt;tokenIssuerTrust xmlns="urn:wsm:security:trust" name="trust1"&gt;
 *   &lt;displayName&gt;Trust one&lt;/displayName&gt;
 *   &lt;issuers&gt;
 *     &lt;issuer name="www.example.com" tokentype="saml.sv"&gt;
 *       &lt;trustedKeys&gt;
 *         &lt;keyIdentifier keytype="x509certificate" valuetype="dn"&gt;CN=signer&lt;/keyIdentifier&gt;
 *       &lt;/trustedKeys&gt;
 *     &lt;/issuer&gt;
 *   &lt;/issuers&gt;
 *   &lt;tokenAttributeRules&gt;
 *     &lt;tokenAttributeRule identifier="CN=signer"&gt;
 *       &lt;nameId&gt;&lt;filter&gt;&lt;value&gt;*@example.com&lt;/value&gt;&lt;/filter&gt;&lt;/nameId&gt;
 *       &lt;attributes&gt;
 *         &lt;attribute name="mail"&gt;
 *           &lt;filter&gt;&lt;value&gt;a*&lt;/value&gt;&lt;/filter&gt;
 *           &lt;mapping&gt;&lt;userAttribute&gt;mail&lt;/userAttribute&gt;
 *             &lt;userMappingAttribute&gt;uid&lt;/userMappingAttribute&gt;&lt;/mapping&gt;
 *         &lt;/attribute&gt;
 *       &lt;/attributes&gt;
 *     &lt;/tokenAttributeRule&gt;
 *   &lt;/tokenAttributeRules&gt;
 * &lt;/tokenIssuerTrust&gt;
 * </pre>
 */
@XmlSchema(namespace = "urn:wsm:security:trust", elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
