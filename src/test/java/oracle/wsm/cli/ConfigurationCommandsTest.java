/*
 * Drives RepositoryCommands.setConfiguration and displayConfiguration against a fresh in-memory
 * repository, then reads back the property document stored under KEY by unmarshalling it. Each
 * change goes through set, which fixes the context to CONTEXT. Each check goes through stored, so
 * assertions see what was persisted and not only the returned messages. The tests cover replacing
 * single values, appending multiple values, and replacing groups by name. They also cover removal
 * down to deletion of the whole document, type checks on values, and the rules for multi-valued
 * and grouped properties.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.resmgmt.ResourceMarshaller;
import oracle.wsm.resmgmt.schema.Properties;
import oracle.wsm.resmgmt.schema.Property;
import oracle.wsm.resmgmt.schema.ValueType;
import oracle.wsm.standin.InMemoryDocumentManager;

import org.junit.Before;
import org.junit.Test;

/**
 * displayConfiguration and setConfiguration through RepositoryCommands over the seeded
 * repository stand-in, whose enterprise default instance defines the properties.
 */
public class ConfigurationCommandsTest {

  private static final String CONTEXT = "/weblogic/d1";
  /**
   * Where the repository keeps the property document of CONTEXT; the document is absent until the
   * first set and is removed again with the last property.
   */
  private static final String KEY = "/configuration/weblogic/d1";

  private InMemoryDocumentManager repository;
  private RepositoryCommands commands;

  @Before
  public void setUp() {
    // Clears the session client held by SessionClientFactory.getInstance(), so a session left open
    // by an earlier test does not carry into this one.
    SessionClientFactory.getInstance().setSessionClient(null);
    repository = new InMemoryDocumentManager();
    commands = new RepositoryCommands(repository);
  }

  private List<String> set(String category, String name, String group, String... values) throws Exception {
    return commands.setConfiguration(CONTEXT, category, name, group, values);
  }

  /** The stored property, or null when it (or the whole document) is not there. */
  private Property stored(String name) throws Exception {
    // retrieveDocuments returns a map keyed by document name; no entry for KEY means the document
    // was never written or has been deleted.
    String document = repository.retrieveDocuments(KEY, null).get(KEY);
    if (null == document) {
      return null;
    }
    // Returns the first property with a matching name. A property that was never set in this
    // context is absent even though it has a default, so null here only means nothing was stored.
    for (Property property : new ResourceMarshaller().unmarshal(document, Properties.class).getProperty()) {
      if (property.getName().equals(name)) {
        return property;
      }
    }
    return null;
  }

  @Test
  public void displayConfiguration() throws Exception {
    // Before anything is set, the root context shows clock.skew with the identity default, taken
    // from the default definitions.
    assertTrue(commands.displayConfiguration("/").contains(Formatter.formatMessage("PROPERTY_IDENTITY", "clock.skew", "Security", "default")));
    set("Security", "clock.skew", null, "5");
    List<String> messages = commands.displayConfiguration(CONTEXT);
    // After the set, clock.skew is reported with CONTEXT as its source, while usage.tracking,
    // which was never set here, still reports default.
    assertTrue(messages.contains(Formatter.formatMessage("PROPERTY_IDENTITY", "clock.skew", "Security", CONTEXT)));
    assertTrue(messages.contains(Formatter.formatMessage("PROPERTY_IDENTITY", "usage.tracking", "Policy", "default")));
  }

