/*
 * Exercises the repository session lifecycle through RepositoryCommands on an in-memory
 * repository. beginRepositorySession opens a session seen through SessionClientFactory, and
 * createPolicySet queues a pending change that describe, commit and abort then report. Commit or
 * abort leaves no session client behind. Expected texts are built with Formatter from the same
 * message keys, so the checks compare against formatted messages and not literal wording.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.standin.InMemoryDocumentManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Repository sessions through RepositoryCommands as the shell calls it: begin, describe, commit
 * and abort, their errors, and what a commit leaves for later listings and displays.
 */
public class RepositorySessionTest {

  private static final String ATTACH_TO = "Domain(\"*\")";

  private RepositoryCommands commands;

  private interface Command {
    Object run() throws Exception;
  }

  @Before
  public void setUp() {
    SessionClientFactory.getInstance().setSessionClient(null);
    commands = new RepositoryCommands(new InMemoryDocumentManager());
    commands.setCurrentContext("/weblogic/base_domain");
  }

  @Test
  public void commitWritesTheCreatedPolicySet() throws Exception {
    assertEquals(Formatter.formatMessage("REPO_SESSION_CREATED"), commands.beginRepositorySession());
    // A session with no changes yet describes itself with a single no-action message.
    assertEquals(Arrays.asList(Formatter.formatMessage("NO_ACTION_IN_SESION")),
        commands.describeRepositorySession());
    commands.createPolicySet("gps1", "ws-service", ATTACH_TO, "first", true);
    // The pending create is described as one entry naming the policysets kind and gps1.
    assertEquals(Arrays.asList(pending("CREATE")), commands.describeRepositorySession());

    List<String> committed = commands.commitRepositorySession();
    assertTrue(committed.contains(pending("COMMIT_CREATE")));
    assertEquals(Formatter.formatMessage("REPO_SESSION_COMMITTED"), committed.get(committed.size() - 1));
    // A commit leaves no session client, so a later begin starts a new session.
    assertNull(SessionClientFactory.getInstance().getSessionClient());
    assertTrue(listed().contains(listing("DOCUMENT_STATUS_COMMITED")));
  }

  @Test
  public void abortDropsThePendingDocument() throws Exception {
    commands.beginRepositorySession();
    commands.createPolicySet("gps1", "ws-service", ATTACH_TO, "first", true);
    // While the session is open, the pending set is listed with the created-in-session status.
    assertTrue(listed().contains(listing("DOCUMENT_STATUS_CREATED")));
    assertEquals(Arrays.asList(pending("ABORT_CREATE"), Formatter.formatMessage("REPO_SESSION_ABORTED")),
        commands.abortRepositorySession());
    assertNull(SessionClientFactory.getInstance().getSessionClient());
    // After the abort, gps1 does not appear as committed.
    assertFalse(listed().contains(listing("DOCUMENT_STATUS_COMMITED")));
  }

  @Test
  public void sessionErrors() throws Exception {
    // Each command used outside a session, and a second begin inside one, fails with its own code
    // as the first message.
    assertFails("WSM-15014", commands::describeRepositorySession);
    assertFails("WSM-15018", commands::commitRepositorySession);
    assertFails("WSM-15013", commands::abortRepositorySession);
    commands.beginRepositorySession();
    assertFails("WSM-15015", commands::beginRepositorySession);
    commands.abortRepositorySession();

    // Commands built over a null repository cannot begin a session, and the failure leaves no
    // session client set.
    assertFails("WSM-15098", new RepositoryCommands(null)::beginRepositorySession);
    assertNull(SessionClientFactory.getInstance().getSessionClient());
  }

  private List<String> listed() throws CommandLineException {
    return commands.listPolicySets(null);
  }

  private static String pending(String key) {
    // The pending-change text for gps1: the message for key, filled with the formatted policysets
    // label and the name.
    return Formatter.formatMessage(key, Formatter.formatMessage("policysets"), "gps1");
  }

  private static String listing(String status) {
    return Formatter.formatMessage("LIST_POLICYSET_NAME", "gps1", Formatter.formatMessage(status));
  }

  private static void assertFails(String code, Command command) throws Exception {
    try {
      command.run();
      fail(code + " expected");
    } catch (CommandLineException e) {
      assertTrue(e.getMessages().toString(), e.getMessages().get(0).startsWith(code));
    }
  }
}
