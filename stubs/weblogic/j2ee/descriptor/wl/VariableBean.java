// Stand-in for the application server's deployment plan bean of one variable (name and value).
package weblogic.j2ee.descriptor.wl;

/** A plan variable: its name and value. */
public class VariableBean {

  private final String name;
  private final String value;

  /**
   * @param name variable name
   * @param value variable value, or null
   */
  public VariableBean(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
