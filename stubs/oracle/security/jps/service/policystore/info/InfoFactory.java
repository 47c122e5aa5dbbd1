// Stand-in for the security platform's factory of policy information entries.
package oracle.security.jps.service.policystore.info;

/** Creates policy information entries. */
public final class InfoFactory {

  private InfoFactory() {
  }

  /**
   * @param permissionClass permission class name
   * @param target permission target name
   * @param actions permission actions, or null
   * @return the entry
   */
  public static PermissionEntry newPermissionEntry(String permissionClass, String target,
      String actions) {
    return new PermissionEntry(permissionClass, target, actions);
  }
}
