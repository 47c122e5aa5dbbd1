/*
 * Tests resource registration and editing through RepositoryCommands on an in-memory repository,
 * reading the committed document for app1 back from KEY. A resource is a tree of instances three
 * levels below the application. A sub-resource is addressed by five strings, as in P1 and P2, the
 * last being the port name. register commits app1 with its ports in one session. modify opens a
 * new session on app1 and leaves it for the test to edit and commit. failure checks the error code
 * on the last message and returns all messages, so the individual validation messages can be
 * checked too.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.policy.schema.wsp15.PolicyReference;
import oracle.wsm.resmgmt.ResourceInstance;
import oracle.wsm.resmgmt.ResourceMarshaller;
import oracle.wsm.resmgmt.schema.Instance;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.standin.InMemoryDocumentManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The resource commands through RepositoryCommands as the shell calls them, over the seeded
 * repository stand-in.
 */
public class ResourceCommandsTest {

  private static final String KEY = "/resource/Application/weblogic/base_domain/app1";
  private static final String[] P1 = { "web", "m1", "service", "s1", "p1" };
  private static final String[] P2 = { "web", "m1", "service", "s1", "p2" };

  private InMemoryDocumentManager repository;
  private RepositoryCommands commands;

  private interface Command {
    List<String> run() throws Exception;
  }

  @Before
  public void setUp() {
    SessionClientFactory.getInstance().setSessionClient(null);
    repository = new InMemoryDocumentManager();
    commands = new RepositoryCommands(repository);
  }

