package oracle.wsm.resmgmt.constants;

/**
 * Names of seeded resources and of configuration properties the commands look for.
 */
public final class ResourceConstants {

  private ResourceConstants() {
  }

  /**
   * Seeded resource instances, each {@code {model, instance}}.
   */
  public static final class SeedInstance {

    private SeedInstance() {
    }

    /** The enterprise default instance, which holds the configuration property definitions. */
    public static final String[] ENTERPRISE_DEFAULT = { "Enterprise", "default" };
  }

  /**
   * Configuration properties, each {@code {category, name}}.
   */
  public static final class Property {

    private Property() {
    }

    /**
     * Set for a context when its token issuer trust is kept in repository documents rather than
     * on the server.
     */
    public static final String[] TOKENISSUERTRUST_NAME = { "TokenIssuerTrust", "trust.document.name" };
  }
}
