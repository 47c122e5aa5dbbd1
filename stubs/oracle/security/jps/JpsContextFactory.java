// Stand-in for the security platform's context factory. It reads the configuration file named by
// the system property oracle.security.jps.config and serves the policy store that file points to.
package oracle.security.jps;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.security.jps.internal.api.policystore.PolicyServiceUtils;
import oracle.security.jps.service.policystore.PolicyStoreType;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates contexts from the configuration file named by the system property
 * {@code oracle.security.jps.config}. The file shape (root name free):
 * <pre>
 * &lt;jpsConfig&gt;
 *   &lt;policyStore location="system-jazn-data.xml"/&gt;
 * &lt;/jpsConfig&gt;
 * </pre>
 * The first {@code policyStore} element names the jazn-data file, relative to the configuration
 * file's folder unless absolute; that file must exist.
 */
public final class JpsContextFactory {

  /** System property naming the configuration file. */
  private static final String CONFIG_PROPERTY = "oracle.security.jps.config";

  private JpsContextFactory() {
  }

  /**
   * @return a factory
   * @throws JpsException never; declared as the platform does
   */
  public static JpsContextFactory getContextFactory() throws JpsException {
    return new JpsContextFactory();
  }

  /**
   * Reads the configuration file now and opens its policy store.
   *
   * @return the context
   * @throws JpsException when the property is unset or the file or store cannot be read
   */
  public JpsContext getContext() throws JpsException {
    String config = System.getProperty(CONFIG_PROPERTY);
    if (config == null) {
      throw new JpsException("System property " + CONFIG_PROPERTY + " is not set");
    }
    File configFile = new File(config);
    NodeList stores;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      stores = factory.newDocumentBuilder().parse(configFile).getElementsByTagName("policyStore");
    } catch (Exception e) {
      throw new JpsException("Cannot read security configuration " + configFile + ": " + e, e);
    }
    String location = stores.getLength() == 0
        ? "" : ((Element) stores.item(0)).getAttribute("location");
    if (location.isEmpty()) {
      throw new JpsException("No policyStore location in " + configFile);
    }
    File store = new File(location);
    if (!store.isAbsolute()) {
      store = new File(configFile.getAbsoluteFile().getParentFile(), location);
    }
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("location", store.getPath());
    properties.put("create", "false");
    return new JpsContext(PolicyServiceUtils.getPolicyStore(PolicyStoreType.XML, properties,
        null));
  }
}
