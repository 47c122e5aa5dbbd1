// Stand-in for the security platform's permission entry of a grant.
package oracle.security.jps.service.policystore.info;

import java.util.Objects;

/** A permission: class name, target name and actions. Equal when all three are. */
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
  public boolean equals(Object other) {
    if (!(other instanceof PermissionEntry)) {
      return false;
    }
    PermissionEntry entry = (PermissionEntry) other;
    return Objects.equals(className, entry.className) && Objects.equals(name, entry.name)
        && Objects.equals(actions, entry.actions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, name, actions);
  }

  @Override
  public String toString() {
    return className + "(" + name + ", " + actions + ")";
  }
}
