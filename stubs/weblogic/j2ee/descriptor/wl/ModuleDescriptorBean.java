// Stand-in for the application server's deployment plan bean of one module descriptor.
package weblogic.j2ee.descriptor.wl;

/** A module descriptor of a plan with its variable assignments. */
public class ModuleDescriptorBean {

  private final VariableAssignmentBean[] variableAssignments;

  /** @param variableAssignments the assignments in plan order */
  public ModuleDescriptorBean(VariableAssignmentBean[] variableAssignments) {
    this.variableAssignments = variableAssignments;
  }

  public VariableAssignmentBean[] getVariableAssignments() {
    return variableAssignments;
  }
}
