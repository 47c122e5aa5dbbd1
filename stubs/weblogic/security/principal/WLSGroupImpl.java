// Stand-in for the application server's group principal: a principal known only by its name.
package weblogic.security.principal;

import java.security.Principal;

/** A group principal. Two are equal when they are of the same class and have the same name. */
public class WLSGroupImpl implements Principal {

  private final String name;

  /** @param name the group name */
  public WLSGroupImpl(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass()
        && name.equals(((WLSGroupImpl) other).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
