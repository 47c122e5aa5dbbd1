package oracle.wsm.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the message bundles of the library by short name: "cli" (command messages and error
 * texts) and "policydescription" (descriptions of policy subject types). Each bundle is a
 * properties resource beside this class, e.g. oracle/wsm/resources/cli.properties.
 */
public final class ResourceManager {

  private static final String BASE = ResourceManager.class.getPackage().getName() + ".";

  private ResourceManager() {
  }

  /**
   * Returns the named bundle for the locale.
   *
   * @param name the short bundle name, "cli" or "policydescription"
   * @param locale the locale wanted
   * @return the bundle
   * @throws java.util.MissingResourceException when no bundle of that name exists
   */
  public static ResourceBundle getBundle(String name, Locale locale) {
    return ResourceBundle.getBundle(BASE + name, locale, ResourceManager.class.getClassLoader());
  }
}
