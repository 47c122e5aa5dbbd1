// Stand-in for the application server's deployment session helper. It reads a deployment plan XML
// file into the plan beans; no server is contacted.
package weblogic.deploy.api.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import weblogic.deploy.api.spi.WebLogicDeploymentConfiguration;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.j2ee.descriptor.wl.ModuleDescriptorBean;
import weblogic.j2ee.descriptor.wl.ModuleOverrideBean;
import weblogic.j2ee.descriptor.wl.VariableAssignmentBean;
import weblogic.j2ee.descriptor.wl.VariableBean;
import weblogic.j2ee.descriptor.wl.VariableDefinitionBean;

/**
 * Loads an application's deployment plan. The plan file has the root {@code deployment-plan} with
 * children {@code variable-definition/variable} (children {@code name}, {@code value}) and
 * {@code module-override/module-descriptor/variable-assignment} (children {@code name},
 * {@code xpath}, {@code operation}). Elements are matched by local name, in any namespace;
 * anything else in the file is ignored.
 */
public class SessionHelper {

  private File plan;
  private WebLogicDeploymentConfiguration configuration;

  private SessionHelper() {
  }

  /**
   * @return a token standing for a deployment manager not connected to any server
   */
  public static Object getDisconnectedDeploymentManager() {
    return new Object();
  }

  /**
   * @param deploymentManager the value of {@link #getDisconnectedDeploymentManager()}
   * @return a new helper
   */
  public static SessionHelper getInstance(Object deploymentManager) {
    return new SessionHelper();
  }

  /** Not kept: only the plan is read. */
  public void setApplication(File application) {
  }

  /** Not kept: only the plan is read. */
  public void setApplicationRoot(File applicationRoot) {
  }

  public void setPlan(File plan) {
    this.plan = plan;
  }

  /**
   * Reads the plan file.
   *
   * @throws IOException when the plan cannot be read or is not a deployment plan
   */
  public void initializeConfiguration() throws IOException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(plan).getDocumentElement();
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Cannot read deployment plan " + plan + ": " + e.getMessage(), e);
    }
    if (!"deployment-plan".equals(root.getLocalName())) {
      throw new IOException("Not a deployment plan: " + plan);
    }
    List<VariableBean> variables = new ArrayList<VariableBean>();
    for (Element definition : children(root, "variable-definition")) {
      for (Element variable : children(definition, "variable")) {
        variables.add(new VariableBean(text(variable, "name"), text(variable, "value")));
      }
    }
    List<ModuleOverrideBean> overrides = new ArrayList<ModuleOverrideBean>();
    for (Element override : children(root, "module-override")) {
      List<ModuleDescriptorBean> descriptors = new ArrayList<ModuleDescriptorBean>();
      for (Element descriptor : children(override, "module-descriptor")) {
        List<VariableAssignmentBean> assignments = new ArrayList<VariableAssignmentBean>();
        for (Element assignment : children(descriptor, "variable-assignment")) {
          assignments.add(new VariableAssignmentBean(text(assignment, "name"),
              text(assignment, "xpath"), text(assignment, "operation")));
        }
        descriptors.add(new ModuleDescriptorBean(
            assignments.toArray(new VariableAssignmentBean[0])));
      }
      overrides.add(new ModuleOverrideBean(descriptors.toArray(new ModuleDescriptorBean[0])));
    }
    configuration = new WebLogicDeploymentConfiguration(new DeploymentPlanBean(
        new VariableDefinitionBean(variables.toArray(new VariableBean[0])),
        overrides.toArray(new ModuleOverrideBean[0])));
  }

  /**
   * @return the loaded configuration, or null before {@link #initializeConfiguration()} succeeds
   *     and after {@link #close()}
   */
  public WebLogicDeploymentConfiguration getConfiguration() {
    return configuration;
  }

  /** Forgets the loaded configuration. */
  public void close() {
    configuration = null;
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static String text(Element parent, String localName) {
    List<Element> found = children(parent, localName);
    return found.isEmpty() ? null : found.get(0).getTextContent().trim();
  }
}
