// Stand-in for the application server's user principal: a principal known only by its name.
package weblogic.security.principal;

import java.security.Principal;

/** A user principal, known by its name. */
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
}
