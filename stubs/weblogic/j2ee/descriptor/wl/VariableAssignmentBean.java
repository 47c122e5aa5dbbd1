// Stand-in for the application server's deployment plan bean of one variable assignment.
package weblogic.j2ee.descriptor.wl;

/** Assigns a plan variable to a descriptor location (xpath) with an operation. */
public class VariableAssignmentBean {

  private final String name;
  private final String xpath;
  private final String operation;

  /**
   * @param name name of the assigned variable
   * @param xpath descriptor location
   * @param operation "add", "remove" or "replace" as written in the plan, or null when absent
   */
  public VariableAssignmentBean(String name, String xpath, String operation) {
    this.name = name;
    this.xpath = xpath;
    this.operation = operation;
  }

  public String getName() {
    return name;
  }

  public String getXpath() {
    return xpath;
  }

  public String getOperation() {
    return operation;
  }
}
