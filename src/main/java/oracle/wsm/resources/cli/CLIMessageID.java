package oracle.wsm.resources.cli;

/**
 * Marks an exception whose error code is a key of the "cli" message bundle (for example
 * "WSM-15015"); the bundle gives the text for the code.
 */
public interface CLIMessageID {
}
