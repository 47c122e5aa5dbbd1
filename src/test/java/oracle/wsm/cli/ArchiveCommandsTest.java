/*
 * Tests drive RepositoryCommands against in-memory document managers. setUp stores one policy and
 * a global policy set ps1 that references it. Each test then exports to a jar in a temporary
 * folder and checks its entry names, or imports the jar into a fresh manager and compares what the
 * commands display. The messages returned by export and import are checked against Formatter
 * output, usually the last message, which carries the document counts. The map-file tests have one
 * import generate an attachTo map, then feed an edited copy to a later import.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.standin.InMemoryDocumentManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Archive export, import and map files through RepositoryCommands, as the shell calls them, between
 * repository stand-ins.
 */
public class ArchiveCommandsTest {

  /**
   * The Name test/p1 is what the set attaches, what the test reads back as /policies/test/p1, and
   * what archives hold as META-INF/policies/test/p1.
   */
  private static final String POLICY = "<wsp:Policy xmlns:wsp=\"http://www.w3.org/ns/ws-policy\""
      + " xmlns:orawsp=\"urn:wsm:policy:orawsp\" Name=\"test/p1\" orawsp:category=\"security\"/>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private InMemoryDocumentManager manager;
  private RepositoryCommands commands;
  private File archive;

  @Before
  public void setUp() throws Exception {
    // Resets the process-wide session client, so state set by an earlier test does not carry over
    // into these commands.
    SessionClientFactory.getInstance().setSessionClient(null);
    manager = new InMemoryDocumentManager();
    // The policy is stored before the set is created, so the reference attached below names a
    // document that already exists.
    manager.writeDocuments(null, Collections.singletonList(POLICY), "WRITE_NEW");
    commands = new RepositoryCommands(manager);
    createPolicySet("ps1", "Domain(\"*\")", "test/p1");
    // Only a path here; the file appears once an export, or a test itself, writes it.
    archive = new File(folder.getRoot(), "docs.jar");
  }

  /** Creates and commits a global policy set, with a policy reference when uri is not null. */
  private void createPolicySet(String name, String attachTo, String uri) throws Exception {
    // Each set is created in its own session and committed, so it is in the repository before any
    // export runs.
    commands.beginRepositorySession();
    commands.createPolicySet(name, "ws-service", attachTo, null, null);
    if (uri != null) {
      commands.attachPolicySetPolicy(uri);
    }
    commands.commitRepositorySession();
  }

  private static List<String> entries(File archive) throws Exception {
    List<String> names = new ArrayList<String>();
    try (ZipFile zip = new ZipFile(archive)) {
      zip.stream().forEach(entry -> names.add(entry.getName()));
    }
    return names;
  }

  private static String text(List<String> messages) {
    return String.join("\n", messages);
  }

  @Test
  public void exportedArchiveImportsIntoNewRepository() throws Exception {
    // Counts every stored document (here the policy and ps1), which both finish messages must
    // report.
    int count = manager.retrieveDocumentNames(null).size();
    List<String> exported = commands.exportRepository(archive, null, false);
    assertEquals(Formatter.formatMessage("FINISHED_EXPORT_DOCUMENTS", count), exported.get(exported.size() - 1));

    InMemoryDocumentManager copy = new InMemoryDocumentManager();
    RepositoryCommands copyCommands = new RepositoryCommands(copy);
    List<String> imported = copyCommands.importRepository(archive, null, false);
    assertEquals(Formatter.formatMessage("FINISHED_IMPORT_DOCUMENTS", count), imported.get(imported.size() - 1));
    assertEquals(manager.retrieveDocumentNames(null), copy.retrieveDocumentNames(null));
    assertEquals(commands.listPolicySets(null), copyCommands.listPolicySets(null));
    assertEquals(commands.displayPolicySet("ps1"), copyCommands.displayPolicySet("ps1"));
    assertTrue(text(copyCommands.displayPolicySet("ps1")).contains("test/p1"));
    assertTrue(copy.retrieveDocuments("/policies/test/p1", null).get("/policies/test/p1").contains("security"));
  }