  @Test
  public void addReplaceGroupAndRemoveValues() throws Exception {
    List<String> messages = set("Security", "clock.skew", null, "5");
    // The first set on a context without a document ends its messages with the creation of that
    // document.
    assertEquals(Formatter.formatMessage("PROPERTY_DOCUMENT_CREATED", CONTEXT), messages.get(messages.size() - 1));
    // The missing domain was created first.
    assertTrue(repository.retrieveDocumentNames("/resource/Domain/weblogic/d1").size() == 1);
    set("Security", "clock.skew", null, "7");
    // clock.skew holds one value, so setting 7 replaces 5 instead of adding to it.
    assertEquals(Arrays.asList("7"), stored("clock.skew").getValue());
    set("Security", "issuer.uri", null, "urn:a");
    set("Security", "issuer.uri", null, "urn:b");
    // issuer.uri takes several values, so a second set appends: urn:a, then urn:b.
    assertEquals(Arrays.asList("urn:a", "urn:b"), stored("issuer.uri").getValue());

    set("Security", "attribute.rules", "g1", "a", "b");
    set("Security", "attribute.rules", "g2", "c");
    set("Security", "attribute.rules", "g1", "z");
    // Groups are matched by name. g1 and g2 make two groups, and setting g1 again replaces its a,
    // b with z instead of adding a third group; the test expects the replaced g1 at index 1, after
    // g2.
    assertEquals(2, stored("attribute.rules").getValues().size());
    assertEquals(Arrays.asList("z"), stored("attribute.rules").getValues().get(1).getValue());

    set("Security", "attribute.rules", "g1", (String[]) null);
    set("Security", "attribute.rules", "g2", (String[]) null);
    // Null values remove one group; once both groups are gone, the property itself is dropped from
    // the document.
    assertNull(stored("attribute.rules"));
    set("Security", "issuer.uri", null, (String[]) null);
    // Removing the last property deletes the document.
    messages = set("Security", "clock.skew", null, (String[]) null);
    // Removing the last remaining property deletes the whole document, and the final message
    // reports it.
    assertEquals(Formatter.formatMessage("PROPERTY_DOCUMENT_DELETED", CONTEXT), messages.get(messages.size() - 1));
    assertTrue(repository.retrieveDocumentNames(KEY).isEmpty());

    set("Policy", "usage.tracking", null, "true");
    // With category, name, group and values all null, the whole context is cleared: the
    // usage.tracking value set just before goes, together with its document.
    commands.setConfiguration(CONTEXT, null, null, null, null);
    assertTrue(repository.retrieveDocumentNames(KEY).isEmpty());
  }

  @Test
  public void valuesMustFitTheirType() throws Exception {
    String[][] checks = { // category, name, type, bad value, good value
        { "Security", "clock.skew", "INTEGER", "1.5", "-3" },
        { "Cache", "cache.refresh.interval", "INTERVAL", "10s", "10" },
        { "Policy", "usage.tracking", "BOOLEAN", "yes", "0" },
        { "Security", "issuer.uri", "URI", "a b", "http://h/x" } };
    for (String[] c : checks) {
      // A rejected value yields exactly one message, naming the rejected values and the type, and
      // nothing is returned besides it.
      assertEquals(Arrays.asList(Formatter.formatMessage("VALUES_FORMAT_NOT_ALLOWED", Arrays.asList(c[3]), ValueType.valueOf(c[2]))),
          set(c[0], c[1], null, c[3]));
      set(c[0], c[1], null, c[4]);
      assertEquals(Arrays.asList(c[4]), stored(c[1]).getValue());
    }
    set("TokenIssuerTrust", "trust.document.name", null, "any text");
    assertEquals(Arrays.asList("any text"), stored("trust.document.name").getValue());
  }

  @Test
  public void multipleAndGroupedValuesNeedTheirFlags() throws Exception {
    // A second value for a single-valued property, or a group name for an ungrouped one, is
    // refused with a single message naming the property and its category.
    assertEquals(Arrays.asList(Formatter.formatMessage("MULTIPLE_VALUES_NOT_ALLOWED", "clock.skew", "Security")),
        set("Security", "clock.skew", null, "1", "2"));
    assertEquals(Arrays.asList(Formatter.formatMessage("GROUPED_VALUES_NOT_ALLOWED", "issuer.uri", "Security")),
        set("Security", "issuer.uri", "g", "urn:a"));
    set("Security", "issuer.uri", null, "urn:a", "urn:b");
    set("Security", "attribute.rules", "g", "a", "b");
    assertEquals(2, stored("issuer.uri").getValue().size());
    // A grouped property keeps both values given in one call inside a single group.
    assertEquals(2, stored("attribute.rules").getValues().get(0).getValue().size());
  }

  @Test
  public void unknownNameOrCategory() throws Exception {
    // An unknown name, an unknown category, and a known name under the wrong category each produce
    // one distinct message.
    assertEquals(Arrays.asList(Formatter.formatMessage("PROPERTY_NAME_INVALID", "nope")), set("Security", "nope", null, "1"));
    assertEquals(Arrays.asList(Formatter.formatMessage("PROPERTY_CATEGORY_INVALID", "Nope")), set("Nope", "clock.skew", null, "1"));
    assertEquals(Arrays.asList(Formatter.formatMessage("INVALID_PROPERTY_NAME_CATEGORY_COMBINATION", "clock.skew", "Cache")),
        set("Cache", "clock.skew", null, "1"));
  }
}
