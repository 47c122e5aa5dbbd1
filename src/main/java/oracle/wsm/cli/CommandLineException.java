/*
 * Carries a CLI error code, resolved against the cli bundle, together with the messages to show
 * the user. Constructors that take a client take over its buffered messages, then add the cause
 * text if there is a cause, and add this exception's own localized message last.
 */
package oracle.wsm.cli;

import java.util.ArrayList;
import java.util.List;

import oracle.wsm.common.exception.BaseException;
import oracle.wsm.resources.cli.CLIMessageID;

public class CommandLineException
  extends BaseException
  implements CLIMessageID {

  private static final long       serialVersionUID = 1L;
  private final List<String> messages;
  
  public CommandLineException(String errorCode, CommandLineClient client, Object... arguments) {
    super(errorCode, arguments);
    setBundleType("cli");
    messages = client.flushMessages();
    messages.add(getLocalizedMessage());
  }

  /**
   * Without a client, the list holds only this exception's own message.
   */
  public CommandLineException(String errorCode, Object... arguments) {
    super(errorCode, arguments);
    setBundleType("cli");
    messages = new ArrayList<String>();
    messages.add(getLocalizedMessage());
  }

  public CommandLineException(String errorCode, Throwable t, CommandLineClient client, Object... arguments) {
    super(errorCode, arguments, t);
    setBundleType("cli");
    messages = client.flushMessages();
    messages.add(t.getLocalizedMessage());
    messages.add(getLocalizedMessage());
  }

  /**
   * Returns the list itself, not a copy.
   */
  public List<String> getMessages() {
    return messages;
  }
}