  @Test
  public void namedExportExpandsCountsNotFoundAndMerges() throws Exception {
    // The wildcard expands to ps1, and the entries show that the policy it references is written
    // too, giving 2. The name none counts as 1 not found.
    List<String> messages = commands.exportRepository(archive,
        new String[] { "/policysets/global/*", "/policysets/global/none" }, true);
    assertEquals(Formatter.formatMessage("FINISHED_EXPORT_OF_FEW_DOCUMENTS", 2, 1), messages.get(messages.size() - 1));
    assertEquals(Arrays.asList("META-INF/", "META-INF/policies/test/p1", "META-INF/policysets/global/ps1"),
        entries(archive));

    // A second export into the same archive replaces ps1, adds ps2 and keeps the policy.
    commands.beginRepositorySession();
    commands.modifyPolicySet("ps1");
    commands.attachPolicySet("Server(\"s9\")");
    commands.commitRepositorySession();
    createPolicySet("ps2", "Domain(\"*\")", null);
    commands.exportRepository(archive, new String[] { "/policysets/global/ps1", "/policysets/global/ps2" }, false);
    // The two sets named in this export come first, followed by the policy entry kept from the
    // earlier archive.
    assertEquals(Arrays.asList("META-INF/", "META-INF/policysets/global/ps1", "META-INF/policysets/global/ps2",
        "META-INF/policies/test/p1"), entries(archive));

    RepositoryCommands copyCommands = new RepositoryCommands(new InMemoryDocumentManager());
    copyCommands.importRepository(archive, null, false);
    // Importing the merged archive shows the replaced ps1 with its new attachTo.
    assertTrue(text(copyCommands.displayPolicySet("ps1")).contains("Server(\"s9\")"));

    // A named document the repository lacks is not written, so the archive keeps its own copy.
    messages = new RepositoryCommands(new InMemoryDocumentManager()).exportRepository(archive,
        new String[] { "/policies/test/p1" }, false);
    // The empty repository writes nothing (0) and reports one name not found, yet the earlier
    // entry for the policy remains.
    assertEquals(Formatter.formatMessage("FINISHED_EXPORT_OF_FEW_DOCUMENTS", 0, 1), messages.get(messages.size() - 1));
    assertTrue(entries(archive).contains("META-INF/policies/test/p1"));
  }

  @Test
  public void exportReplacesTheDocumentsOfAnArchiveExportedOnWindows() throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
      // Uses backslash separators. The export below must treat this as the same path and replace
      // it, leaving one forward-slash entry rather than two.
      zip.putNextEntry(new ZipEntry("META-INF\\policysets\\global\\ps1"));
      zip.write("<old/>".getBytes(StandardCharsets.UTF_8));
    }
    commands.exportRepository(archive, new String[] { "/policysets/global/ps1" }, false);
    assertEquals(Arrays.asList("META-INF/", "META-INF/policysets/global/ps1"), entries(archive));
  }

  @Test
  public void editedMapFileChangesAttachToOnImport() throws Exception {
    createPolicySet("ps2", "Domain(\"*\")", null);
    commands.exportRepository(archive, new String[] { "/policysets/global/*" }, false);
    File map = new File(folder.getRoot(), "attach.map");
    // Passing true writes the map file, with one line per set of the form name=attachTo.
    commands.importRepository(archive, map, true);
    String generated = new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8);
    assertTrue(generated.contains("ps1=Domain(\"*\")"));

    // ps1 gets a well-formed expression; ps2 gets Nowhere, which import must flag as invalid.
    String edited = generated.replace("ps1=Domain(\"*\")", "ps1=Server(\"s1\")")
        .replace("ps2=Domain(\"*\")", "ps2=Nowhere");
    Files.write(map.toPath(), edited.getBytes(StandardCharsets.UTF_8));
    RepositoryCommands copyCommands = new RepositoryCommands(new InMemoryDocumentManager());
    String messages = text(copyCommands.importRepository(archive, map, false));
    assertTrue(messages.contains(Formatter.formatMessage("OVERRIDE_ATTACHTO", "META-INF/policysets/global/ps1", "Server(\"s1\")")));
    // Nowhere is reported as invalid, yet the check at the end shows ps2 still takes it as its
    // attachTo.
    assertTrue(messages.contains(Formatter.formatMessage("INVALID_ATTACHTO", "META-INF/policysets/global/ps2", "Nowhere")));
    assertFalse(messages.contains(Formatter.formatMessage("INVALID_ATTACHTO", "META-INF/policysets/global/ps1", "Server(\"s1\")")));
    assertTrue(text(copyCommands.displayPolicySet("ps1")).contains(Formatter.formatMessage("DISPLAY_ATTACHTO", "Server(\"s1\")")));
    assertTrue(text(copyCommands.displayPolicySet("ps2")).contains(Formatter.formatMessage("DISPLAY_ATTACHTO", "Nowhere")));
  }

  @Test
  public void missingMapFileStopsImport() throws Exception {
    commands.exportRepository(archive, null, false);
    InMemoryDocumentManager copy = new InMemoryDocumentManager();
    File map = new File(folder.getRoot(), "none.map");
    List<String> messages = new RepositoryCommands(copy).importRepository(archive, map, false);
    // A map file that does not exist yields only message WSM-15039 with its path, and the lookup
    // below shows ps1 was not imported.
    assertEquals(Collections.singletonList(Formatter.formatMessage("WSM-15039", map)), messages);
    assertNull(copy.retrieveDocuments("/policysets/global/ps1", null).get("/policysets/global/ps1"));
  }
}
