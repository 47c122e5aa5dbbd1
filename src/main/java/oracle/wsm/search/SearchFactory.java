package oracle.wsm.search;

import oracle.wsm.policy.schema.wsp15.PolicyReference;

/**
 * Builds the criteria for policies and global policy sets.
 */
public final class SearchFactory {

  private static final String POLICIES = "policies";
  private static final String POLICY_SETS = "policysets";
  private static final String GLOBAL = "global";

  private SearchFactory() {
  }

  /**
   * @param uri the policy URI
   * @return the criterion of that policy, {@code /policies/<uri>}
   */
  public static SearchCriterion getPolicy(String uri) {
    return new SearchCriterion(POLICIES, uri);
  }

  /**
   * @param reference a reference to a policy
   * @return the criterion of the referenced policy
   */
  public static SearchCriterion getPolicy(PolicyReference reference) {
    return getPolicy(reference.getURI());
  }

  /**
   * @param name the policy set name
   * @return the criterion of that global policy set, {@code /policysets/global/<name>}
   */
  public static SearchCriterion getGlobalPolicySet(String name) {
    return new SearchCriterion(POLICY_SETS, true, GLOBAL, name);
  }

  /**
   * @return the criterion of every global policy set, {@code /policysets/global/*}
   */
  public static SearchCriterion getGlobalPolicySets() {
    return getGlobalPolicySet(null);
  }
}
