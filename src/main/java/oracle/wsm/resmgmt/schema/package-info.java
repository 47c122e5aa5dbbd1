/**
 * JAXB classes of the resource documents (namespace {@code urn:wsm:resmgmt}). Elements are
 * qualified, attributes are not. Three document shapes:
 * <pre>
 * &lt;resourceModel xmlns="urn:wsm:resmgmt" name="Application" term="APPLICATION"
 *     kind="DEPLOYABLE" restriction="NONE"&gt;
 *   &lt;field name="platform" term="PLATFORM" identity="true" required="true"/&gt;
 *   &lt;model name="webModule" term="MODULE"&gt;
 *     &lt;model name="service" term="SERVICE"&gt;
 *       &lt;model name="port" term="PORT"&gt;&lt;field name="address" term="ATTRIBUTE"/&gt;&lt;/model&gt;
 *     &lt;/model&gt;
 *   &lt;/model&gt;
 * &lt;/resourceModel&gt;
 *
 * &lt;resource xmlns="urn:wsm:resmgmt" name="app1" model="Application"&gt;
 *   &lt;field name="platform"&gt;&lt;value&gt;weblogic&lt;/value&gt;&lt;/field&gt;
 *   &lt;resource name="m1" model="webModule"&gt;
 *     &lt;resource name="s1" model="service"&gt;
 *       &lt;resource name="p1" model="port"&gt;
 *         &lt;wsp:PolicyReference URI="..."/&gt;
 *       &lt;/resource&gt;
 *     &lt;/resource&gt;
 *   &lt;/resource&gt;
 * &lt;/resource&gt;
 *
 * &lt;properties xmlns="urn:wsm:resmgmt" resource="weblogic/base_domain" type="configuration"&gt;
 *   &lt;property name="..." category="..."&gt;
 *     &lt;value&gt;...&lt;/value&gt;
 *     &lt;values group="g1"&gt;&lt;value&gt;...&lt;/value&gt;&lt;/values&gt;
 *   &lt;/property&gt;
 * &lt;/properties&gt;
 * </pre>
 * A resource may also hold {@code descriptions} and, for the enterprise default instance,
 * {@code definitions} of the configuration properties.
 */
@XmlSchema(namespace = "urn:wsm:resmgmt", elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.wsm.resmgmt.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
