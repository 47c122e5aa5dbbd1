/*
 * Checks MigrationCommandClient's role migration and domain upgrade on files built in a temporary
 * folder: an EAR carrying a jazn-data policy entry, a deployment plan of role assignments, a
 * domain config folder and a common modules folder. setUp writes all of them before each test. The
 * migration rewrites the archive's jazn-data from the plan, and upgradeOwsm merges configuration
 * from the common folder into the domain, runs that migration and adds a grant to the domain's
 * policy store. assertMigrated reads the rewritten jazn-data through the OPSS XML policy store to
 * compare role members.
 */
package oracle.wsm.cli.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.security.jps.internal.api.policystore.PolicyServiceUtils;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.cli.util.Formatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Role migration and domain upgrade on folders, a plan and an archive made here. */
public class MigrationCommandClientTest {

  /**
   * Principal and role class names written into the jazn-data member entries.
   */
  private static final String GROUP = "weblogic.security.principal.WLSGroupImpl";
  private static final String USER = "weblogic.security.principal.WLSUserImpl";
  private static final String APP_ROLE = "oracle.security.jps.service.policystore.ApplicationRole";
  /**
   * Expected "not required" messages carry this system property as their argument.
   */
  private static final String HOME = System.getProperty("domain.home");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test, so each test gets its own client.
   */
  private final MigrationCommandClient client = new MigrationCommandClient();
  private File archive;
  private File plan;
  private File domain;
  private File common;

