package oracle.wsm.common.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.wsm.resources.ResourceManager;

/**
 * An error identified by a code that is a key of a message bundle, with the arguments for the
 * key's text. The bundle is named by setBundleType (e.g. "cli"); the message is built when asked
 * for, as "&lt;code&gt;: &lt;text&gt;" (e.g. "WSM-15015: ..."), or the code alone when the bundle
 * has no text for it.
 */
public class BaseException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String errorCode;
  private final Object[] arguments;
  private String bundleType;

  /**
   * @param errorCode the message code
   * @param arguments the values for the text's placeholders
   */
  public BaseException(String errorCode, Object... arguments) {
    super(errorCode);
    this.errorCode = errorCode;
    this.arguments = arguments;
  }

  /**
   * @param errorCode the message code
   * @param arguments the values for the text's placeholders
   * @param cause the error that led to this one
   */
  public BaseException(String errorCode, Object[] arguments, Throwable cause) {
    super(errorCode, cause);
    this.errorCode = errorCode;
    this.arguments = arguments;
  }

  /**
   * Names the bundle ("cli", "policydescription") holding the text for the code.
   *
   * @param bundleType the short bundle name, as ResourceManager.getBundle takes it
   */
  public void setBundleType(String bundleType) {
    this.bundleType = bundleType;
  }

  @Override
  public String getMessage() {
    String text = null;
    if (bundleType != null) {
      try {
        ResourceBundle bundle = ResourceManager.getBundle(bundleType, Locale.getDefault());
        if (bundle.containsKey(errorCode)) {
          text = new MessageFormat(bundle.getString(errorCode), Locale.getDefault()).format(arguments);
        }
      } catch (MissingResourceException e) {
        text = null;
      }
    }
    return text == null ? errorCode : errorCode + ": " + text;
  }
}
