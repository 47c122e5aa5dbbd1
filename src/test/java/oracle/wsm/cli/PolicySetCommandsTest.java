/*
 * Drives global policy set commands through RepositoryCommands on an in-memory repository: create,
 * clone, modify, attach policy references with overrides, delete, list, validate, and the
 * detachable-policy query. Changes are made in a repository session: begin, then create a set or
 * select one with modifyPolicySet, edit it, and commit; the create helper wraps that sequence for
 * setup. Results are read as displayPolicySet, listPolicySets or validatePolicySet messages joined
 * into one string. Errors are read from the messages of the CommandLineException that failure
 * captures, and importPolicy brings in a real policy document so that references to it validate.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.wsm.standin.EffectivePolicyProcessor;
import oracle.wsm.standin.InMemoryDocumentManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Global policy sets and detachable policies through RepositoryCommands, as the shell calls them,
 * on the repository stand-in.
 */
public class PolicySetCommandsTest {

  /**
   * Matches every domain; used wherever a set should apply to all resources of its type.
   */
  private static final String ALL = "Domain(\"*\")";
  /**
   * One service endpoint in domain base_domain, server s1, application app1; the subject that the
   * detachable-policy queries ask about.
   */
  private static final String SUBJECT = "ws-service:Domain(\"base_domain\") and Server(\"s1\") and Application(\"app1\")";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private InMemoryDocumentManager manager;

  private RepositoryCommands commands;

  /**
   * Lets a lambda throw checked exceptions and return any result, so failure can wrap commands
   * with different return types.
   */
  private interface Command {
    Object run() throws Exception;
  }

  @Before
  public void setUp() {
    SessionClientFactory.getInstance().setSessionClient(null);
    manager = new InMemoryDocumentManager();
    commands = new RepositoryCommands(manager);
  }

  private static String text(List<String> messages) {
    return String.join("\n", messages);
  }

  /**
   * Returns all messages of the expected CommandLineException joined by newlines; a command that
   * returns normally fails the test, and the return after fail is never reached.
   */
  private static String failure(Command command) throws Exception {
    try {
      command.run();
    } catch (CommandLineException e) {
      return text(e.getMessages());
    }
    fail("no CommandLineException");
    return null;
  }

  /** Creates and commits a global policy set. */
  private void create(String name, String type, String attachTo) throws Exception {
    commands.beginRepositorySession();
    commands.createPolicySet(name, type, attachTo, null, null);
    commands.commitRepositorySession();
  }

