// Stand-in for the policy manager's repository server: keeps the documents in memory, seeded from
// /seed/index.txt on the classpath, and answers the search grammar of oracle.wsm.search.
package oracle.wsm.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;

/**
 * An in-memory repository. A written document's key comes from its root element (matched by local
 * name): {@code policySet} gives {@code /policysets/global/<name>}, {@code Policy}
 * {@code /policies/<Name>}, {@code intent} {@code /intents/<name>}, {@code AssertionTemplate}
 * {@code /assertiontemplates/<name>}, {@code resourceModel} {@code /resourcemodel/<name>},
 * {@code resource} {@code /resource/<model>/<identity field values>/<name>} (identity fields as its
 * model document lists them), {@code properties} {@code /configuration/<resource>} and
 * {@code tokenIssuerTrust} {@code /tokenissuertrust/<name>}; the key is that exact criterion's
 * string.
 */
public class InMemoryDocumentManager implements IDocumentManager {

  private static final String SEED_FOLDER = "/seed/";
  private static final String MODEL_TYPE = "resourcemodel";
  private static final String MODEL_ROOT = "resourceModel";

  /** A stored document: its identity as an exact criterion, its text and its parsed root. */
  private static final class Stored {
    final SearchCriterion id;
    final String xml;
    final Element root;

    Stored(SearchCriterion id, String xml, Element root) {
      this.id = id;
      this.xml = xml;
      this.root = root;
    }
  }

  /** Keyed by {@code id.getString()}. */
  private final Map<String, Stored> store = new TreeMap<String, Stored>();

