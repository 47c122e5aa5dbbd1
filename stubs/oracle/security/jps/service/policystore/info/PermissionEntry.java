// Stand-in for the security platform's permission entry of a grant.
package oracle.security.jps.service.policystore.info;

/** A permission: class name, target name and actions. */
public class PermissionEntry {

  private final String className;
  private final String name;
  private final String actions;

  PermissionEntry(String className, String name, String actions) {
    this.className = className;
    this.name = name;
    this.actions = actions;
  }

  public String getClassName() {
    return className;
  }

  public String getName() {
    return name;
  }

  public String getActions() {
    return actions;
  }

  @Override
  public String toString() {
    return className + "(" + name + ", " + actions + ")";
  }
}
