package oracle.wsm.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Criteria joined by one operator ({@link Operator#OR} unless given). The repository takes an
 * expression as a string in this grammar:
 *
 * <pre>
 * expression := [ term { operator term } ]     one operator throughout a level
 * operator   := "AND" | "OR"
 * term       := "(" expression ")"             a nested criterion
 *             | "/" type "/" uri               a document criterion, case-sensitive
 *             | "~/" type "/" uri              a document criterion ignoring case
 *             | "@" qname comparator value     an attribute criterion on the root element
 * qname      := QName.toString(), i.e. "{namespace}local" or "local"
 * comparator := "EQUAL" | "LIKE_NOCASE"
 * </pre>
 *
 * Terms, operators and the parts of an attribute criterion are words separated by blanks;
 * parentheses stand alone. A {@code *} in a uri matches any run of characters, "/" included. Within
 * a word, text in single quotes is taken as it is ({@code \} escapes {@code '} and {@code \}
 * there) and {@code \} outside quotes escapes the next character; the writer quotes only the part
 * of a word after its leading {@code /}, {@code ~/} or {@code @} when that part holds a blank, a
 * parenthesis, a quote or a backslash, or is empty. So a document key always starts with "/", is
 * the plain {@code /<type>/<uri>} unless the uri holds such a character, and a bare criterion is an
 * expression of one criterion. Examples:
 *
 * <pre>
 * /policysets/global/gps1
 * (/policies/oracle/p1) OR (/policysets/global/*)
 * /tokenissuertrust/* AND @{urn:wsm:security:trust}name LIKE_NOCASE %ab%
 * /policysets/global/* AND @appliesTo EQUAL 'ws-service()'
 * ~/resource/Application/weblogic/&#42;/app1
 * </pre>
 */
public class SearchExpression implements Iterable<SearchCriterion> {

  /**
   * How the criteria of an expression are joined.
   */
  public enum Operator {
    /** Every criterion must match. */
    AND,
    /** One criterion must match. */
    OR
  }

  private final Operator operator;
  private final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();

  /**
   * An empty expression joining with OR.
   */
  public SearchExpression() {
    this(Operator.OR);
  }

  /**
   * An empty expression.
   *
   * @param operator how the criteria are joined
   */
  public SearchExpression(Operator operator) {
    this.operator = Objects.requireNonNull(operator);
  }

  /**
   * @param criterion the criterion to add
   * @return this expression
   */
  public SearchExpression add(SearchCriterion criterion) {
    criteria.add(Objects.requireNonNull(criterion));
    return this;
  }

  /**
   * @return the operator joining the criteria
   */
  public Operator getOperator() {
    return operator;
  }

  /**
   * @return true when the expression has no criterion
   */
  public boolean isEmpty() {
    return criteria.isEmpty();
  }

  /**
   * @return the number of criteria
   */
  public int size() {
    return criteria.size();
  }

  @Override
  public Iterator<SearchCriterion> iterator() {
    return criteria.iterator();
  }

  /**
   * @return the expression in the grammar above; "" when empty
   */
  public String getString() {
    StringBuilder builder = new StringBuilder();
    for (SearchCriterion criterion : criteria) {
      if (builder.length() > 0) {
        builder.append(' ').append(operator.name()).append(' ');
      }
      builder.append(criterion.getString());
    }
    return builder.toString();
  }

  /**
   * Reads an expression in the grammar above.
   *
   * @param string the text
   * @return the expression
   * @throws ParseException when the text does not follow the grammar
   */
  public static SearchExpression fromString(String string) throws ParseException {
    Parser parser = new Parser(string);
    SearchExpression expression = parser.expression();
    if (!parser.atEnd()) {
      throw new ParseException("Unmatched ')' in search expression: " + string, 0);
    }
    return expression;
  }

  /**
   * Quotes a word part for the grammar when it holds a character with a meaning there.
   */
  static String quote(String text) {
    boolean plain = !text.isEmpty();
    for (int i = 0; plain && i < text.length(); i++) {
      plain = !isSpecial(text.charAt(i));
    }
    return plain ? text : "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  private static boolean isSpecial(char c) {
    return Character.isWhitespace(c) || c == '(' || c == ')' || c == '\'' || c == '\\';
  }

  @Override
  public String toString() {
    return getString();
  }

  /**
   * Reads words and parentheses; a word is returned without its quotes and escapes.
   */
  private static final class Parser {

    /** A word or a parenthesis, and where it starts. */
    private static final class Token {
      final String text;
      final boolean paren;
      /** Quotes or escapes make a word that is no operator. */
      final boolean literal;
      final int start;

      Token(String text, boolean paren, boolean literal, int start) {
        this.text = text;
        this.paren = paren;
        this.literal = literal;
        this.start = start;
      }

      boolean is(String parenthesis) {
        return paren && text.equals(parenthesis);
      }
    }

    private final String text;
    private int position = 0;
    private Token pushedBack = null;

    Parser(String text) {
      this.text = text;
    }

    /**
     * Reads terms up to the end or an unmatched ")", which is left to read.
     */
    SearchExpression expression() throws ParseException {
      List<SearchCriterion> terms = new ArrayList<SearchCriterion>();
      Operator operator = null;
      Token token = next();
      while (null != token && !token.is(")")) {
        if (!terms.isEmpty()) {
          Operator joined = operator(token);
          if (null != operator && joined != operator) {
            throw error("AND and OR need parentheses to be mixed", token);
          }
          operator = joined;
          token = next();
        }
        terms.add(term(token));
        token = next();
      }
      pushedBack = token;
      SearchExpression expression = new SearchExpression(null == operator ? Operator.OR : operator);
      for (SearchCriterion term : terms) {
        expression.add(term);
      }
      return expression;
    }

    /**
     * @return true when all the text has been read
     */
    boolean atEnd() throws ParseException {
      return null == next();
    }

    private Operator operator(Token token) throws ParseException {
      if (!token.paren && !token.literal) {
        for (Operator operator : Operator.values()) {
          if (operator.name().equals(token.text)) {
            return operator;
          }
        }
      }
      throw error("AND or OR expected", token);
    }

    private SearchCriterion term(Token token) throws ParseException {
      if (null == token || token.is(")")) {
        throw error("search criterion expected", token);
      }
      if (token.is("(")) {
        SearchExpression nested = expression();
        if (null == pushedBack) {
          throw error("')' expected", null);
        }
        next();
        return new SearchCriterion(nested);
      }
      String word = token.text;
      if (word.startsWith("@")) {
        Token comparator = next();
        Token value = next();
        if (null == value || comparator.paren || value.paren) {
          throw error("comparator and value expected after " + word, token);
        }
        try {
          return new SearchCriterion(QName.valueOf(word.substring(1)),
              SearchCriterion.Comparator.valueOf(comparator.text), value.text);
        } catch (IllegalArgumentException e) {
          throw error("attribute and comparator expected", token);
        }
      }
      boolean caseSensitive = !word.startsWith("~");
      String path = caseSensitive ? word : word.substring(1);
      int slash = path.indexOf('/', 1);
      if (!path.startsWith("/") || slash < 2 || slash == path.length() - 1) {
        throw error("'/<type>/<uri>' expected", token);
      }
      return new SearchCriterion(path.substring(1, slash), caseSensitive, null, path.substring(slash + 1));
    }

    private ParseException error(String problem, Token token) {
      int offset = null == token ? text.length() : token.start;
      return new ParseException(problem + " at offset " + offset + " of: " + text, offset);
    }

    /**
     * @return the next token, or null at the end
     */
    private Token next() throws ParseException {
      if (null != pushedBack) {
        Token token = pushedBack;
        pushedBack = null;
        return token;
      }
      while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
        position++;
      }
      int start = position;
      if (position == text.length()) {
        return null;
      }
      char c = text.charAt(position);
      if (c == '(' || c == ')') {
        position++;
        return new Token(String.valueOf(c), true, false, start);
      }
      StringBuilder word = new StringBuilder();
      boolean quoted = false;
      boolean literal = false;
      while (position < text.length()) {
        c = text.charAt(position);
        if (!quoted && (Character.isWhitespace(c) || c == '(' || c == ')')) {
          break;
        }
        position++;
        if (c == '\'') {
          quoted = !quoted;
          literal = true;
        } else if (c == '\\') {
          if (position == text.length()) {
            throw new ParseException("Escape at the end of: " + text, position);
          }
          word.append(text.charAt(position++));
          literal = true;
        } else {
          word.append(c);
        }
      }
      if (quoted) {
        throw new ParseException("Unclosed quote at offset " + start + " of: " + text, start);
      }
      return new Token(word.toString(), false, literal, start);
    }
  }
}
