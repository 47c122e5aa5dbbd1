/*
 * Drives the token issuer trust commands of RepositoryCommands against a PolicyAccessorConfig
 * MBean on the JVM's platform MBean server, with no trust document named for the context, and
 * checks results by reading the MBean's tables back. Each test runs commands, then turns the
 * config's TabularData attributes into sorted nested maps through plain, so whole tables compare
 * as strings. setUp must run before any command because the commands need the connection and
 * current context it sets, and tearDown removes the MBean from the shared server after each test.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.standin.InMemoryDocumentManager;
import oracle.wsm.standin.PolicyAccessorConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Token issuer trust commands on the MBean path (no trust document configured for the context).
 */
public class TokenIssuerTrustCommandsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The platform server is shared by the whole JVM, so anything registered on it outlives a test
   * unless tearDown removes it.
   */
  private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
  private PolicyAccessorConfig config;
  private RepositoryCommands commands;

  @Before
  public void setUp() throws Exception {
    // The factory is reached through a shared instance; clearing its session client starts every
    // test from the same factory state whatever ran before.
    SessionClientFactory.getInstance().setSessionClient(null);
    // config is the handle the assertions read; the commands reach the same MBean through the
    // server connection set below.
    config = PolicyAccessorConfig.register(server);
    commands = new RepositoryCommands(new InMemoryDocumentManager());
    commands.setMBeanServerConnection(server);
    commands.setCurrentContext("/weblogic/base_domain");
  }

  @After
  public void tearDown() throws Exception {
    server.unregisterMBean(new ObjectName(PolicyAccessorConfig.OBJECT_NAME));
  }

  /**
   * For each of the three token types, a null issuer lists issuer names, a named issuer lists its
   * DNs, and delete leaves the name list empty; an unknown type and a blank issuer name are
   * refused with the codes shown.
   */
  @Test
  public void setDisplayAndDeleteIssuerTrustOfEachType() throws Exception {
    for (String type : new String[] {"dns.sv", "dns.hok", "dns.jwt"}) {
      commands.setTokenIssuerTrust(type, "iss1", Arrays.asList("CN=a", "CN=b"));
      // The type is the assertion message, so a failure names the type that broke.
      assertEquals(type, List.of("iss1"), commands.displayTokenIssuerTrust(type, null));
      assertEquals(type, List.of("CN=a", "CN=b"), commands.displayTokenIssuerTrust(type, "iss1"));
      commands.deleteTokenIssuerTrust(type, "iss1");
      assertEquals(type, List.of(), commands.displayTokenIssuerTrust(type, null));
    }
    assertError("WSM-15095", () -> commands.displayTokenIssuerTrust("dns.x", null));
    assertError("INVALID_ISSUER", () -> commands.setTokenIssuerTrust("dns.sv", " ", List.of()));
  }

  /**
   * Filters and mappings are keyed by DN and then by attribute; deleting the DN's rule empties
   * both tables at once.
   */
  @Test
  public void setAndDeleteTokenAttributeRules() throws Exception {
    commands.setTokenAttributeFilters("CN=a", "mail", new String[] {"*@example.com"});
    commands.setTokenAttributeMappings("CN=a", "name-id", "uid", "mail");
    // plain renders the nested tables as DN CN=a, then attribute mail, then its filter values as a
    // list.
    assertEquals("{CN=a={mail=[*@example.com]}}", plain(config.getTokenAttributesFilters()));
    assertEquals("{CN=a={name-id={user-attribute=uid, user-mapping-attribute=mail}}}",
        plain(config.getTokenAttributesMappings()));
    commands.deleteTokenAttributeRule("CN=a");
    assertTrue(config.getTokenAttributesFilters().isEmpty());
    assertTrue(config.getTokenAttributesMappings().isEmpty());
    // A null DN is refused with the code shown.
    assertError("INVALID_DN_AND_ATTRIBUTE_NAME",
        () -> commands.setTokenAttributeFilters(null, "mail", new String[0]));
  }

  /**
   * Revoking with only "keep" drops every other issuer from all three tables, and drops the
   * attribute rule of CN=d, a DN only a dropped issuer named, while CN=k's rule stays.
   */
  @Test
  public void revokeKeepsOnlyNamedIssuersAndTheirRules() throws Exception {
    commands.setTokenIssuerTrust("dns.sv", "keep", List.of("CN=k"));
    commands.setTokenIssuerTrust("dns.hok", "drop", List.of("CN=d"));
    commands.setTokenIssuerTrust("dns.jwt", "drop", List.of("CN=j"));
    commands.setTokenAttributeFilters("CN=k", "mail", new String[] {"k"});
    commands.setTokenAttributeFilters("CN=d", "mail", new String[] {"d"});
    commands.revokeTokenIssuerTrust(List.of("keep"));
    assertEquals("{keep=[CN=k]}", plain(config.getSamlSvTrustedDns()));
    assertEquals("{}", plain(config.getSamlHokTrustedDns()));
    assertEquals("{}", plain(config.getJwtTrustedIssuers()));
    assertEquals("{CN=k={mail=[k]}}", plain(config.getTokenAttributesFilters()));
    // A second revoke of the same list finds nothing to remove and returns the no-issuer message
    // rather than throwing.
    assertEquals(List.of(Formatter.formatMessage("REVOKE_ISSUERS_TRUST_NO_ISSUER_FOUND")),
        commands.revokeTokenIssuerTrust(List.of("keep")));
  }

  /**
   * Round-trips trust through an export file, then checks that import merges rather than replaces,
   * that export honours its exclude list and that a filter-only rule is written without a mapping.
   */
  @Test
  public void exportedTrustImportedIntoEmptiedServerGivesSameTrust() throws Exception {
    commands.setTokenIssuerTrust("dns.sv", "iss1", List.of("CN=a", "CN=b"));
    commands.setTokenIssuerTrust("dns.hok", "iss2", List.of("CN=c"));
    commands.setTokenIssuerTrust("dns.jwt", "iss3", List.of("CN=d"));
    commands.setTokenIssuerTrust("dns.sv", "gone", List.of("CN=e"));
    commands.setTokenAttributeFilters("CN=a", "mail", new String[] {"x", "y"});
    commands.setTokenAttributeFilters("CN=a", "name-id", new String[] {"n"});
    commands.setTokenAttributeMappings("CN=a", "name-id", "uid", "mail");
    String file = folder.newFile("trust.xml").getPath();
    commands.exportTokenIssuerTrustConfigurations(file, null);
    String before = state();

    // Registering again gives config a fresh table set; the equality below relies on it starting
    // empty, so everything it holds after import came from the file.
    config = PolicyAccessorConfig.register(server);
    commands.importTokenIssuerTrustConfigurations(file);
    assertEquals(before, state());

    // The exclude list leaves issuer "gone" out of the file.
    commands.exportTokenIssuerTrustConfigurations(file, List.of("gone"));
    config = PolicyAccessorConfig.register(server);
    // iss1 already holds CN=z before import, so import must add CN=a and CN=b to it rather than
    // overwrite it.
    commands.setTokenIssuerTrust("dns.sv", "iss1", List.of("CN=z"));
    commands.importTokenIssuerTrustConfigurations(file);
    assertFalse(plain(config.getSamlSvTrustedDns()).contains("gone"));
    // The row is looked up by its index key, the issuer name, and its "value" column holds the DN
    // array.
    String[] merged = (String[]) config.getSamlSvTrustedDns().get(new Object[] {"iss1"}).get("value");
    // Compared as sets, since only membership of the merged list is checked here.
    assertEquals(Set.of("CN=z", "CN=a", "CN=b"), Set.of(merged));

    // A DN with filters and no mapping exports its rule with the filter alone.
    commands.setTokenAttributeFilters("CN=z", "mail", new String[] {"z*"});
    commands.exportTokenIssuerTrustConfigurations(file, null);
    String rule = Files.readString(Path.of(file));
    // Cuts the file text down to CN=z's rule, from its identifier to its closing tag, so the
    // checks below see only that rule.
    rule = rule.substring(rule.indexOf("identifier=\"CN=z\""));
    rule = rule.substring(0, rule.indexOf("</tokenAttributeRule>"));
    assertTrue(rule, rule.contains("<value>z*</value>") && !rule.contains("<mapping>"));
  }

  /**
   * A JWT issuer with an X.509 DN and a symmetric key lands under two inner keys, dns.jwt and
   * sks.jwt; setting DNs replaces only the dns.jwt list.
   */
  @Test
  public void importedJwtSymmetricKeysStayApartFromDns() throws Exception {
    Path file = folder.newFile("jwt.xml").toPath();
    Files.writeString(file, "<tokenIssuerTrust xmlns=\"urn:wsm:security:trust\"><issuers>"
        + "<issuer name=\"iss\" tokentype=\"jwt\"><trustedKeys>"
        + "<keyIdentifier keytype=\"x509certificate\" valuetype=\"dn\">CN=d</keyIdentifier>"
        + "<keyIdentifier keytype=\"symmetrickey\" valuetype=\"csfKey\">sk1</keyIdentifier>"
        + "</trustedKeys></issuer></issuers></tokenIssuerTrust>");
    commands.importTokenIssuerTrustConfigurations(file.toString());
    assertEquals("{iss={dns.jwt=[CN=d], sks.jwt=[sk1]}}", plain(config.getJwtTrustedIssuers()));
    // Setting the DNs keeps the symmetric keys.
    commands.setTokenIssuerTrust("dns.jwt", "iss", List.of("CN=e"));
    assertEquals("{iss={dns.jwt=[CN=e], sks.jwt=[sk1]}}", plain(config.getJwtTrustedIssuers()));
  }

  /**
   * Joins all five tables in a fixed order so two whole configurations compare as one string.
   */
  private String state() {
    return plain(config.getSamlSvTrustedDns()) + plain(config.getSamlHokTrustedDns())
        + plain(config.getJwtTrustedIssuers()) + plain(config.getTokenAttributesFilters())
        + plain(config.getTokenAttributesMappings());
  }

  /** A table as sorted nested maps, with arrays as lists. */
  private static String plain(Object value) {
    // String.valueOf prints "null" for a null attribute instead of throwing.
    return String.valueOf(toMap(value));
  }

  /**
   * Each TabularData row's "key" column becomes a TreeMap key and its "value" column is converted
   * recursively, so nested tables print sorted by key; a String[] becomes a List so it prints its
   * elements. For example a row with key "keep" and value {"CN=k"} prints {keep=[CN=k]}.
   */
  private static Object toMap(Object value) {
    if (value instanceof TabularData) {
      Map<String, Object> map = new TreeMap<>();
      for (Object row : ((TabularData) value).values()) {
        CompositeData data = (CompositeData) row;
        map.put((String) data.get("key"), toMap(data.get("value")));
      }
      return map;
    }
    // Any other value, such as a plain String, is returned unchanged.
    return value instanceof String[] ? Arrays.asList((String[]) value) : value;
  }

  /**
   * Passes only if the call throws CommandLineException with a message beginning with code; fail
   * raises an AssertionError, which the catch does not take, and any other exception escapes to
   * the test.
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
