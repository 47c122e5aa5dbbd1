// Stand-in for the security platform's policy service helpers: opens an XML policy store.
package oracle.security.jps.internal.api.policystore;

import java.io.File;
import java.util.Map;

import oracle.security.jps.JpsException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.PolicyStoreType;

/** Opens policy stores. */
public final class PolicyServiceUtils {

  private PolicyServiceUtils() {
  }

  /**
   * Opens a policy store.
   *
   * @param type only {@link PolicyStoreType#XML}
   * @param properties {@code location}: the jazn-data file (required); {@code create}: "true" to
   *     create a missing file as an empty store
   * @param context unused; pass null
   * @return the store
   * @throws JpsException when the store cannot be opened
   */
  public static PolicyStore getPolicyStore(PolicyStoreType type, Map<String, String> properties,
      Object context) throws JpsException {
    String location = properties.get("location");
    if (type != PolicyStoreType.XML || location == null) {
      throw new PolicyStoreException("An XML policy store needs a location");
    }
    return new PolicyStore(new File(location), Boolean.parseBoolean(properties.get("create")));
  }
}
