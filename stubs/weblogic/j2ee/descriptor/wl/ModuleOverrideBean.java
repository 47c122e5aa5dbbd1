// Stand-in for the application server's deployment plan bean of one module override.
package weblogic.j2ee.descriptor.wl;

/** A module override of a plan with its module descriptors. */
public class ModuleOverrideBean {

  private final ModuleDescriptorBean[] moduleDescriptors;

  /** @param moduleDescriptors the descriptors in plan order */
  public ModuleOverrideBean(ModuleDescriptorBean[] moduleDescriptors) {
    this.moduleDescriptors = moduleDescriptors;
  }

  public ModuleDescriptorBean[] getModuleDescriptors() {
    return moduleDescriptors;
  }
}
