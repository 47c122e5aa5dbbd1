// Stand-in for the security platform's application policy: the app roles of one application in a
// jazn-data file (see PolicyStore for the file shape).
package oracle.security.jps.service.policystore;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * The app roles of one application. Each membership change is written back to the store's file.
 * A member becomes an instance of its {@code class} when that is a principal class with a public
 * constructor taking the name; otherwise a principal that keeps the class name as written.
 */
public class ApplicationPolicy {

  private final PolicyStore store;
  private final Element application;

  ApplicationPolicy(PolicyStore store, Element application) {
    this.store = store;
    this.application = application;
  }

  /**
   * @param roleName app role name
   * @return whether the application has the app role
   * @throws PolicyStoreException never; declared as the store does
   */
  public boolean containsAppRole(String roleName) throws PolicyStoreException {
    return findRole(roleName) != null;
  }

  /**
   * @param roleName app role name
   * @return a copy of the role's members in file order
   * @throws PolicyStoreException when the application has no such role
   */
  public List<Principal> getAppRolesMembers(String roleName) throws PolicyStoreException {
    List<Principal> members = new ArrayList<Principal>();
    for (Element member : PolicyStore.elements(role(roleName), "member")) {
      members.add(toPrincipal(PolicyStore.childText(member, "class"),
          PolicyStore.childText(member, "name")));
    }
    return members;
  }

  /**
   * Adds a member to the role unless it is a member already.
   *
   * @param principal the member
   * @param roleName app role name
   * @throws PolicyStoreException when there is no such role or the file cannot be written
   */
  public void addPrincipalToAppRole(Principal principal, String roleName)
      throws PolicyStoreException {
    Element role = role(roleName);
    if (findMember(role, principal) == null) {
      Element members = PolicyStore.elements(role, "members").isEmpty()
          ? PolicyStore.append(role, "members", null)
          : PolicyStore.elements(role, "members").get(0);
      Element member = PolicyStore.append(members, "member", null);
      PolicyStore.append(member, "class", className(principal));
      PolicyStore.append(member, "name", principal.getName());
      store.save();
    }
  }

  /**
   * Removes a member from the role; a principal that is no member is ignored.
   *
   * @param principal the member
   * @param roleName app role name
   * @throws PolicyStoreException when there is no such role or the file cannot be written
   */
  public void removePrincipalFromAppRole(Principal principal, String roleName)
      throws PolicyStoreException {
    Element member = findMember(role(roleName), principal);
    if (member != null) {
      member.getParentNode().removeChild(member);
      store.save();
    }
  }

  private Element findRole(String roleName) {
    for (Element role : PolicyStore.elements(application, "app-role")) {
      if (roleName.equals(PolicyStore.childText(role, "name"))) {
        return role;
      }
    }
    return null;
  }

  private Element role(String roleName) throws PolicyStoreException {
    Element role = findRole(roleName);
    if (role == null) {
      throw new PolicyStoreException("No app role " + roleName);
    }
    return role;
  }

  private static Element findMember(Element role, Principal principal) {
    for (Element member : PolicyStore.elements(role, "member")) {
      if (Objects.equals(className(principal), PolicyStore.childText(member, "class"))
          && principal.getName().equals(PolicyStore.childText(member, "name"))) {
        return member;
      }
    }
    return null;
  }

  private static String className(Principal principal) {
    return principal instanceof OtherPrincipal
        ? ((OtherPrincipal) principal).className : principal.getClass().getName();
  }

  private static Principal toPrincipal(String className, String name) {
    try {
      Class<?> type = Class.forName(className);
      if (Principal.class.isAssignableFrom(type)) {
        return (Principal) type.getConstructor(String.class).newInstance(name);
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      // not a principal class known here: kept by its class name
    }
    return new OtherPrincipal(className, name);
  }

  /** A member whose class is not a principal class known here. */
  private static final class OtherPrincipal implements Principal {

    private final String className;
    private final String name;

    OtherPrincipal(String className, String name) {
      this.className = className;
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }
}
