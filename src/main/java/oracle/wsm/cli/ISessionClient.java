package oracle.wsm.cli;

import java.util.List;

import oracle.wsm.cli.modifier.Modifier;

/*
 Sample interface for using the session client.
 */

public interface ISessionClient {

  List<String> abort();

  List<String> commit() throws CommandLineException;

  List<String> describe();

  Modifier getActiveModifier() throws CommandLineException;

  /**
   * Whether a session is open. SessionClient always answers false.
   */
  boolean isActive();
}
