// Stand-in for the application server's user principal: a principal known only by its name.
package weblogic.security.principal;

import java.security.Principal;

/** A user principal. Two are equal when they are of the same class and have the same name. */
public class WLSUserImpl implements Principal {

  private final String name;

  /** @param name the user name */
  public WLSUserImpl(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass()
        && name.equals(((WLSUserImpl) other).name);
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
