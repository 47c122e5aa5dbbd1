package oracle.wsm.policy.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;
import oracle.wsm.resources.policydescription.PolicyDescriptionBundle;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;

/**
 * Resource contexts, policy subject types and attachTo expressions.
 * <p>
 * The attachTo grammar of a global policy set:
 *
 * <pre>
 * expression := term { "and" term }
 * term       := kind "(" '"' pattern '"' ")"
 * kind       := Domain | Server | Application | Module | Service | Reference
 * </pre>
 *
 * Kinds and the word "and" ignore case; blanks around tokens are ignored; a pattern is any non-empty
 * text without '"', where '*' stands for any run of characters; each kind appears at most once. For
 * example {@code Domain("*")} or {@code Server("s1") and Application("a*")}. The kinds a policy set
 * may use depend on its subject type (see {@link SubjectType}).
 */
public class ResourcePattern {

  private static final Pattern TERM = Pattern.compile("\\s*([A-Za-z]+)\\s*\\(\\s*\"([^\"]+)\"\\s*\\)\\s*");

  private static final String DOMAIN = "Domain";
  private static final String SERVER = "Server";
  private static final String APPLICATION = "Application";
  private static final String MODULE = "Module";
  private static final String SERVICE = "Service";
  private static final String REFERENCE = "Reference";

  private static final List<String> KINDS = Arrays.asList(DOMAIN, SERVER, APPLICATION, MODULE, SERVICE, REFERENCE);

  /**
   * The policy subject types: the policy set type argument (matched ignoring case), the appliesTo
   * value a policy set of that type carries (the type followed by "()"), whether global policy
   * sets may attach to it, and the attachTo kinds it allows.
   */
  public enum SubjectType {

    WS_SERVICE("ws-service", true, DOMAIN, SERVER, APPLICATION, MODULE, SERVICE),
    WS_CLIENT("ws-client", true, DOMAIN, SERVER, APPLICATION, MODULE, REFERENCE),
    WS_CALLBACK("ws-callback", false, DOMAIN, SERVER, APPLICATION, MODULE, SERVICE),
    REST_RESOURCE("rest-resource", true, DOMAIN, SERVER, APPLICATION, MODULE, SERVICE);

    private final String type;
    private final boolean externalAttachment;
    private final List<String> kinds;

    private SubjectType(String type, boolean externalAttachment, String... kinds) {
      this.type = type;
      this.externalAttachment = externalAttachment;
      this.kinds = Arrays.asList(kinds);
    }

    /**
     * The subject type of a type argument, ignoring case; null when unknown.
     */
    public static SubjectType getSubjectType(String type) {
      for (SubjectType subjectType : values()) {
        if (subjectType.type.equalsIgnoreCase(type)) {
          return subjectType;
        }
      }
      return null;
    }

    /**
     * The subject type of a policy set's appliesTo value, ignoring case; null when unknown.
     */
    public static SubjectType fromAppliesTo(String appliesTo) {
      for (SubjectType subjectType : values()) {
        if (subjectType.getAppliesTo().equalsIgnoreCase(appliesTo)) {
          return subjectType;
        }
      }
      return null;
    }

    public String getAppliesTo() {
      return type + "()";
    }

    public boolean isExternalAttachmentSupported() {
      return externalAttachment;
    }

    /**
     * Every global policy set whose appliesTo is this type's.
     */
    public SearchExpression getSearchExpression() {
      return new SearchExpression(SearchExpression.Operator.AND).add(SearchFactory.getGlobalPolicySets())
          .add(new SearchCriterion(PolicyConstants.QNames.APPLIES_TO_ATTR_QNAME, SearchCriterion.Comparator.EQUAL, getAppliesTo()));
    }

    /**
     * The type's description from the "policydescription" bundle (default locale when null).
     */
    public String getDescription(Locale locale) {
      return PolicyDescriptionBundle.getString(PolicyDescriptionBundle.getEnumDescriptionKey(this), locale);
    }
  }

  private final String context;

  /**
   * @param context a resource context such as "/weblogic/base_domain", or "/" for the enterprise
   */
  public ResourcePattern(String context) {
    this.context = context;
  }

  /**
   * The context without its leading and trailing "/", or "enterprise" for "/" (or an empty
   * context): "/weblogic/base_domain" gives "weblogic/base_domain".
   */
  public String getAbsolutePortableExpression() {
    String expression = null == context ? "" : context.trim();
    expression = expression.replaceAll("^/+", "").replaceAll("/+$", "");
    return expression.isEmpty() ? "enterprise" : expression;
  }

  /**
   * Adds an error to the context when attachTo is missing or does not parse, or when the subject
   * type of appliesTo does not allow one of its kinds. An unknown appliesTo skips the kind check.
   */
  public static void validateAttachTo(IValidationContext context, String attachTo, String appliesTo) {
    Map<String, String> terms = disassembleAttachToExpression(attachTo, context);
    SubjectType subjectType = SubjectType.fromAppliesTo(appliesTo);
    if (null != terms && null != subjectType) {
      for (String kind : terms.keySet()) {
        if (!subjectType.kinds.contains(kind)) {
          context.addError(new ValidationError("ATTACHTO_TERM_NOT_ALLOWED", kind, subjectType.type, subjectType.kinds));
        }
      }
    }
  }

  /**
   * Parses an attachTo expression into its terms, in order: kind (spelled as in the grammar) to
   * pattern. Returns null when the expression is missing or invalid, after adding an error to the
   * context when one is given.
   */
  public static Map<String, String> disassembleAttachToExpression(String expression, IValidationContext context) {
    if (null == expression || expression.trim().isEmpty()) {
      if (null != context) {
        context.addError(new ValidationError("ATTACHTO_REQUIRED"));
      }
      return null;
    }
    Map<String, String> terms = new LinkedHashMap<String, String>();
    Matcher matcher = TERM.matcher(expression);
    int position = 0;
    while (true) {
      matcher.region(position, expression.length());
      String kind = matcher.lookingAt() ? kind(matcher.group(1)) : null;
      if (null == kind || terms.containsKey(kind)) {
        break;
      }
      terms.put(kind, matcher.group(2));
      position = matcher.end();
      if (position == expression.length()) {
        return terms;
      }
      if (!expression.regionMatches(true, position, "and", 0, 3)) {
        break;
      }
      position += 3;
    }
    if (null != context) {
      context.addError(new ValidationError("ATTACHTO_INVALID", expression));
    }
    return null;
  }

  private static String kind(String word) {
    for (String kind : KINDS) {
      if (kind.equalsIgnoreCase(word)) {
        return kind;
      }
    }
    return null;
  }
}
