/*
 * Tests the JKS keystore commands of RepositoryCommands against a JKSKeystore MBean registered
 * under JKSKeystore.OBJECT_NAME. One PEM certificate is made per class with the JDK's keytool.
 * Each test then registers a fresh keystore file on the platform MBean server and points the
 * commands at that server, so entries imported in one test do not show in another. tearDown
 * unregisters the MBean because the platform server outlives each test, and registering again
 * under the same name would fail.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.standin.InMemoryDocumentManager;
import oracle.wsm.standin.JKSKeystore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JKS keystore commands against the keystore MBean stand-in over a keystore file made here.
 */
public class JKSKeystoreCommandsTest {

  /**
   * The class folder holds the source keystore and the PEM made once; the per-test folder holds
   * each test's keystore and exported files.
   */
  @ClassRule
  public static TemporaryFolder shared = new TemporaryFolder();
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String pemFile;
  private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
  private ObjectName name;
  private RepositoryCommands commands;

  /** Makes a self-signed certificate with keytool and exports it as PEM. */
  @BeforeClass
  public static void makeCertificate() throws Exception {
    File source = new File(shared.getRoot(), "source.jks");
    pemFile = new File(shared.getRoot(), "cert.pem").getPath();
    // keytool is taken from the running Java installation, so nothing needs to be on the PATH.
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    // Creates an RSA key pair with a self-signed certificate under alias k in a JKS store.
    keytool(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=keystore-test",
        "-keystore", source.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret");
    // -rfc writes the certificate as PEM text, the file that the import commands below read.
    keytool(keytool, "-exportcert", "-rfc", "-alias", "k", "-file", pemFile,
        "-keystore", source.getPath(), "-storepass", "secret");
  }

  private static void keytool(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading the merged output before waitFor stops a full pipe buffer from blocking the tool,
    // and a nonzero exit fails the class setup.
    process.getInputStream().readAllBytes();
    assertEquals(0, process.waitFor());
  }

  @Before
  public void setUp() throws Exception {
    SessionClientFactory.getInstance().setSessionClient(null);
    name = new ObjectName(JKSKeystore.OBJECT_NAME);
    server.registerMBean(new JKSKeystore(folder.newFolder().toPath().resolve("ks.jks").toFile(),
        "changeit".toCharArray()), name);
    commands = new RepositoryCommands(new InMemoryDocumentManager());
    commands.setMBeanServerConnection(server);
  }

  @After
  public void tearDown() throws Exception {
    // missingMBeanIsReported unregisters the MBean itself, so here it is removed only if it is
    // still registered.
    if (server.isRegistered(name)) {
      server.unregisterMBean(name);
    }
  }

  @Test
  public void importAndExportCertificate() throws Exception {
    commands.importJKSCertificate("ca", pemFile, "TrustedCertificate", null);
    String exported = folder.newFile("out.pem").getPath();
    commands.exportJKSCertificate("ca", exported, "TrustedCertificate");
    // All whitespace is stripped before comparing, so line breaks and a trailing newline in either
    // PEM file do not matter.
    assertEquals(Files.readString(new File(pemFile).toPath()).replaceAll("\\s", ""),
        Files.readString(new File(exported).toPath()).replaceAll("\\s", ""));
  }

  @Test
  public void listAndPrintAliases() throws Exception {
    assertEquals(List.of(Formatter.formatMessage("LIST_JKS_CERTIFICATE_EMPTY_KEYSTORE")),
        commands.listJKSKeystoreAliases());
    // An alias is no message key: it comes back as it is, never through MessageFormat.
    commands.importJKSCertificate("it's {1}", pemFile, "TrustedCertificate", null);
    assertEquals(List.of("it's {1}"), commands.listJKSKeystoreAliases());
    assertTrue(commands.printJKSCertificate("it's {1}").get(0).contains("CN=keystore-test"));
  }

  @Test
  public void eachClientKeepsItsOwnServer() throws Exception {
    // A separate MBean server carries its own keystore under the same object name as the platform
    // server.
    MBeanServer other = MBeanServerFactory.newMBeanServer();
    other.registerMBean(new JKSKeystore(folder.newFolder().toPath().resolve("other.jks").toFile(),
        "changeit".toCharArray()), name);
    commands.importJKSCertificate("mine", pemFile, "TrustedCertificate", null);
    RepositoryCommands otherCommands = new RepositoryCommands(new InMemoryDocumentManager());
    otherCommands.setMBeanServerConnection(other);
    assertEquals(List.of(Formatter.formatMessage("LIST_JKS_CERTIFICATE_EMPTY_KEYSTORE")),
        otherCommands.listJKSKeystoreAliases());
    // Each RepositoryCommands reaches only the server set on it: the other sees an empty keystore,
    // while this one still lists mine.
    assertEquals(List.of("mine"), commands.listJKSKeystoreAliases());
  }

  @Test
  public void deleteOneEntryAndAllButNamed() throws Exception {
    for (String alias : new String[] {"a", "b", "c"}) {
      commands.importJKSCertificate(alias, pemFile, "TrustedCertificate", null);
    }
    commands.deleteJKSKeyStoreEntry("a");
    assertEquals(List.of("b", "c"), commands.listJKSKeystoreAliases());
    // deleteJKSKeyStoreEntries keeps the named aliases and deletes the rest, so from b and c only
    // c remains.
    commands.deleteJKSKeyStoreEntries(List.of("c"));
    assertEquals(List.of("c"), commands.listJKSKeystoreAliases());
  }

  @Test
  public void unknownAliasReportsTheOperationsCode() throws Exception {
    assertError("WSM-15077", () -> commands.exportJKSCertificate("none", "x.pem", "TrustedCertificate"));
    assertError("WSM-15082", () -> commands.printJKSCertificate("none"));
    assertError("WSM-15083", () -> commands.deleteJKSKeyStoreEntry("none"));
  }

  @Test
  public void missingMBeanIsReported() throws Exception {
    server.unregisterMBean(name);
    // Here the expected prefix is the message key itself rather than a WSM code.
    assertError("JKS_KEYSTORE_CONFIG_MBEAN_NOT_FOUND", () -> commands.listJKSKeystoreAliases());
  }

  /**
   * Passes only when the call throws CommandLineException with a message starting with code. Any
   * other exception propagates, and a normal return fails the test.
   */
  private static void assertError(String code, Callable<?> call) throws Exception {
    try {
      call.call();
      fail("expected " + code);
    } catch (CommandLineException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(code));
    }
  }
}
