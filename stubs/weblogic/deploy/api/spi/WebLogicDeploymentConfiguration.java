// Stand-in for the application server's deployment configuration, which gives the loaded plan.
package weblogic.deploy.api.spi;

import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;

/** The configuration of an application with its deployment plan. */
public class WebLogicDeploymentConfiguration {

  private final DeploymentPlanBean plan;

  /** @param plan the loaded plan */
  public WebLogicDeploymentConfiguration(DeploymentPlanBean plan) {
    this.plan = plan;
  }

  public DeploymentPlanBean getPlan() {
    return plan;
  }
}
