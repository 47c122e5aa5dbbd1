// Stand-in for the security platform's context, which serves the configured services.
package oracle.security.jps;

import oracle.security.jps.service.policystore.PolicyStore;

/** The services of one security configuration; here only its policy store. */
public class JpsContext {

  private final PolicyStore policyStore;

  JpsContext(PolicyStore policyStore) {
    this.policyStore = policyStore;
  }

  /**
   * @param serviceType the service's type
   * @return the service, or null when the configuration offers none of that type
   */
  public Object getServiceInstance(Class<?> serviceType) {
    return serviceType == PolicyStore.class ? policyStore : null;
  }
}