  /**
   * A repository holding the seed documents listed in {@code /seed/index.txt}, if any.
   */
  public InMemoryDocumentManager() {
    try (InputStream index = getClass().getResourceAsStream(SEED_FOLDER + "index.txt")) {
      if (null == index) {
        return;
      }
      List<String> seeds = new ArrayList<String>();
      for (String name : read(index).split("\\R")) {
        name = name.trim();
        if (!name.isEmpty()) {
          try (InputStream seed = getClass().getResourceAsStream(SEED_FOLDER + name)) {
            if (null == seed) {
              throw new IOException("Seed document missing: " + name);
            }
            seeds.add(read(seed));
          }
        }
      }
      writeDocuments(null, seeds, WRITE_ALWAYS);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public synchronized Map<String, String> retrieveDocuments(String expression, Map<String, String> flags)
      throws ParseException {
    SearchExpression search = null == expression ? null : SearchExpression.fromString(expression);
    Map<String, String> result = new TreeMap<String, String>();
    for (Map.Entry<String, Stored> entry : find(search).entrySet()) {
      result.put(entry.getKey(), entry.getValue().xml);
    }
    if (null != search) {
      for (SearchCriterion exact : exactCriteria(search, new ArrayList<SearchCriterion>())) {
        result.putIfAbsent(exact.getString(), null);
      }
    }
    if (null != flags && Boolean.parseBoolean(flags.get(EXPAND_REFERENCES))) {
      expandReferences(result);
    }
    return result;
  }

  @Override
  public synchronized Set<String> retrieveDocumentNames(String expression) throws ParseException {
    return new TreeSet<String>(find(null == expression ? null : SearchExpression.fromString(expression)).keySet());
  }

  @Override
  public synchronized void writeDocuments(List<String> names, List<String> documents, String mode)
      throws IOException {
    List<Element> roots = new ArrayList<Element>();
    for (String document : documents) {
      roots.add(parse(document));
    }
    // Model documents are keyed first, so resources written in the same batch find their models.
    Map<String, Stored> batch = new LinkedHashMap<String, Stored>();
    for (boolean models : new boolean[] { true, false }) {
      for (int i = 0; i < roots.size(); i++) {
        Element root = roots.get(i);
        if (MODEL_ROOT.equals(root.getLocalName()) == models) {
          Stored stored = new Stored(identify(root, batch), documents.get(i), root);
          batch.put(stored.id.getString(), stored);
        }
      }
    }
    for (String key : batch.keySet()) {
      if (WRITE_NEW.equals(mode) && store.containsKey(key)) {
        throw new IOException("Document already exists: " + key);
      }
      if (WRITE_EXISTING.equals(mode) && !store.containsKey(key)) {
        throw new IOException("Document does not exist: " + key);
      }
    }
    store.putAll(batch);
  }

  @Override
  public synchronized void deleteDocuments(String expression) throws ParseException {
    SearchExpression search = SearchExpression.fromString(Objects.requireNonNull(expression));
    store.values().removeIf(stored -> matches(search, stored));
  }

  /**
   * The stored documents an expression matches, or all for null.
   */
  private Map<String, Stored> find(SearchExpression search) {
    Map<String, Stored> found = new TreeMap<String, Stored>();
    for (Map.Entry<String, Stored> entry : store.entrySet()) {
      if (null == search || matches(search, entry.getValue())) {
        found.put(entry.getKey(), entry.getValue());
      }
    }
    return found;
  }

  /**
   * The exact criteria an expression asks for one by one: its own, when it joins with OR or has
   * one criterion, and those of its nested expressions of that kind.
   */
  private static List<SearchCriterion> exactCriteria(SearchExpression search, List<SearchCriterion> found) {
    if (search.size() == 1 || search.getOperator() == SearchExpression.Operator.OR) {
      for (SearchCriterion criterion : search) {
        if (null != criterion.getExpression()) {
          exactCriteria(criterion.getExpression(), found);
        } else if (null != criterion.getDocumentURI() && criterion.isCaseSensitive()
            && !criterion.getDocumentURI().contains("*")) {
          found.add(criterion);
        }
      }
    }
    return found;
  }

  /**
   * Adds the existing policies that the found documents reference, and those they reference.
   */
  private void expandReferences(Map<String, String> result) {
    Deque<String> pending = new ArrayDeque<String>(result.keySet());
    while (!pending.isEmpty()) {
      Stored stored = store.get(pending.pop());
      if (null == stored) {
        continue;
      }
      NodeList references = stored.root.getElementsByTagNameNS("*", "PolicyReference");
      for (int i = 0; i < references.getLength(); i++) {
        String uri = ((Element) references.item(i)).getAttribute("URI");
        String key = SearchFactory.getPolicy(uri).getString();
        if (!uri.isEmpty() && store.containsKey(key) && !result.containsKey(key)) {
          result.put(key, store.get(key).xml);
          pending.push(key);
        }
      }
    }
  }

  private static boolean matches(SearchExpression search, Stored stored) {
    boolean and = search.getOperator() == SearchExpression.Operator.AND;
    if (search.isEmpty()) {
      return false;
    }
    for (SearchCriterion criterion : search) {
      if (matches(criterion, stored) != and) {
        return !and;
      }
    }
    return and;
  }

  private static boolean matches(SearchCriterion criterion, Stored stored) {
    if (null != criterion.getExpression()) {
      return matches(criterion.getExpression(), stored);
    }
    if (null != criterion.getAttribute()) {
      String actual = rootAttribute(stored.root, criterion.getAttribute().getLocalPart());
      if (null == actual) {
        return false;
      }
      switch (criterion.getComparator()) {
      case EQUAL:
        return actual.equals(criterion.getValue());
      default:
        return wildcards(criterion.getValue(), "%", "_", false).matcher(actual).matches();
      }
    }
    String pattern = "/" + criterion.getDocumentType() + "/" + criterion.getDocumentURI();
    String key = "/" + stored.id.getDocumentType() + "/" + stored.id.getDocumentURI();
    return wildcards(pattern, "*", null, criterion.isCaseSensitive()).matcher(key).matches();
  }

  /**
   * A pattern where {@code many} matches any run of characters and {@code one} (if not null) one
   * character; everything else is literal.
   */
  private static Pattern wildcards(String text, String many, String one, boolean caseSensitive) {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      String c = text.substring(i, i + 1);
      if (c.equals(many) || c.equals(one)) {
        regex.append(Pattern.quote(literal.toString())).append(c.equals(many) ? ".*" : ".");
        literal.setLength(0);
      } else {
        literal.append(c);
      }
    }
    regex.append(Pattern.quote(literal.toString()));
    int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    return Pattern.compile(regex.toString(), flags);
  }

  /**
   * The exact criterion naming a document, from its root element.
   */
  private SearchCriterion identify(Element root, Map<String, Stored> batch) throws IOException {
    switch (String.valueOf(root.getLocalName())) {
    case "policySet":
      return SearchFactory.getGlobalPolicySet(attribute(root, "name"));
    case "Policy":
      return SearchFactory.getPolicy(attribute(root, "Name"));
    case "intent":
      return new SearchCriterion("intents", attribute(root, "name"));
    case MODEL_ROOT:
      return new SearchCriterion(MODEL_TYPE, attribute(root, "name"));
    case "AssertionTemplate":
      return new SearchCriterion("assertiontemplates", attribute(root, "name"));
    case "properties":
      return new SearchCriterion("configuration", attribute(root, "resource"));
    case "tokenIssuerTrust":
      return new SearchCriterion("tokenissuertrust", attribute(root, "name"));
    case "resource":
      String model = attribute(root, "model");
      StringBuilder uri = new StringBuilder(model);
      for (String field : identityFields(model, batch)) {
        String value = fieldValue(root, field);
        if (null == value) {
          throw new IOException("Resource " + attribute(root, "name") + " has no " + field + " field");
        }
        uri.append('/').append(value);
      }
      return new SearchCriterion("resource", uri.append('/').append(attribute(root, "name")).toString());
    default:
      throw new IOException("Not a repository document: " + root.getTagName());
    }
  }

  /**
   * The names of the identity fields of a model, in document order.
   */
  private List<String> identityFields(String model, Map<String, Stored> batch) throws IOException {
    String key = new SearchCriterion(MODEL_TYPE, model).getString();
    Stored stored = batch.containsKey(key) ? batch.get(key) : store.get(key);
    if (null == stored) {
      throw new IOException("Unknown resource model: " + model);
    }
    List<String> fields = new ArrayList<String>();
    for (Element field : children(stored.root, "field")) {
      if ("true".equals(field.getAttribute("identity"))) {
        fields.add(field.getAttribute("name"));
      }
    }
    return fields;
  }

  /**
   * The first value of a resource's own field, or null without it.
   */
  private static String fieldValue(Element resource, String name) {
    for (Element field : children(resource, "field")) {
      if (name.equals(field.getAttribute("name"))) {
        List<Element> values = children(field, "value");
        return values.isEmpty() ? null : values.get(0).getTextContent().trim();
      }
    }
    return null;
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> children = new ArrayList<Element>();
    for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
      if (child instanceof Element && localName.equals(child.getLocalName())) {
        children.add((Element) child);
      }
    }
    return children;
  }

  private static String rootAttribute(Element root, String localName) {
    NamedNodeMap attributes = root.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      if (localName.equals(attribute.getLocalName())) {
        return attribute.getNodeValue();
      }
    }
    return null;
  }

  private static String attribute(Element root, String localName) throws IOException {
    String value = rootAttribute(root, localName);
    if (null == value || value.isEmpty()) {
      throw new IOException(root.getTagName() + " document without " + localName + " attribute");
    }
    return value;
  }

  private static Element parse(String document) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(document)))
          .getDocumentElement();
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Unparsable document: " + e.getMessage(), e);
    }
  }

  private static String read(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }
}
