// Stand-in for the application server's group principal: a principal known only by its name.
package weblogic.security.principal;

import java.security.Principal;

/** A group principal, known by its name. */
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
}
