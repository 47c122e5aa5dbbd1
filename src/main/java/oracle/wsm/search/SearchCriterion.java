package oracle.wsm.search;

import java.text.ParseException;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * One condition of a repository search. There are three kinds:
 * <ul>
 * <li>a document criterion: a document type and a uri within that type. Its string is
 * {@code "/" + type + "/" + uri}, which for a uri without {@code *} is the document's key in every
 * map the document manager returns. A {@code *} in the uri matches any run of characters, "/"
 * included. A case-insensitive one matches the key ignoring case; its string starts with
 * {@code ~}.</li>
 * <li>an attribute criterion: a comparison of an attribute of the document's root element (matched
 * by local name) with a value.</li>
 * <li>a nested criterion: a whole {@link SearchExpression}, written in parentheses.</li>
 * </ul>
 * A case-sensitive document criterion without {@code *} names one document exactly.
 * <p>
 * Resource instances (type {@code resource}, uri {@code <Model>/<identity field values>/<name>})
 * are searched with {@link #SearchCriterion(String, boolean, String, String)}: the path is the model
 * name followed by one segment per identity field in model order, {@code *} for a field of any
 * value, the name is the resource name or null for any; {@code caseSensitive == false} ignores case.
 * For example {@code new SearchCriterion("resource", false, "Domain/weblogic", null)} is
 * {@code ~/resource/Domain/weblogic/*}. Resource models have the type {@code resourcemodel}.
 * <p>
 * The string grammar is documented on {@link SearchExpression}; {@link #fromString(String)} reads
 * what {@link #getString()} writes.
 */
public class SearchCriterion {

  /**
   * How an attribute criterion compares the attribute with its value.
   */
  public enum Comparator {
    /** The attribute equals the value exactly. */
    EQUAL,
    /** SQL LIKE ignoring case: {@code %} matches any run of characters, {@code _} one character. */
    LIKE_NOCASE
  }

  private final String type;
  private final String uri;
  private final boolean caseSensitive;
  private final QName attribute;
  private final Comparator comparator;
  private final String value;
  private final SearchExpression expression;

  /**
   * A case-sensitive document criterion; exact when the uri has no {@code *}.
   *
   * @param type the document type, e.g. {@code policysets}
   * @param uri the uri within the type, kept as given
   */
  public SearchCriterion(String type, String uri) {
    this(type, uri, true);
  }

  /**
   * A document criterion for the documents named {@code name} under {@code path}.
   *
   * @param type the document type
   * @param caseSensitive false to match ignoring case
   * @param path the uri up to the name, or null when the uri is the name alone
   * @param name the last uri segment, or null for any ({@code *})
   */
  public SearchCriterion(String type, boolean caseSensitive, String path, String name) {
    this(type, (null == path ? "" : path + "/") + (null == name ? "*" : name), caseSensitive);
  }

  /**
   * An attribute criterion on the root element of the document.
   *
   * @param attribute the attribute; the repository matches its local name
   * @param comparator the comparison
   * @param value the value compared with
   */
  public SearchCriterion(QName attribute, Comparator comparator, String value) {
    this.type = null;
    this.uri = null;
    this.caseSensitive = true;
    this.attribute = Objects.requireNonNull(attribute);
    this.comparator = Objects.requireNonNull(comparator);
    this.value = Objects.requireNonNull(value);
    this.expression = null;
  }

  /**
   * A nested criterion.
   *
   * @param expression the expression this criterion stands for
   */
  public SearchCriterion(SearchExpression expression) {
    this.type = null;
    this.uri = null;
    this.caseSensitive = true;
    this.attribute = null;
    this.comparator = null;
    this.value = null;
    this.expression = Objects.requireNonNull(expression);
  }

  private SearchCriterion(String type, String uri, boolean caseSensitive) {
    this.type = Objects.requireNonNull(type);
    this.uri = Objects.requireNonNull(uri);
    this.caseSensitive = caseSensitive;
    this.attribute = null;
    this.comparator = null;
    this.value = null;
    this.expression = null;
  }

  /**
   * Reads a criterion string; a string holding several criteria is refused.
   *
   * @param string the text written by {@link #getString()}
   * @return the criterion
   * @throws ParseException when the text is no single criterion
   */
  public static SearchCriterion fromString(String string) throws ParseException {
    SearchExpression parsed = SearchExpression.fromString(string);
    if (parsed.size() != 1) {
      throw new ParseException("Not a single search criterion: " + string, 0);
    }
    return parsed.iterator().next();
  }

  /**
   * @return the document type, or null for an attribute or nested criterion
   */
  public String getDocumentType() {
    return type;
  }

  /**
   * @return the uri within the type, or null for an attribute or nested criterion
   */
  public String getDocumentURI() {
    return uri;
  }

  /**
   * @return false for a document criterion that ignores case
   */
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  /**
   * @return the attribute of an attribute criterion, else null
   */
  public QName getAttribute() {
    return attribute;
  }

  /**
   * @return the comparator of an attribute criterion, else null
   */
  public Comparator getComparator() {
    return comparator;
  }

  /**
   * @return the value of an attribute criterion, else null
   */
  public String getValue() {
    return value;
  }

  /**
   * @return the expression of a nested criterion, else null
   */
  public SearchExpression getExpression() {
    return expression;
  }

  /**
   * @return the criterion in the grammar of {@link SearchExpression}; the document key for an exact
   *         document criterion
   */
  public String getString() {
    if (null != expression) {
      return "(" + expression.getString() + ")";
    }
    if (null != attribute) {
      return "@" + SearchExpression.quote(attribute.toString()) + " " + comparator.name() + " "
          + SearchExpression.quote(value);
    }
    // The leading "/" stays outside any quotes, so a key always starts with "/".
    String key = "/" + SearchExpression.quote(type + "/" + uri);
    return caseSensitive ? key : "~" + key;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SearchCriterion)) {
      return false;
    }
    SearchCriterion that = (SearchCriterion) other;
    return caseSensitive == that.caseSensitive && Objects.equals(type, that.type)
        && Objects.equals(uri, that.uri) && Objects.equals(attribute, that.attribute)
        && comparator == that.comparator && Objects.equals(value, that.value)
        && Objects.equals(expression, that.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, uri, caseSensitive, attribute, comparator, value, expression);
  }

  @Override
  public String toString() {
    return getString();
  }
}
