/*
 * Exercises RepositoryCommands on token issuer trust documents kept in an in-memory document
 * manager: creating, listing, selecting, renaming and deleting them, and running the trust
 * commands on a selected document. Document changes happen inside begin and commit or abort
 * sessions, and trust commands act on the document selected in the open session once
 * setConfiguration has named a document for the context. Results are read back by exporting the
 * selected document to a temporary file and unmarshalling it with TokenIssuerTrustMarshaller, or
 * from the message lists that list and display commands return. Each test gets its own MBean
 * server, so no registration carries over between tests.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import oracle.wsm.resmgmt.constants.ResourceConstants;
import oracle.wsm.security.schema.trust.AttributeType;
import oracle.wsm.security.schema.trust.Issuer;
import oracle.wsm.security.schema.trust.TokenAttributeRule;
import oracle.wsm.security.schema.trust.TokenIssuerTrust;
import oracle.wsm.security.util.TokenIssuerTrustMarshaller;
import oracle.wsm.standin.InMemoryDocumentManager;
import oracle.wsm.standin.PolicyAccessorConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Token issuer trust documents in the repository, through RepositoryCommands as the shell calls
 * it: the document commands, and the trust commands once the current context names a document.
 */
public class TokenIssuerTrustDocumentTest {

  /**
   * The context every test sets and names its document for.
   */
  private static final String CONTEXT = "/weblogic/base_domain";
  /**
   * The first two elements are passed as the second and third arguments of setConfiguration when
   * naming the trust document for CONTEXT.
   */
  private static final String[] PROPERTY = ResourceConstants.Property.TOKENISSUERTRUST_NAME;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private RepositoryCommands commands;

  /**
   * Lets assertError take command calls that throw checked exceptions and return a value.
   */
  private interface Command {
    Object run() throws Exception;
  }

  @Before
  public void setUp() throws Exception {
    SessionClientFactory.getInstance().setSessionClient(null);
    // A new server per test, unlike the platform server, needs no unregistering afterwards.
    MBeanServer server = MBeanServerFactory.newMBeanServer();
    PolicyAccessorConfig.register(server);
    commands = new RepositoryCommands(new InMemoryDocumentManager());
    commands.setMBeanServerConnection(server);
    commands.setCurrentContext(CONTEXT);
  }

  /**
   * Wraps the create in its own session so the document is committed before the caller goes on.
   */
  private void create(String name, String displayName) throws Exception {
    commands.beginRepositorySession();
    commands.createTokenIssuerTrustDocument(name, displayName);
    commands.commitRepositorySession();
  }

  /** Creates the document, names it for the current context and selects it in a new session. */
  private void select(String name) throws Exception {
    create(name, null);
    commands.setConfiguration(CONTEXT, PROPERTY[0], PROPERTY[1], null, new String[] { name });
    // The session opened here stays open; callers commit it or keep working inside it.
    commands.beginRepositorySession();
    commands.selectTokenIssuerTrustDocument(name);
  }

  /** The selected document as export writes it. */
  private TokenIssuerTrust exported(List<String> exclude) throws Exception {
    // A new temporary file per call, so repeated exports in one test never collide.
    File file = folder.newFile();
    commands.exportTokenIssuerTrustConfigurations(file.getPath(), exclude);
    try (InputStream in = new FileInputStream(file)) {
      // Parsing the file back yields schema objects, so tests check structure and order rather
      // than text.
      return new TokenIssuerTrustMarshaller().unmarshal(in);
    }
  }

  /**
   * Joins messages one per line so a single substring check covers all of them.
   */
  private static String text(List<String> messages) {
    return String.join("\n", messages);
  }

