// Stand-in for the application server's deployment plan bean holding the plan's variables.
package weblogic.j2ee.descriptor.wl;

/** The plan's variable definitions. */
public class VariableDefinitionBean {

  private final VariableBean[] variables;

  /** @param variables the variables in plan order */
  public VariableDefinitionBean(VariableBean[] variables) {
    this.variables = variables;
  }

  public VariableBean[] getVariables() {
    return variables;
  }
}
