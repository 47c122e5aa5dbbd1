package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The policy repository. Documents are XML strings keyed {@code /<type>/<uri>}; the repository
 * finds a written document's key from its root element. Expressions are strings in the grammar of
 * {@link oracle.wsm.search.SearchExpression}.
 */
public interface IDocumentManager {

  /**
   * Write a document only when its key is new.
   */
  String WRITE_NEW = "WRITE_NEW";
  /**
   * Write a document only when its key exists.
   */
  String WRITE_EXISTING = "WRITE_EXISTING";
  /**
   * Write a document whether its key exists or not.
   */
  String WRITE_ALWAYS = "WRITE_ALWAYS";
  /**
   * Flag of {@link #retrieveDocuments}: "true" adds the policies the matched documents reference.
   */
  String EXPAND_REFERENCES = "expand-references";

  /**
   * Finds documents.
   *
   * @param expression the search expression, or null for every document
   * @param flags options such as {@link #EXPAND_REFERENCES}, or null
   * @return key to document; a criterion naming one document exactly that finds none gives its key
   *         with a null document
   * @throws IOException when the repository cannot be read
   * @throws ParseException when the expression does not parse
   * @throws URISyntaxException when a document uri is invalid
   */
  Map<String, String> retrieveDocuments(String expression, Map<String, String> flags)
      throws IOException, ParseException, URISyntaxException;

  /**
   * Finds the keys of existing documents.
   *
   * @param expression the search expression, or null for every document
   * @return the keys of the matching documents
   * @throws IOException when the repository cannot be read
   * @throws ParseException when the expression does not parse
   * @throws URISyntaxException when a document uri is invalid
   */
  Set<String> retrieveDocumentNames(String expression)
      throws IOException, ParseException, URISyntaxException;

  /**
   * Writes documents, all or none.
   *
   * @param names unused, may be null
   * @param documents the XML documents
   * @param mode {@link #WRITE_NEW}, {@link #WRITE_EXISTING} or {@link #WRITE_ALWAYS}
   * @throws IOException when a document has no key or the mode refuses its key
   */
  void writeDocuments(List<String> names, List<String> documents, String mode) throws IOException;

  /**
   * Removes the documents matching the expression.
   *
   * @param expression the search expression
   * @throws IOException when the repository cannot be written
   * @throws ParseException when the expression does not parse
   * @throws URISyntaxException when a document uri is invalid
   */
  void deleteDocuments(String expression) throws IOException, ParseException, URISyntaxException;
}
