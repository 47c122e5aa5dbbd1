// Stand-in for the application server's deployment plan bean (the root of a deployment plan).
package weblogic.j2ee.descriptor.wl;

/** A deployment plan: its variable definitions and module overrides. */
public class DeploymentPlanBean {

  private final VariableDefinitionBean variableDefinition;
  private final ModuleOverrideBean[] moduleOverrides;

  /**
   * @param variableDefinition the variables (never null; empty when the plan has none)
   * @param moduleOverrides the module overrides in plan order
   */
  public DeploymentPlanBean(VariableDefinitionBean variableDefinition,
      ModuleOverrideBean[] moduleOverrides) {
    this.variableDefinition = variableDefinition;
    this.moduleOverrides = moduleOverrides;
  }

  public VariableDefinitionBean getVariableDefinition() {
    return variableDefinition;
  }

  public ModuleOverrideBean[] getModuleOverrides() {
    return moduleOverrides;
  }
}