  /**
   * Passes only when a CommandLineException's message begins with code; a call that returns
   * normally fails the test.
   */
  private static void assertError(String code, Command command) throws Exception {
    try {
      command.run();
      fail("expected " + code);
    } catch (CommandLineException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(code));
    }
  }

  /**
   * Collects the issuer's key identifier values in document order, so merge results whose order
   * matters compare as a list.
   */
  private static List<String> values(Issuer issuer) {
    List<String> values = new ArrayList<String>();
    issuer.getTrustedKeys().getKeyIdentifier().forEach(key -> values.add(key.getValue()));
    return values;
  }

  /**
   * A "true" detail flag makes the list show display names. Each expected error is followed by
   * abort, so the failed session leaves nothing behind before the next begin: WSM-15086 for a
   * duplicate create, WSM-15090 for selecting an unknown document, WSM-15092 for deleting
   * oracle-default.
   */
  @Test
  public void createSelectAndDeleteDocument() throws Exception {
    create("trust1", "Trust one");
    assertTrue(text(commands.listTokenIssuerTrustDocuments("trust1", "true")).contains("Trust one"));

    commands.beginRepositorySession();
    assertError("WSM-15086", () -> commands.createTokenIssuerTrustDocument("trust1", null));
    commands.abortRepositorySession();
    commands.beginRepositorySession();
    assertError("WSM-15090", () -> commands.selectTokenIssuerTrustDocument("missing"));
    commands.abortRepositorySession();

    commands.beginRepositorySession();
    assertError("WSM-15092", () -> commands.deleteTokenIssuerTrustDocument("oracle-default"));
    commands.deleteTokenIssuerTrustDocument("trust1");
    commands.commitRepositorySession();
    // After commit, trust1 no longer matches the pattern.
    assertFalse(text(commands.listTokenIssuerTrustDocuments("trust*", null)).contains("trust1"));
  }

  /**
   * Renaming acts on the selected document and shows in the detailed list after commit.
   */
  @Test
  public void setDisplayName() throws Exception {
    select("trust1");
    commands.setTokenIssuerTrustDisplayName("Renamed");
    commands.commitRepositorySession();
    assertTrue(text(commands.listTokenIssuerTrustDocuments("trust1", "true")).contains("Renamed"));

    commands.beginRepositorySession();
    // Creating a document makes it the current one, so the rename is aimed at oracle-default and
    // refused with the same code that guards deleting it.
    commands.createTokenIssuerTrustDocument("oracle-default", null);
    assertError("WSM-15092", () -> commands.setTokenIssuerTrustDisplayName("x"));
  }

  @Test
  public void listDocuments() throws Exception {
    create("trust1", "One");
    create("trust2", "Two");
    create("other", null);
    // A null name lists what "*" lists, with and without a pending change.
    assertEquals(commands.listTokenIssuerTrustDocuments("*", "true"), commands.listTokenIssuerTrustDocuments(null, "true"));
    // trust3 is created but not committed, so the comparisons and pattern listings below include a
    // pending change.
    commands.beginRepositorySession();
    commands.createTokenIssuerTrustDocument("trust3", "Three");
    assertEquals(commands.listTokenIssuerTrustDocuments("*", null), commands.listTokenIssuerTrustDocuments(null, null));

    String list = text(commands.listTokenIssuerTrustDocuments("trust*", "false"));
    assertTrue(list, list.contains("trust1") && list.contains("trust2") && list.contains("trust3"));
    // "other" does not match trust*.
    assertFalse(list, list.contains("other"));
    String detail = text(commands.listTokenIssuerTrustDocuments("trust*", "true"));
    assertTrue(detail, detail.contains("One") && detail.contains("Two") && detail.contains("Three"));
    // A pattern matching nothing yields no document names.
    assertFalse(text(commands.listTokenIssuerTrustDocuments("none*", null)).contains("trust1"));
  }

  /**
   * The context names trust1 but this session has selected nothing, so trust commands fail with
   * WSM-15093 instead of running.
   */
  @Test
  public void trustCommandsNeedASelectedDocument() throws Exception {
    create("trust1", null);
    commands.setConfiguration(CONTEXT, PROPERTY[0], PROPERTY[1], null, new String[] { "trust1" });
    commands.beginRepositorySession();
    assertError("WSM-15093", () -> commands.setTokenIssuerTrust("dns.sv", "i", Arrays.asList("CN=x")));
    assertError("WSM-15093", () -> commands.displayTokenIssuerTrust("dns.sv", null));
  }

  /**
   * The six types fold into three issuer entries under one issuer name, one entry per token type,
   * which is why export counts three.
   */
  @Test
  public void setDisplayAndDeleteTrustOfEveryType() throws Exception {
    String[][] trust = { { "dns.sv", "CN=sv" }, { "dns.hok", "CN=hok" }, { "dn.alias.sv", "svalias" },
        { "dn.alias.hok", "hokalias" }, { "dns.jwt", "CN=jwt" }, { "sk.jwt", "jwtkey" } };
    select("trust1");
    for (String[] t : trust) {
      commands.setTokenIssuerTrust(t[0], "issuer1", Arrays.asList(t[1]));
    }
    // Committing and reselecting in a new session checks that all six values survive the commit.
    commands.commitRepositorySession();

    commands.beginRepositorySession();
    commands.selectTokenIssuerTrustDocument("trust1");
    for (String[] t : trust) {
      assertTrue(text(commands.displayTokenIssuerTrust(t[0], null)).contains("issuer1"));
      assertTrue(text(commands.displayTokenIssuerTrust(t[0], "issuer1")).contains(t[1]));
    }
    // Display of one type shows only that type's keys, even where the issuer entry is shared.
    assertFalse(text(commands.displayTokenIssuerTrust("dns.sv", "issuer1")).contains("svalias"));
    assertEquals(3, exported(null).getIssuers().getIssuer().size());

    // dns.sv and dn.alias.sv share the issuer: deleting one type keeps the other's keys.
    commands.deleteTokenIssuerTrust("dns.sv", "issuer1");
    assertFalse(text(commands.displayTokenIssuerTrust("dns.sv", "issuer1")).contains("CN=sv"));
    assertTrue(text(commands.displayTokenIssuerTrust("dn.alias.sv", "issuer1")).contains("svalias"));
    commands.deleteTokenIssuerTrust("dn.alias.sv", "issuer1");
    // With both sv types deleted the sv issuer entry itself goes, leaving two.
    assertEquals(2, exported(null).getIssuers().getIssuer().size());
  }

  /**
   * A second filter call for the same attribute replaces its values, and NameId keeps its filter
   * apart from the attribute list.
   */
  @Test
  public void filterAndMappingRules() throws Exception {
    String dn = "CN=signer";
    select("trust1");
    commands.setTokenIssuerTrust("dns.sv", "issuer1", Arrays.asList(dn));
    commands.setTokenAttributeFilters(dn, "name-id", new String[] { "n*" });
    commands.setTokenAttributeFilters(dn, "mail", new String[] { "m1" });
    commands.setTokenAttributeFilters(dn, "mail", new String[] { "m2", "m3" });
    commands.setTokenAttributeMappings(dn, "mail", "email", "uid");
    // cn is refused for both filters and mappings, each command with its own code.
    assertError("WSM-15094", () -> commands.setTokenAttributeFilters(dn, "cn", new String[0]));
    assertError("WSM-15100", () -> commands.setTokenAttributeMappings(dn, "cn", null, null));

    TokenAttributeRule rule = exported(null).getTokenAttributeRules().getTokenAttributeRule().get(0);
    assertEquals(Arrays.asList("n*"), rule.getNameId().getFilter().getValue());
    AttributeType mail = rule.getAttributes().getAttribute().get(0);
    assertEquals(Arrays.asList("m2", "m3"), mail.getFilter().getValue());
    // setTokenAttributeMappings takes the user attribute then the user mapping attribute, so
    // "email" is the user attribute and "uid" the mapping attribute.
    assertEquals("uid", mail.getMapping().getUserMappingAttribute());

    // An attribute goes only when it has neither filter values nor a mapping.
    commands.setTokenAttributeFilters(dn, "mail", null);
    // mail still has its mapping, so one attribute remains.
    assertEquals(1, exported(null).getTokenAttributeRules().getTokenAttributeRule().get(0)
        .getAttributes().getAttribute().size());
    commands.setTokenAttributeMappings(dn, "mail", null, null);
    assertTrue(exported(null).getTokenAttributeRules().getTokenAttributeRule().get(0)
        .getAttributes().getAttribute().isEmpty());

    // Deleting by DN removes the whole rule, NameId included.
    commands.deleteTokenAttributeRule(dn);
    assertTrue(exported(null).getTokenAttributeRules().getTokenAttributeRule().isEmpty());
  }

  /**
   * The same revoke rules as on the MBean path, applied to the selected document: only "keep" and
   * CN=k's rule remain.
   */
  @Test
  public void revokeTrust() throws Exception {
    select("trust1");
    commands.setTokenIssuerTrust("dns.sv", "keep", Arrays.asList("CN=k"));
    commands.setTokenIssuerTrust("dns.hok", "drop", Arrays.asList("CN=d"));
    commands.setTokenAttributeFilters("CN=k", "mail", new String[] { "x" });
    commands.setTokenAttributeFilters("CN=d", "mail", new String[] { "y" });
    commands.revokeTokenIssuerTrust(Arrays.asList("keep"));

    TokenIssuerTrust trust = exported(null);
    assertEquals(1, trust.getIssuers().getIssuer().size());
    assertEquals("keep", trust.getIssuers().getIssuer().get(0).getName());
    assertEquals("CN=k", trust.getTokenAttributeRules().getTokenAttributeRule().get(0).getIdentifier());
    assertEquals(1, trust.getTokenAttributeRules().getTokenAttributeRule().size());
  }

  /**
   * Exports trust1, then imports the file into a new document that already overlaps it; excluding
   * jwt1 on export leaves only issuer1.
   */
  @Test
  public void exportAndImportMerge() throws Exception {
    select("trust1");
    commands.setTokenIssuerTrust("dns.sv", "issuer1", Arrays.asList("CN=a"));
    commands.setTokenIssuerTrust("sk.jwt", "jwt1", Arrays.asList("key1"));
    commands.setTokenAttributeFilters("CN=a", "mail", new String[] { "x" });
    File file = folder.newFile();
    commands.exportTokenIssuerTrustConfigurations(file.getPath(), null);
    assertEquals(1, exported(Arrays.asList("jwt1")).getIssuers().getIssuer().size());
    commands.commitRepositorySession();

    commands.beginRepositorySession();
    // The new document becomes the selected one, so the commands below write into trust2.
    commands.createTokenIssuerTrustDocument("trust2", null);
    commands.setTokenIssuerTrust("dns.sv", "issuer1", Arrays.asList("CN=b", "CN=a"));
    commands.setTokenAttributeFilters("CN=a", "mail", new String[] { "y", "x" });
    commands.setTokenAttributeMappings("CN=a", "name-id", "user", null);
    // Import merges: values already present keep their place and are not added twice, and new
    // issuers follow existing ones.
    commands.importTokenIssuerTrustConfigurations(file.getPath());

    TokenIssuerTrust merged = exported(null);
    List<Issuer> issuers = merged.getIssuers().getIssuer();
    assertEquals(2, issuers.size());
    // CN=a from the file is already in trust2's list, so the order stays CN=b, CN=a with no
    // duplicate.
    assertEquals(Arrays.asList("CN=b", "CN=a"), values(issuers.get(0)));
    assertEquals(Arrays.asList("key1"), values(issuers.get(1)));
    TokenAttributeRule rule = merged.getTokenAttributeRules().getTokenAttributeRule().get(0);
    // The filter list likewise keeps its order y, x, and x is not added again.
    assertEquals(Arrays.asList("y", "x"), rule.getAttributes().getAttribute().get(0).getFilter().getValue());
    // The file's rule has no NameId: the document's mapping-only NameId stays.
    assertEquals("user", rule.getNameId().getMapping().getUserAttribute());
  }

  /**
   * An export taken on the MBean path imports into a document, merging attribute by attribute with
   * what the document already holds.
   */
  @Test
  public void serverTrustFileImportsIntoDocument() throws Exception {
    // No document named for the context yet: these run on the server.
    commands.setTokenIssuerTrust("dns.jwt", "jwt1", Arrays.asList("CN=j"));
    commands.setTokenAttributeFilters("CN=j", "name-id", new String[] { "n*" });
    commands.setTokenAttributeMappings("CN=j", "name-id", "mail", null);
    commands.setTokenAttributeFilters("CN=j", "mail", new String[] { "m1" });
    File file = folder.newFile();
    commands.exportTokenIssuerTrustConfigurations(file.getPath(), null);

    // From here the context names trust1 and it is selected in the open session, so the commands
    // write into the document.
    select("trust1");
    commands.setTokenAttributeMappings("CN=j", "mail", "mail", null);
    commands.importTokenIssuerTrustConfigurations(file.getPath());
    assertTrue(text(commands.displayTokenIssuerTrust("dns.jwt", "jwt1")).contains("CN=j"));
    TokenAttributeRule rule = exported(null).getTokenAttributeRules().getTokenAttributeRule().get(0);
    assertEquals(Arrays.asList("n*"), rule.getNameId().getFilter().getValue());
    // Both the NameId filter and its mapping come from the file, since the document had no NameId
    // for CN=j.
    assertEquals("mail", rule.getNameId().getMapping().getUserAttribute());
    // The imported filter joins the document's mapping-only attribute, whose mapping stays.
    AttributeType mail = rule.getAttributes().getAttribute().get(0);
    assertEquals(Arrays.asList("m1"), mail.getFilter().getValue());
    assertEquals("mail", mail.getMapping().getUserAttribute());
  }
}
