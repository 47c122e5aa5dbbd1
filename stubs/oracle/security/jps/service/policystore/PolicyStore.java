// Stand-in for the security platform's policy store: an XML policy store over one jazn-data file.
package oracle.security.jps.service.policystore;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.security.jps.service.policystore.info.CodeSourceEntry;
import oracle.security.jps.service.policystore.info.PermissionEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A policy store kept in a jazn-data file, read when opened and written back after every change.
 * The file shape (elements found by name at any depth below the root):
 * <pre>
 * &lt;jazn-data&gt;
 *   &lt;policy-store&gt;&lt;applications&gt;&lt;application&gt;
 *     &lt;name&gt;wsm-pm&lt;/name&gt;
 *     &lt;app-roles&gt;&lt;app-role&gt;
 *       &lt;name&gt;policy.Accessor&lt;/name&gt;
 *       &lt;members&gt;&lt;member&gt;&lt;class&gt;<i>principal class</i>&lt;/class&gt;&lt;name&gt;<i>n</i>&lt;/name&gt;&lt;/member&gt;&lt;/members&gt;
 *     &lt;/app-role&gt;&lt;/app-roles&gt;
 *   &lt;/application&gt;&lt;/applications&gt;&lt;/policy-store&gt;
 *   &lt;jazn-policy&gt;&lt;grant&gt;
 *     &lt;grantee&gt;&lt;codesource&gt;&lt;url&gt;<i>url</i>&lt;/url&gt;&lt;/codesource&gt;&lt;/grantee&gt;
 *     &lt;permissions&gt;&lt;permission&gt;
 *       &lt;class&gt;<i>c</i>&lt;/class&gt;&lt;name&gt;<i>target</i>&lt;/name&gt;&lt;actions&gt;<i>a</i>&lt;/actions&gt;
 *     &lt;/permission&gt;&lt;/permissions&gt;
 *   &lt;/grant&gt;&lt;/jazn-policy&gt;
 * &lt;/jazn-data&gt;
 * </pre>
 * Whitespace between elements is not kept: the file is written back indented.
 */
public class PolicyStore {

  private final File location;
  private final Document document;

  /**
   * Opens the store.
   *
   * @param location the jazn-data file
   * @param create whether a missing file is created as an empty store
   * @throws PolicyStoreException when the file is missing (and not to be created) or unreadable
   */
  public PolicyStore(File location, boolean create) throws PolicyStoreException {
    this.location = location;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      if (location.isFile()) {
        document = factory.newDocumentBuilder().parse(location);
        dropWhitespace(document.getDocumentElement());
      } else if (create) {
        document = factory.newDocumentBuilder().newDocument();
        document.appendChild(document.createElement("jazn-data"));
        save();
      } else {
        throw new PolicyStoreException("No policy store at " + location);
      }
    } catch (PolicyStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new PolicyStoreException("Cannot read policy store " + location + ": " + e, e);
    }
  }

  /**
   * @param applicationName the application's name
   * @return the application's policy
   * @throws PolicyStoreException when the store has no such application
   */
  public ApplicationPolicy getApplicationPolicy(String applicationName)
      throws PolicyStoreException {
    for (Element application : elements(document.getDocumentElement(), "application")) {
      if (applicationName.equals(childText(application, "name"))) {
        return new ApplicationPolicy(this, application);
      }
    }
    throw new PolicyStoreException("No application policy " + applicationName + " in "
        + location);
  }

  /**
   * Grants permissions to a code source and writes the store.
   *
   * @param grantee not kept: the grant goes to the code source alone
   * @param codeSource the code source
   * @param permissions the permissions
   * @throws PolicyObjectAlreadyExistsException when a grant to that code source holds every one
   *     of the permissions already
   * @throws PolicyStoreException when the store cannot be written
   */
  public void grant(Principal grantee, CodeSourceEntry codeSource,
      List<PermissionEntry> permissions) throws PolicyStoreException {
    for (Element grant : elements(document.getDocumentElement(), "grant")) {
      if (elements(grant, "principal").isEmpty()
          && codeSource.getURL().equals(text(elements(grant, "url")))
          && holdsAll(grant, permissions)) {
        throw new PolicyObjectAlreadyExistsException("Grant to " + codeSource.getURL() + " of "
            + permissions + " exists already");
      }
    }
    List<Element> policies = elements(document.getDocumentElement(), "jazn-policy");
    Element policy = policies.isEmpty()
        ? append(document.getDocumentElement(), "jazn-policy", null) : policies.get(0);
    Element grant = append(policy, "grant", null);
    append(append(append(grant, "grantee", null), "codesource", null), "url",
        codeSource.getURL());
    Element permissionsElement = append(grant, "permissions", null);
    for (PermissionEntry entry : permissions) {
      Element permission = append(permissionsElement, "permission", null);
      append(permission, "class", entry.getClassName());
      append(permission, "name", entry.getName());
      if (entry.getActions() != null) {
        append(permission, "actions", entry.getActions());
      }
    }
    save();
  }

  private static boolean holdsAll(Element grant, List<PermissionEntry> permissions) {
    for (PermissionEntry entry : permissions) {
      boolean held = false;
      for (Element permission : elements(grant, "permission")) {
        held |= entry.getClassName().equals(childText(permission, "class"))
            && entry.getName().equals(childText(permission, "name"))
            && Objects.equals(entry.getActions(), childText(permission, "actions"));
      }
      if (!held) {
        return false;
      }
    }
    return true;
  }

  /** Writes the document back to the file. */
  void save() throws PolicyStoreException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(location));
    } catch (Exception e) {
      throw new PolicyStoreException("Cannot write policy store " + location + ": " + e, e);
    }
  }

  /** Appends a child element, with text when not null. */
  static Element append(Element parent, String name, String text) {
    Element child = parent.getOwnerDocument().createElement(name);
    if (text != null) {
      child.setTextContent(text);
    }
    parent.appendChild(child);
    return child;
  }

  /** Elements of the name at any depth below the parent, in document order. */
  static List<Element> elements(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    NodeList list = parent.getElementsByTagName(name);
    for (int i = 0; i < list.getLength(); i++) {
      result.add((Element) list.item(i));
    }
    return result;
  }

  /** Trimmed text of the first direct child of the name, or null. */
  static String childText(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
        return n.getTextContent().trim();
      }
    }
    return null;
  }

  private static String text(List<Element> found) {
    return found.isEmpty() ? null : found.get(0).getTextContent().trim();
  }

  private static void dropWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
        node.removeChild(child);
      } else {
        dropWhitespace(child);
      }
      child = next;
    }
  }
}
