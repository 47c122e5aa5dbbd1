package oracle.wsm.cli.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.wsm.resources.ResourceManager;

/**
 * Turns message keys of the "cli" bundle into text. A key's text is a MessageFormat pattern that
 * takes the given arguments; any other text (an alias, a certificate, a filter value, an indented
 * line, "") is returned as it is and never goes through MessageFormat.
 */
public final class Formatter {

  private static final ResourceBundle BUNDLE = ResourceManager.getBundle("cli", Locale.getDefault());

  private Formatter() {
  }

  /**
   * Formats a message.
   *
   * @param key a key of the "cli" bundle, or any other text
   * @param arguments the values for the key's {0}, {1}.. placeholders
   * @return the key's text with the arguments filled in, or the text itself when it is no key
   */
  public static String formatMessage(String key, Object... arguments) {
    if (key == null || !BUNDLE.containsKey(key)) {
      return key;
    }
    return new MessageFormat(BUNDLE.getString(key), Locale.getDefault()).format(arguments);
  }

  /**
   * Formats one policy reference of a policy set or resource for display, e.g.
   * "security : oracle/wss_username_token_service_policy, enabled".
   *
   * @param category the policy category, may be null
   * @param uri the policy URI
   * @param status the reference status ("enabled" or "disabled"), null when the reference has none
   * @return the line text
   */
  public static String formatAttachment(String category, String uri, String status) {
    String text = (category == null ? "" : category + " : ") + uri;
    return status == null ? text : text + ", " + formatMessage(status);
  }
}
