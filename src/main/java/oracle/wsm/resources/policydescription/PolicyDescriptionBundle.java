package oracle.wsm.resources.policydescription;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.wsm.resources.ResourceManager;

/**
 * Keys of the "policydescription" bundle (oracle/wsm/resources/policydescription.properties): the
 * descriptions of enum constants, such as the policy subject types, and the texts of policy
 * validation errors.
 */
public final class PolicyDescriptionBundle {

  private static final String BUNDLE = "policydescription";

  private PolicyDescriptionBundle() {
  }

  /**
   * The key describing an enum constant: its enum's simple name, a dot and the constant's name,
   * such as "SubjectType.WS_SERVICE".
   */
  public static String getEnumDescriptionKey(Enum<?> value) {
    return value.getDeclaringClass().getSimpleName() + "." + value.name();
  }

  /**
   * The text of a key in the given locale (the default one when null).
   */
  public static String getString(String key, Locale locale) {
    return ResourceManager.getBundle(BUNDLE, null == locale ? Locale.getDefault() : locale).getString(key);
  }

  /**
   * The text of a key in the default locale, formatted with MessageFormat.
   */
  public static String getMessage(String key, Object... arguments) {
    return MessageFormat.format(getString(key, null), arguments);
  }
}
