/*
 * Stub session client: abort, commit and describe each return a one-message list read from
 * RepositoryCommands.BUNDLE saying there is nothing to act on. It never has an active modifier and
 * always reports inactive.
 */
package oracle.wsm.cli;

import java.util.ArrayList;
import java.util.List;

import oracle.wsm.cli.modifier.Modifier;

// Sample implementation of ISessionClient
public class SessionClient implements ISessionClient{

  public List<String> abort() {
    List<String> messages = new ArrayList<String>(1);
    messages.add(RepositoryCommands.BUNDLE.getString("NO_ACTION_TO_ABORT"));
    return messages;
  }

  /**
   * Declared to throw, but this stub never does.
   */
  public List<String> commit() throws CommandLineException {
    List<String> messages = new ArrayList<String>(1);
    messages.add(RepositoryCommands.BUNDLE.getString("NO_ACTION_TO_COMMIT"));
    return messages;
  }

  public List<String> describe() {
    List<String> messages = new ArrayList<String>(1);
    messages.add(RepositoryCommands.BUNDLE.getString("NO_ACTION_IN_SESION"));
    return messages;
  }

  public Modifier getActiveModifier() throws CommandLineException {
    return null;
  }

  public boolean isActive() {
    return false;
  }

}