  /** The messages of the failed command; the last one is the error. */
  private static List<String> failure(String code, Command command) throws Exception {
    try {
      command.run();
    } catch (CommandLineException e) {
      List<String> messages = e.getMessages();
      assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith(code));
      return messages;
    }
    throw new AssertionError("expected " + code);
  }

  private Resource stored() throws Exception {
    String document = repository.retrieveDocuments(KEY, null).get(KEY);
    // Null when no document is stored, as after unregistering app1.
    return null == document ? null : new ResourceMarshaller().unmarshal(document, Resource.class);
  }

  private static Instance child(Instance parent, int index) {
    return parent.getResource().get(index);
  }

  /** The first port of the first service of the first module. */
  private Instance port() throws Exception {
    // Follows index 0 through three levels, so it depends on the order in which ports were stored.
    return child(child(child(stored(), 0), 0), 0);
  }

  /** Commits app1 with the given ports. */
  private void register(String[]... ports) throws Exception {
    commands.beginRepositorySession();
    commands.registerResource("app1", null, "weblogic", "base_domain");
    for (String[] p : ports) {
      commands.registerSubResource(p[0], p[1], p[2], p[3], p[4]);
    }
    commands.commitRepositorySession();
  }

  private void modify() throws Exception {
    commands.beginRepositorySession();
    commands.modifyResource("app1", null, "weblogic", "base_domain");
  }

  @Test
  public void registerAndUnregisterResource() throws Exception {
    commands.beginRepositorySession();
    List<String> messages = commands.registerResource("app1", null, "WebLogic", "base_domain");
    // With no type given, the first message reports that Application is used by default.
    assertEquals(Formatter.formatMessage("RESOURCE_TYPE_DEFAULT", "Application"), messages.get(0));
    commands.commitRepositorySession();
    // The platform given as WebLogic is stored in lower case.
    assertEquals("weblogic", ResourceInstance.getField(stored(), "platform"));

    commands.beginRepositorySession();
    commands.unregisterResource("app1", "Application", "weblogic", "base_domain");
    commands.commitRepositorySession();
    assertNull(stored());
  }

  @Test
  public void invalidResourceInputs() throws Exception {
    commands.beginRepositorySession();
    // Validation collects every problem, here the invalid type and name, before the final error
    // code.
    List<String> messages = failure("WSM-15044", () -> commands.registerResource("1app", "Platform", null, null));
    assertTrue(messages.contains(Formatter.formatMessage("RESOURCE_TYPE_INVALID", "Platform")));
    assertTrue(messages.contains(Formatter.formatMessage("RESOURCE_NAME_INVALID", "1app")));
    // A missing name, an unknown platform and a blank domain are each reported in one failure.
    messages = failure("WSM-15045", () -> commands.unregisterResource(null, null, "unknown", " "));
    assertTrue(messages.contains(Formatter.formatMessage("RESOURCE_NAME_REQUIRED")));
    assertTrue(messages.contains(Formatter.formatMessage("PLATFORM_TYPE_INVALID", "unknown")));
    assertTrue(messages.contains(Formatter.formatMessage("DOMAIN_NAME_REQUIRED")));
  }

  @Test
  public void modifyResourceAndSetFields() throws Exception {
    register(P1);
    modify();
    // Null path arguments target the application itself; a field may take several values, stored
    // space-separated as s1 s2.
    commands.setResourceField("server", new String[] { "s1", "s2" }, null, null, null, null, null);
    commands.setResourceField("address", new String[] { "http://h/p1" }, P1[0], P1[1], P1[2], P1[3], P1[4]);
    // The domain field cannot be set, and address takes only one value. Both refusals leave the
    // session open for the commit below.
    failure("WSM-15053", () -> commands.setResourceField("domain", new String[] { "d" }, null, null, null, null, null));
    failure("WSM-15052", () -> commands.setResourceField("address", new String[] { "a", "b" }, P1[0], P1[1], P1[2], P1[3], P1[4]));
    commands.commitRepositorySession();
    assertEquals("s1 s2", ResourceInstance.getField(stored(), "server"));
    assertEquals("http://h/p1", ResourceInstance.getField(port(), "address"));
  }

  @Test
  public void registerAndUnregisterSubResources() throws Exception {
    register(P1, P2);
    // Both ports sit under one service of module m1.
    assertEquals(2, child(child(stored(), 0), 0).getResource().size());

    modify();
    // A path that reuses module m1 with another first element is refused with WSM-15048.
    failure("WSM-15048", () -> commands.registerSubResource("jar", "m1", "service", "s1", "p1"));
    commands.unregisterSubResource(P1[0], P1[1], P1[2], P1[3], P1[4]);
    commands.commitRepositorySession();
    // With p1 gone, p2 is the first port.
    assertEquals("p2", port().getName());

    // The last port goes with its emptied service and module.
    modify();
    commands.unregisterSubResource(P2[0], P2[1], P2[2], P2[3], P2[4]);
    commands.commitRepositorySession();
    assertTrue(stored().getResource().isEmpty());
  }

  @Test
  public void attachEnableOverrideAndDetachPolicy() throws Exception {
    register(P1);
    modify();
    commands.attachResourcePolicy("oracle/p1", P1[0], P1[1], P1[2], P1[3], P1[4]);
    // Status and overrides are set on the port's reference to oracle/p1, and the committed status
    // reads disabled.
    commands.enableResourcePolicy("oracle/p1", P1[0], P1[1], P1[2], P1[3], P1[4], false);
    commands.setResourcePolicyOverride("oracle/p1", "k", "v", P1[0], P1[1], P1[2], P1[3], P1[4]);
    commands.commitRepositorySession();
    PolicyReference reference = port().getPolicyReference().get(0);
    assertEquals("disabled", reference.getStatus());
    assertEquals("v", reference.getOverrideProperty().get(0).getValue());

    modify();
    List<String> messages = commands.setResourcePolicyOverride("oracle/p1", "k", null, P1[0], P1[1], P1[2], P1[3], P1[4]);
    // A null value removes the override, and the first message reports the removal.
    assertEquals(Formatter.formatMessage("CONFIG_OVERRIDE_REMOVED", "k", "oracle/p1"), messages.get(0));
    commands.enableResourcePolicy("oracle/p1", P1[0], P1[1], P1[2], P1[3], P1[4], true);
    commands.commitRepositorySession();
    reference = port().getPolicyReference().get(0);
    assertEquals("enabled", reference.getStatus());
    assertTrue(reference.getOverrideProperty().isEmpty());

    modify();
    commands.detachResourcePolicy("oracle/p1", P1[0], P1[1], P1[2], P1[3], P1[4]);
    commands.commitRepositorySession();
    assertTrue(port().getPolicyReference().isEmpty());
  }

  @Test
  public void listAndDisplayResources() throws Exception {
    register(P1);
    modify();
    commands.attachResourcePolicy("oracle/p1", P1[0], P1[1], P1[2], P1[3], P1[4]);
    // Inside the session the pending copy is shown.
    assertTrue(commands.displayResource("app1", null, "weblogic", "base_domain").toString().contains("oracle/p1"));
    commands.commitRepositorySession();

    String all = String.join("\n", commands.listResources(null, null, null, null));
    // Without filters every resource is listed, including entries that show as PLATFORM.
    assertTrue(all, all.contains("weblogic/base_domain/app1") && all.contains("PLATFORM"));
    // The name pattern APP* matches app1, so matching ignores case, and the Application type
    // filter leaves out PLATFORM entries.
    String apps = String.join("\n", commands.listResources("Application", "APP*", "weblogic", null));
    assertTrue(apps, apps.contains("weblogic/base_domain/app1") && !apps.contains("PLATFORM"));

    List<String> display = commands.displayResource("app1", "Application", "weblogic", "base_domain");
    assertTrue(display.contains(Formatter.formatMessage("SUB_RESOURCE_NAME", "port", "p1")));
    assertTrue(display.toString(), display.toString().contains("oracle/p1"));
  }

  @Test
  public void subResourcePathThatDoesNotResolve() throws Exception {
    register(P1);
    modify();
    // A path naming a port or service that is not there fails with WSM-15054 for edits, while
    // unregistering through an unknown first element or module fails with WSM-15050.
    failure("WSM-15054", () -> commands.setResourceField("address", new String[] { "x" }, "web", "m1", "service", "s1", "p9"));
    failure("WSM-15054", () -> commands.attachResourcePolicy("oracle/p1", "web", "m1", "service", "s9", "p1"));
    failure("WSM-15050", () -> commands.unregisterSubResource("ejb", "m1", "service", "s1", "p1"));
    failure("WSM-15050", () -> commands.unregisterSubResource("web", "m2", "service", "s1", "p1"));
  }
}
