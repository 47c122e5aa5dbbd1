package oracle.wsm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The one string grammar of criteria and expressions: what getString writes, fromString reads
 * back, and a document criterion's string is its document key.
 */
public class SearchGrammarTest {

  private static final List<SearchCriterion> CRITERIA = Arrays.asList(
      new SearchCriterion("policies", "oracle/p1"),
      new SearchCriterion("policysets", "global/my set (1)"),
      new SearchCriterion("tokenissuertrust", true, null, null),
      new SearchCriterion("resource", false, "Domain/weblogic", null),
      new SearchCriterion(new QName("urn:wsm:security:trust", "name"), SearchCriterion.Comparator.LIKE_NOCASE, "%it's%"),
      new SearchCriterion(new QName("appliesTo"), SearchCriterion.Comparator.EQUAL, ""),
      new SearchCriterion(new SearchExpression(SearchExpression.Operator.AND)
          .add(SearchFactory.getGlobalPolicySets())
          .add(new SearchCriterion(new SearchExpression().add(SearchFactory.getPolicy("a\\b")))))
  );

  @Test
  public void everyCriterionReadsBack() throws ParseException {
    for (SearchCriterion criterion : CRITERIA) {
      assertEquals(criterion.getString(), criterion, SearchCriterion.fromString(criterion.getString()));
    }
  }

  @Test
  public void expressionsReadBack() throws ParseException {
    for (SearchExpression.Operator operator : SearchExpression.Operator.values()) {
      SearchExpression expression = new SearchExpression(operator);
      CRITERIA.forEach(expression::add);
      assertEquals(expression, SearchExpression.fromString(expression.getString()));
    }
    assertEquals(new SearchExpression(), SearchExpression.fromString(""));
  }

  @Test
  public void documentCriterionStringIsTheKey() throws ParseException {
    assertEquals("/policysets/global/gps1", SearchFactory.getGlobalPolicySet("gps1").getString());
    assertEquals(new SearchCriterion("resource", "Domain/weblogic/d1"),
        new SearchCriterion("resource", true, "Domain/weblogic", "d1"));
    assertEquals("global/gps1", SearchCriterion.fromString("/policysets/global/gps1").getDocumentURI());
  }

  @Test
  public void malformedStringsAreRefused() {
    for (String text : new String[] { "/a/b AND /c/d OR /e/f", "/policies", "(/a/b", "/a/b)",
        "@name LIKE x", "/a/b OR", "'/a/b" }) {
      try {
        SearchExpression.fromString(text);
        fail(text);
      } catch (ParseException expected) {
        // refused
      }
    }
  }
}