  @Before
  public void setUp() throws IOException {
    // The archive holds application wsm-pm with three roles: policy.Accessor with app role admins
    // and group oldGrp, policy.Updater with user bob, and policy.User with no members.
    archive = tmp.newFile("app.ear");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
      out.putNextEntry(new ZipEntry("META-INF/jazn-data.xml"));
      out.write(("<jazn-data><policy-store><applications><application><name>wsm-pm</name>"
          + "<app-roles>" + role("policy.Accessor", APP_ROLE, "admins", GROUP, "oldGrp")
          + role("policy.Updater", USER, "bob") + role("policy.User")
          + "</app-roles></application></applications></policy-store></jazn-data>")
          .getBytes(StandardCharsets.UTF_8));
      // A second entry, which assertMigrated checks is still present after the archive is
      // rewritten.
      out.putNextEntry(new ZipEntry("lib/a.jar"));
      out.write(1);
    }
    // v1 replaces Accessor's members with newGrp, v2 removes bob from Updater, and v3 adds alice
    // to User and to other.Role, which the archive lacks.
    plan = write(tmp.getRoot(), "plan.xml", "<deployment-plan><variable-definition>"
        + "<variable><name>v1</name><value>newGrp</value></variable>"
        + "<variable><name>v2</name><value>bob</value></variable>"
        + "<variable><name>v3</name><value>alice</value></variable>"
        + "</variable-definition><module-override><module-descriptor>"
        + assignment("v1", "policy.Accessor", "replace") + assignment("v2", "policy.Updater", "remove")
        + assignment("v3", "policy.User", "add") + assignment("v3", "other.Role", "add")
        // an operation the migration does not know changes nothing
        + assignment("v1", "policy.Updater", "merge")
        + "</module-descriptor></module-override></deployment-plan>");
    // The domain gets config/fmwconfig with an mbeans folder, a policy accessor config holding
    // saml-trusted-dns, and a JSE config whose policy store points at an empty
    // system-jazn-data.xml.
    domain = tmp.newFolder("domain");
    File fmw = new File(domain, "config/fmwconfig");
    new File(fmw, "mbeans").mkdirs();
    write(fmw, "policy-accessor-config.xml", "<pac><saml-trusted-dns><dn>d</dn></saml-trusted-dns></pac>");
    write(fmw, "jps-config-jse.xml",
        "<jpsConfig><policyStore location=\"system-jazn-data.xml\"/></jpsConfig>");
    write(fmw, "system-jazn-data.xml", "<jazn-data/>");
    // common holds the module domain_config files upgradeOwsm draws on: a policy accessor config
    // with jwt-trusted-issuers and its own saml-trusted-dns, plus wsm-config.xml and the client
    // mbeans file.
    common = tmp.newFolder("common");
    write(new File(common, "modules/oracle.webservices_11.1.1/domain_config"), "policy-accessor-config.xml",
        "<pac><jwt-trusted-issuers><i>x</i></jwt-trusted-issuers><saml-trusted-dns/></pac>");
    File wsm = new File(common, "modules/oracle.wsm.common_11.1.1/domain_config");
    write(wsm, "wsm-config.xml", "<wsm/>");
    write(new File(wsm, "mbeans"), "wsm-client-mbeans.xml", "<mbeans/>");
  }

  @Test
  public void migrateCustomRolesAndPolicies() throws Exception {
    byte[] original = Files.readAllBytes(archive.toPath());
    List<String> messages = client.migrateCustomRolesAndPolicies(archive.getPath(), plan.getPath(), true);
    assertEquals(Arrays.asList(Formatter.formatMessage("MIGRATION_SUCCESSFUL", plan.getPath())), messages);
    // The archive as it was before migration is kept beside it with a .bak suffix, byte for byte.
    assertArrayEquals(original, Files.readAllBytes(new File(archive.getPath() + ".bak").toPath()));
    assertMigrated();
    // a rerun keeps the replacement
    client.migrateCustomRolesAndPolicies(archive.getPath(), plan.getPath(), true);
    assertMigrated();
  }

  /**
   * An empty plan path returns the message, while a plan with no role assignments throws it; both
   * carry the domain home.
   */
  @Test
  public void migrationNotRequired() throws Exception {
    assertEquals(Arrays.asList(Formatter.formatMessage("MIGRATION_NOT_REQUIRED", HOME)),
        client.migrateCustomRolesAndPolicies(archive.getPath(), "", true));
    File noRoles = write(tmp.getRoot(), "empty.xml", "<deployment-plan/>");
    try {
      client.migrateCustomRolesAndPolicies(archive.getPath(), noRoles.getPath(), true);
      fail();
    } catch (CommandLineException e) {
      // Comparing getMessages checks the key and its argument, not just a prefix.
      assertEquals(new CommandLineException("MIGRATION_NOT_REQUIRED", HOME).getMessages(),
          e.getMessages());
    }
  }

  /**
   * An archive without META-INF/jazn-data.xml makes migrateCustomRoles throw.
   */
  @Test
  public void migrateCustomRoles() throws Exception {
    File noJazn = tmp.newFile("nojazn.ear");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(noJazn.toPath()))) {
      out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
    }
    try {
      client.migrateCustomRoles(noJazn.getPath(), plan.getPath());
      fail();
    } catch (CommandLineException e) {
      assertTrue(e.getMessage().startsWith("WSM_ERROR_IN_MIGRATE_CUSTOM_ROLES_POLICIES"));
    }
  }

  @Test
  public void upgradeOwsm() throws Exception {
    List<String> messages =
        client.upgradeOwsm(domain.getPath(), common.getPath(), archive.getPath(), plan.getPath());
    // The completion message comes last and names the target version.
    assertEquals(Formatter.formatMessage("UPGRADE_OWSM_COMPLETED", "11.1.1.9.0"),
        messages.get(messages.size() - 1));
    assertTrue(messages.contains(Formatter.formatMessage("MIGRATION_SUCCESSFUL", plan.getPath())));
    File fmw = new File(domain, "config/fmwconfig");
    String pac = read(new File(fmw, "policy-accessor-config.xml"));
    assertTrue(pac.contains("<i>x</i>"));
    // Splitting on the opening tag gives two parts only when it occurs once, so the merged file
    // kept a single saml-trusted-dns; two tags would give three parts.
    assertEquals(2, pac.split("<saml-trusted-dns").length);
    // The domain's file as it was before the merge is kept with a .orig suffix.
    assertTrue(new File(fmw, "policy-accessor-config.xml.orig").isFile());
    // Files the domain lacked are copied from the common folder unchanged.
    assertEquals("<wsm/>", read(new File(fmw, "wsm-config.xml")));
    assertEquals("<mbeans/>", read(new File(fmw, "mbeans/wsm-client-mbeans.xml")));
    assertMigrated();
    // The grant added to the store names the OPSS REST app code source and the SYSTEM credential
    // target.
    String store = read(new File(fmw, "system-jazn-data.xml"));
    assertTrue(store.contains(MigrationCommandClient.UpgradePluginProperty.CODE_SRC_URL_OPSS_REST_APP));
    assertTrue(store.contains("context=SYSTEM,mapName=*,keyName=*"));

    // a rerun finds everything in place, the grant included
    messages = client.upgradeOwsm(domain.getPath(), common.getPath(), archive.getPath(), plan.getPath());
    // The second run reports the configuration already present and no copy, and the store text is
    // unchanged, so the grant is not added twice.
    assertTrue(messages.contains(Formatter.formatMessage("COPY_CONFIGURATION_ALREADY_PRESENT")));
    assertFalse(messages.contains(Formatter.formatMessage("COPY_CONFIGURATION_COMPELETED")));
    assertEquals(store, read(new File(fmw, "system-jazn-data.xml")));
  }

  /**
   * Before writeUpgradedConfigurationVersion the domain counts as not upgraded; afterwards
   * upgradeOwsm returns only the already-upgraded message.
   */
  @Test
  public void upgradedVersion() throws Exception {
    assertFalse(client.isWsmAlreadyUpgraded(domain.getPath()));
    client.writeUpgradedConfigurationVersion(domain.getPath());
    assertTrue(client.isWsmAlreadyUpgraded(domain.getPath()));
    assertEquals(Arrays.asList(Formatter.formatMessage("ALREADY_UPGRADED", "11.1.1.9.0")),
        client.upgradeOwsm(domain.getPath(), common.getPath(), archive.getPath(), plan.getPath()));
  }

  /**
   * A missing domain folder and a missing common folder are each refused with their own message,
   * and neither call creates domain.properties under fmwconfig.
   */
  @Test
  public void invalidFolders() throws Exception {
    String missing = new File(tmp.getRoot(), "missing").getPath();
    try {
      client.upgradeOwsm(missing, common.getPath(), null, null);
      fail();
    } catch (CommandLineException e) {
      assertEquals(new CommandLineException("INVALID_DOMAIN_PATH", missing).getMessages(), e.getMessages());
    }
    try {
      client.upgradeOwsm(domain.getPath(), missing, null, null);
      fail();
    } catch (CommandLineException e) {
      assertEquals(new CommandLineException("INVALID_DOMAIN_CONFIG_LOCATION").getMessages(), e.getMessages());
    }
    assertFalse(new File(domain, "config/fmwconfig/domain.properties").exists());
  }

  /** The plan's replace, remove and add are in the archive's jazn-data; other members stay. */
  private void assertMigrated() throws Exception {
    // tmp.newFile already creates the file, so the copy needs REPLACE_EXISTING; each call gets a
    // new name, so a rerun check never reads an earlier copy.
    File jazn = tmp.newFile();
    try (ZipFile zip = new ZipFile(archive);
        InputStream in = zip.getInputStream(zip.getEntry("META-INF/jazn-data.xml"))) {
      Files.copy(in, jazn.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      // The rewrite keeps the archive's other entries.
      assertTrue(zip.getEntry("lib/a.jar") != null);
    }
    Map<String, String> props = new HashMap<String, String>();
    props.put("location", jazn.getPath());
    // Loads the copied file as an XML policy store through its location property and reads
    // application wsm-pm.
    ApplicationPolicy policy = PolicyServiceUtils.getPolicyStore(PolicyStoreType.XML, props, null)
        .getApplicationPolicy("wsm-pm");
    // Replace dropped group oldGrp and added newGrp both as group and as user, while app role
    // admins, not a WebLogic principal, stayed.
    assertEquals("[other:admins, WLSGroupImpl:newGrp, WLSUserImpl:newGrp]",
        members(policy.getAppRolesMembers("policy.Accessor")));
    // bob is removed, and the merge assignment on this role added nothing.
    assertEquals("[]", members(policy.getAppRolesMembers("policy.Updater")));
    // add gave alice both as a group and as a user.
    assertEquals("[WLSGroupImpl:alice, WLSUserImpl:alice]",
        members(policy.getAppRolesMembers("policy.User")));
  }

  /**
   * Labels each principal with its simple class name when the class name starts with "weblogic",
   * otherwise "other"; a WLSGroupImpl named newGrp gives "WLSGroupImpl:newGrp".
   */
  private static String members(List<java.security.Principal> principals) {
    List<String> names = new ArrayList<String>();
    for (java.security.Principal p : principals) {
      String kind = p.getClass().getName().startsWith("weblogic") ? p.getClass().getSimpleName() : "other";
      names.add(kind + ":" + p.getName());
    }
    return names.toString();
  }

  /**
   * members come in class, name pairs, so role("policy.Updater", USER, "bob") yields one member;
   * with no members the role gets an empty members element.
   */
  private static String role(String name, String... members) {
    StringBuilder xml = new StringBuilder("<app-role><name>" + name + "</name><members>");
    for (int i = 0; i < members.length; i += 2) {
      xml.append("<member><class>" + members[i] + "</class><name>" + members[i + 1] + "</name></member>");
    }
    return xml.append("</members></app-role>").toString();
  }

  /**
   * Builds one plan assignment whose XPath selects the principal-name of the security role
   * assignment for role, with the given operation.
   */
  private static String assignment(String variable, String role, String operation) {
    return "<variable-assignment><name>" + variable + "</name><xpath>/weblogic-application/security/"
        + "security-role-assignment/[role-name=\"" + role + "\"]/principal-name</xpath><operation>"
        + operation + "</operation></variable-assignment>";
  }

  /**
   * Creates the folder and any parents first, then writes the text as UTF-8 and returns the file.
   */
  private static File write(File folder, String name, String text) throws IOException {
    folder.mkdirs();
    File file = new File(folder, name);
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  /**
   * Reads the whole file as UTF-8 text.
   */
  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