  /** Imports a policy document through an archive, as users bring policies in. */
  private void importPolicy(String uri) throws Exception {
    // The archive holds one entry under META-INF/policies/ named by the URI, containing a minimal
    // policy element whose Name is that URI and whose category is security.
    File archive = folder.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
      zip.putNextEntry(new ZipEntry("META-INF/policies/" + uri));
      zip.write(("<wsp:Policy xmlns:wsp='http://www.w3.org/ns/ws-policy' xmlns:orawsp='urn:wsm:policy:orawsp'"
          + " Name='" + uri + "' orawsp:category='security'/>").getBytes(StandardCharsets.UTF_8));
    }
    commands.importRepository(archive, null, false);
  }

  @Test
  public void createPolicySet() throws Exception {
    commands.beginRepositorySession();
    String created = text(commands.createPolicySet("gps1", "ws-service", ALL, null, null));
    // With a null description, creation reports the default description for the ws-service type.
    assertTrue(created, created.contains("\"Global policy attachments for Web service endpoint resources.\""));
    commands.commitRepositorySession();

    String display = text(commands.displayPolicySet("gps1"));
    assertTrue(display, display.contains("Type of resources:  Web service endpoint"));
    assertTrue(display, display.contains("Scope of resources:  " + ALL));
    // A set created with a null enabled flag shows as enabled.
    assertTrue(display, display.contains("Status:  enabled"));
  }

  @Test
  public void createPolicySetRefusesInvalidInput() throws Exception {
    commands.beginRepositorySession();
    // One invalid call collects every problem: the bad name, the unknown type, the missing
    // attachTo and the attachTo check that follows from it. The messages end with a summary saying
    // nothing was created.
    String messages = failure(() -> commands.createPolicySet("1st", "no-such-type", null, "d", true));
    assertTrue(messages, messages.contains("The policy set name is not valid."));
    assertTrue(messages, messages.contains("no-such-type is not a valid policy subject type"));
    assertTrue(messages, messages.contains("The attachTo expression is missing."));
    assertTrue(messages, messages.contains("The attachTo expression is not valid for this policy set."));
    assertTrue(messages, messages.endsWith("The policy set was not created because the input is not valid."));

    // ws-callback is a known type, but policy sets cannot attach to it.
    messages = failure(() -> commands.createPolicySet("cb", "ws-callback", ALL, "d", true));
    assertTrue(messages, messages.contains("Policy sets cannot be attached to the resource type ws-callback."));
    // For ws-service, an attachTo that is an or of an Application pattern and a Server term is
    // refused.
    messages = failure(() -> commands.createPolicySet("app", "ws-service", "Application(\"a*\") or Server(\"s\")", "d", true));
    assertTrue(messages, messages.contains("The attachTo expression Application(\"a*\") or Server(\"s\") is not valid"));
  }

  @Test
  public void clonePolicySet() throws Exception {
    create("gps1", "ws-client", ALL);
    commands.beginRepositorySession();
    // The clone takes its ws-client type from gps1 but uses the new scope and description, and
    // false leaves it disabled.
    commands.clonePolicySet("gps2", "gps1", "Server(\"s1\")", "copy", false);
    commands.commitRepositorySession();

    String display = text(commands.displayPolicySet("gps2"));
    assertTrue(display, display.contains("Type of resources:  Web service client"));
    assertTrue(display, display.contains("Scope of resources:  Server(\"s1\")"));
    assertTrue(display, display.contains("Description:  copy"));
    assertTrue(display, display.contains("Status:  disabled"));
  }

  @Test
  public void modifyPolicySet() throws Exception {
    create("gps1", "ws-service", ALL);
    commands.beginRepositorySession();
    // attachPolicySet needs a set selected in the session, so it fails with WSM-15040 before
    // modifyPolicySet.
    assertTrue(failure(() -> commands.attachPolicySet("Server(\"s1\")")).contains("WSM-15040"));
    commands.modifyPolicySet("gps1");
    String refused = failure(() -> commands.attachPolicySet("Reference(\"r\")"));
    // The scope is checked against the set's subject type: a Reference term does not apply to
    // ws-service, and the refused scope is not stored.
    assertTrue(refused, refused.contains("The attachTo term Reference does not apply to the subject type ws-service"));
    commands.attachPolicySet("Server(\"s*\") and Application(\"app1\")");
    commands.setPolicySetDescription("changed");
    commands.setPolicySetConstraint("HTTPHeader('VIRTUAL_HOST_TYPE','external')");
    commands.enablePolicySet(false);
    commands.commitRepositorySession();

    String display = text(commands.displayPolicySet("gps1"));
    assertTrue(display, display.contains("Scope of resources:  Server(\"s*\") and Application(\"app1\")"));
    assertTrue(display, display.contains("Constraint:  HTTPHeader('VIRTUAL_HOST_TYPE','external')"));
    assertTrue(display, display.contains("Description:  changed"));
    assertTrue(display, display.contains("Status:  disabled"));
  }

  @Test
  public void policySetReferences() throws Exception {
    importPolicy("oracle/p1");
    create("gps1", "ws-service", ALL);
    commands.beginRepositorySession();
    commands.modifyPolicySet("gps1");
    commands.attachPolicySetPolicy("oracle/p1");
    commands.attachPolicySetPolicy("oracle/p2");
    commands.enablePolicySetPolicy("oracle/p1", false);
    // Overrides build up per policy: k1=v1 and k2=v2 are set, then a null value removes k1,
    // leaving only k2=v2.
    commands.setPolicySetPolicyOverride("oracle/p1", "k1", "v1");
    commands.setPolicySetPolicyOverride("oracle/p1", "k2", "v2");
    commands.setPolicySetPolicyOverride("oracle/p1", "k1", null);
    // oracle/p2 was attached only in this session, so detaching it leaves no trace in the
    // committed set.
    commands.detachPolicySetPolicy("oracle/p2");
    commands.commitRepositorySession();

    String display = text(commands.displayPolicySet("gps1"));
    // The reference shows the category read from the imported policy document, here security,
    // together with its disabled status.
    assertTrue(display, display.contains("Policy references:  security : oracle/p1, disabled"));
    assertTrue(display, display.contains("override property: k2=v2"));
    assertFalse(display, display.contains("k1") || display.contains("oracle/p2"));
  }

  @Test
  public void deletePolicySet() throws Exception {
    create("gps1", "ws-service", ALL);
    commands.beginRepositorySession();
    commands.deletePolicySet("gps1");
    commands.commitRepositorySession();
    assertTrue(failure(() -> commands.displayPolicySet("gps1")).contains("gps1 was not found"));
  }

  @Test
  public void listPolicySets() throws Exception {
    create("service1", "ws-service", ALL);
    create("client1", "ws-client", ALL);
    commands.beginRepositorySession();
    // service2 stays uncommitted, so the listing shows it as created in session next to the two
    // committed sets.
    commands.createPolicySet("service2", "ws-service", ALL, "d", true);

    String all = text(commands.listPolicySets(null));
    assertTrue(all, all.contains("service1 committed") && all.contains("client1 committed"));
    assertTrue(all, all.contains("service2 created in session"));
    // The type filter ignores case: WS-Client selects client1 and no service set.
    String clients = text(commands.listPolicySets("WS-Client"));
    assertTrue(clients, clients.contains("client1 committed") && !clients.contains("service"));
  }

  @Test
  public void validatePolicySet() throws Exception {
    importPolicy("oracle/p1");
    create("gps1", "ws-service", ALL);
    commands.beginRepositorySession();
    commands.modifyPolicySet("gps1");
    commands.attachPolicySetPolicy("oracle/p1");
    commands.commitRepositorySession();
    assertTrue(text(commands.validatePolicySet("gps1")).contains("The policy set gps1 is valid."));

    commands.beginRepositorySession();
    commands.modifyPolicySet("gps1");
    // The reference to oracle/missing exists only in the open session, and validation already
    // reports it.
    commands.attachPolicySetPolicy("oracle/missing");
    String messages = text(commands.validatePolicySet("gps1"));
    assertTrue(messages, messages.contains("The referenced policy oracle/missing does not exist in the repository."));
    assertTrue(messages, messages.contains("The policy set gps1 is not valid."));
  }

  @Test
  public void unknownAppliesToIsShownAndInvalid() throws Exception {
    // Writes a policy set document straight into the repository, bypassing the commands, with an
    // appliesTo value that names no subject type.
    manager.writeDocuments(null, Collections.singletonList("<sca:policySet xmlns:sca='http://docs.oasis-open.org/ns/opencsa/sca/200912'"
        + " name='odd' appliesTo='no-such()' attachTo='Domain(\"*\")'/>"), "WRITE_NEW");
    assertTrue(text(commands.displayPolicySet("odd")).contains("Type of resources:  Unknown subject type"));
    assertTrue(text(commands.validatePolicySet("odd")).contains("The appliesTo value no-such() names no known subject type."));
  }

  /**
   * Builds the direct-attachment map for one policy URI from override arguments given as key,
   * value pairs. It then asks which direct attachments on SUBJECT could be detached, given the
   * global sets that apply there.
   */
  private List<String> detachable(String uri, String... overrides) throws Exception {
    Map<String, String> properties = new HashMap<String, String>();
    for (int i = 0; i < overrides.length; i += 2) {
      properties.put(overrides[i], overrides[i + 1]);
    }
    Map<String, Map<String, String>> direct = new HashMap<String, Map<String, String>>();
    direct.put(uri, properties);
    return commands.getDetachablePolicies(new EffectivePolicyProcessor(manager), SUBJECT, direct);
  }

  @Test
  public void detachablePolicies() throws Exception {
    // Server("s*") matches server s1 of SUBJECT, so gps1 applies to it.
    create("gps1", "ws-service", "Server(\"s*\")");
    commands.beginRepositorySession();
    commands.modifyPolicySet("gps1");
    commands.attachPolicySetPolicy("oracle/p1");
    commands.setPolicySetPolicyOverride("oracle/p1", "k", "v");
    commands.setPolicySetPolicyOverride("oracle/p1", "reference.priority", "1");
    commands.attachPolicySetPolicy("oracle/p2");
    commands.commitRepositorySession();

    // p1 is detachable although the set also has reference.priority=1 and the direct attachment
    // has none. Likewise p2, with no set overrides, is detachable with a direct
    // reference.priority=5, so that key is left out of the comparison.
    assertEquals(Arrays.asList("oracle/p1"), detachable("oracle/p1", "k", "v"));
    assertEquals(Arrays.asList("oracle/p2"), detachable("oracle/p2", "reference.priority", "5"));
    // A direct attachment may come without an override map.
    Map<String, Map<String, String>> none = new HashMap<String, Map<String, String>>();
    none.put("oracle/p2", null);
    // A null override map is handled like an empty one, matching p2's empty overrides in gps1.
    assertEquals(Arrays.asList("oracle/p2"), commands.getDetachablePolicies(new EffectivePolicyProcessor(manager), SUBJECT, none));

    // Inside a session the query leaves the pending policy set and the caller's map as they were.
    commands.beginRepositorySession();
    commands.modifyPolicySet("gps1");
    Map<String, Map<String, String>> direct = new HashMap<String, Map<String, String>>();
    // A mutable copy, so the query could change the map if it wanted; the assertions below check
    // that neither it nor the pending gps1 with reference.priority=1 changed.
    direct.put("oracle/p1", new HashMap<String, String>(Map.of("k", "v", "reference.priority", "2")));
    commands.getDetachablePolicies(new EffectivePolicyProcessor(manager), SUBJECT, direct);
    assertEquals(Map.of("k", "v", "reference.priority", "2"), direct.get("oracle/p1"));
    assertTrue(text(commands.displayPolicySet("gps1")).contains("override property: reference.priority=1"));
  }

  @Test
  public void notDetachablePolicies() throws Exception {
    // gps1 covers SUBJECT with p1 and k=v, while client (type ws-client) and other (server s2) do
    // not apply to a ws-service subject on s1.
    String[][] sets = { { "gps1", "ws-service", "Server(\"s*\")", "oracle/p1" }, { "client", "ws-client", ALL, "oracle/p2" },
        { "other", "ws-service", "Server(\"s2\")", "oracle/p2" } };
    for (String[] set : sets) {
      create(set[0], set[1], set[2]);
      commands.beginRepositorySession();
      commands.modifyPolicySet(set[0]);
      commands.attachPolicySetPolicy(set[3]);
      commands.setPolicySetPolicyOverride(set[3], "k", "v");
      commands.commitRepositorySession();
    }

    // p1 is not detachable when the direct override differs (other against v) or is missing. p2 is
    // attached only by sets that do not apply to SUBJECT.
    assertTrue(detachable("oracle/p1", "k", "other").isEmpty());
    assertTrue(detachable("oracle/p1").isEmpty());
    assertTrue(detachable("oracle/p2", "k", "v").isEmpty());
  }
}
