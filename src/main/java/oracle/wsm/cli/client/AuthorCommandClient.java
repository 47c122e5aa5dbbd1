/*
 * Stages authoring changes to policy sets, resources and token issuer trust documents in an
 * in-memory session, then writes them through the document manager or discards them. Each command
 * works on a pending Action in the actions map, keyed by its search criterion. prepareAction
 * admits at most one document per session and loads its current text unless the document is being
 * created. latestPolicySet and latestCriterion remember the selected document so later setters
 * need no name, and resource and token issuer trust commands share latestCriterion. commit applies
 * deletes, then creates, then updates, while abort clears the map.
 */
package oracle.wsm.cli.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.wsm.cli.CommandLineClient;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.cli.ISessionClient;
import oracle.wsm.cli.modifier.Modifier;
import oracle.wsm.cli.util.Formatter;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.schema.orawsp.OverridePropertyType;
import oracle.wsm.policy.schema.sca11.Intent;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.schema.wsp15.PolicyReference;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.ObjectValidator;
import oracle.wsm.policy.validation.impl.ValidationContext;
import oracle.wsm.policymanager.IAlgorithmProcessor;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.resmgmt.ResourceInstance;
import oracle.wsm.resmgmt.ResourceModel;
import oracle.wsm.resmgmt.schema.Description;
import oracle.wsm.resmgmt.schema.Descriptions;
import oracle.wsm.resmgmt.schema.FieldDefinition;
import oracle.wsm.resmgmt.schema.Instance;
import oracle.wsm.resmgmt.schema.Kind;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.resmgmt.schema.Restriction;
import oracle.wsm.resmgmt.schema.SubInstance;
import oracle.wsm.resmgmt.schema.SubModelDefinition;
import oracle.wsm.resmgmt.schema.Term;
import oracle.wsm.resources.ResourceManager;
import oracle.wsm.resources.policydescription.PolicyDescriptionBundle;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;
import oracle.wsm.security.schema.trust.AttributeType;
import oracle.wsm.security.schema.trust.AttributesType;
import oracle.wsm.security.schema.trust.FilterType;
import oracle.wsm.security.schema.trust.Issuer;
import oracle.wsm.security.schema.trust.Issuers;
import oracle.wsm.security.schema.trust.KeyIdentifierType;
import oracle.wsm.security.schema.trust.MappingType;
import oracle.wsm.security.schema.trust.TokenAttributeRule;
import oracle.wsm.security.schema.trust.TokenAttributeRules;
import oracle.wsm.security.schema.trust.TokenIssuerTrust;
import oracle.wsm.security.schema.trust.TrustedKeysType;
import oracle.wsm.security.util.TokenIssuerTrustValidator;
import oracle.wsm.xml.XMLUtils;

public class AuthorCommandClient extends CommandLineClient implements ISessionClient {

  /**
   * One pending change to one document. It keeps the document text and the parsed model side by
   * side and converts lazily between them: getModel parses the text on first use, getString
   * marshals the model, and setModel drops the text. Because of that, the next getString always
   * reflects the latest edit.
   */
  public class Action {

    private SearchCriterion criterion;
    private Object model = null;
    private final String name;
    private final Operation operation;
    private String string = null;
    private final String type;

    /**
     * The criterion doubles as the key in the actions map. For resources the name argument is a
     * document URI, so the key is built from that URI. Any type other than the three handled here
     * gets a null criterion, which writeMessage in this class cannot use.
     */
    public Action(final String type, final String name, final Operation operation) {
      this.type = type;
      this.name = name;
      if ("policysets".equals(type)) {
        criterion = SearchFactory.getGlobalPolicySet(name);
      } else if ("resource".equals(type)) {
        criterion = new SearchCriterion("resource", name);
      } else if ("tokenissuertrust".equals(type)) {
        criterion = new SearchCriterion("tokenissuertrust", name);
      } else {
        criterion = null;
      }
      this.operation = operation;
    }

    public SearchCriterion getCriterion() {
      return criterion;
    }

    /**
     * Parses only when no model is cached and then keeps the result, so edits made on the returned
     * object are the ones commit later writes. A type outside the six listed leaves the model null
     * and returns null. With neither text nor model it throws.
     */
    public Object getModel() throws CommandLineException {
      if (null == model) {
        if (null == string) {
          throw new CommandLineException("WSM-15003", AuthorCommandClient.this, type, name);
        } else {
          if ("policysets".equals(type)) {
            model = unmarshallPolicySet(string);
          } else if ("resource".equals(type)) {
            model = unmarshallResource(string);
          } else if ("policies".equals(type)) {
            model = unmarshallPolicy(string);
          } else if ("intents".equals(type)) {
            model = unmarshallIntent(string);
          } else if ("assertiontemplates".equals(type)) {
            model = unmarshallAssertionTemplate(string);
          } else if ("tokenissuertrust".equals(type)) {
            model = unmarshallTokenIssuerDocument(string);
          }
        }
      }
      return model;
    }

    public Operation getOperation() {
      return operation;
    }

    /**
     * Marshals only policy set, resource and token issuer trust models; for any other type with no
     * text, null comes back. Because setModel clears the text, each call after an edit produces
     * fresh XML from the edited model rather than the text first retrieved.
     */
    public String getString() throws CommandLineException {
      if (null == string) {
        if (null == model) {
          throw new CommandLineException("WSM-15003", AuthorCommandClient.this, type, name);
        } else {
          if ("policysets".equals(type)) {
            string = marshall((PolicySet) model);
          } else if ("resource".equals(type)) {
            string = marshall((Resource) model);
          } else if ("tokenissuertrust".equals(type)) {
            string = marshall((TokenIssuerTrust) model);
          }

        }
      }
      return string;
    }

    public String getType() {
      return type;
    }

    /**
     * Compares with equals on the enum constant, so a null argument gives false rather than an
     * exception.
     */
    public boolean isOperation(final Operation operation) {
      return this.operation.equals(operation);
    }

    /**
     * Loads the current document text for the criterion. prepareAction calls this for DELETE and
     * UPDATE, so the action fails as soon as it is staged when the document is not in the
     * repository, and getModel later parses this text.
     */
    public void retrieve() throws CommandLineException {
      string = retrieveDocument(criterion);
      if (null == string) {
        throw new CommandLineException("WSM-15004", AuthorCommandClient.this, type, name);
      }
    }

    /**
     * Clearing the text is what makes a change visible to commit, since getString then marshals
     * this model instead of returning stale text. Callers hand back the same object they edited,
     * which still resets the cache.
     */
    public void setModel(final Object document) {
      model = document;
      string = null;
    }

    @Override
    public String toString() {
      return "Action [type=" + type + ", name=" + name + ", operation=" + operation + ", criterion=" + criterion + "]";
    }

    /**
     * A null message prints the operation name itself, which describe uses. Either way the
     * document type taken from the criterion and the name are appended, so this needs a non-null
     * criterion.
     */
    private void writeMessage(final String message) {
      if (null == message) {
        AuthorCommandClient.this.writeMessage(operation.name(), Formatter.formatMessage(criterion.getDocumentType()), name);
      } else
        AuthorCommandClient.this.writeMessage(message, Formatter.formatMessage(criterion.getDocumentType()), name);
    }
  }

  /**
   * Operations are not committed in declaration order: commit runs every DELETE first, then every
   * CREATE, then every UPDATE.
   */
  private enum Operation {

    CREATE,
    DELETE,
    UPDATE
  }

  /**
   * Chooses what setPolicySetReference and setResourceReference do with a policy URI: ATTACH adds
   * a reference that is missing, DETACH removes one, and ENABLE and DISABLE change the status of
   * an existing one.
   */
  public static enum ReferenceStatus {

    ATTACH,
    DETACH,
    DISABLE,
    ENABLE
  }

  // Logging supporting variables
  private static final String CLASSNAME = AuthorCommandClient.class.getName();

  /**
   * Used when a resource command gets no type. getResource lower-cases it before the model map
   * lookup, and the register, modify and unregister commands lower-case it before retrieveModel.
   */
  private static final String DEFAULT_RESOURCE_TYPE = "Application";

  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

  /**
   * Suffix separating a module type from a sub-model name. For a sub-model named WebModule,
   * displayResource cuts the last six characters and upper-cases the rest to WEB, while
   * populateSubInstanceMap splits on the suffix to get Web and compares that to the module type
   * ignoring case.
   */
  private static final String MODULE_SPLITTER = "Module";

  // Local Attributes
  private final Map<SearchCriterion, Action> actions = new HashMap<SearchCriterion, Action>(1);

  /**
   * Loaded once per client for the default locale; displayPolicySet reads subject type
   * descriptions from it.
   */
  private final ResourceBundle DESCRIPTION_BUNDLE = ResourceManager.getBundle("policydescription", Locale.getDefault());

  /**
   * Name of the policy set last created, cloned, selected or deleted. The setPolicySet commands
   * require it and act on that set without taking a name.
   */
  private String latestPolicySet = null;

  /**
   * Criterion of the resource or token issuer trust document last chosen. Both command families
   * read and write this one field, so the token commands check its document type before using it.
   */
  private SearchCriterion latestCriterion = null;

  // Token Issuer Trust supporting variables

  public static final String TYPE_DNS_SV = "dns.sv";

  /**
   * Token type keys accepted by the token issuer trust commands. Each key maps, in the three
   * static maps, to a token type, a key type and a key value type, and together these decide which
   * issuer and which key identifiers a command touches.
   */
  public static final String TYPE_DNS_HOK = "dns.hok";

  public static final String TYPE_DN_ALIAS_SV = "dn.alias.sv";

  public static final String TYPE_DN_ALIAS_HOK = "dn.alias.hok";

  public static final String TYPE_DNS_JWT = "dns.jwt";

  public static final String TYPE_SK_JWT = "sk.jwt";

  /**
   * Suffix that marks an effective policy URI as coming from a direct attachment.
   * isEffectivePolFromGlobalAttachment treats such a URI as local even when it also contains the
   * GLOBAL text.
   */
  private static final String DIRECT = "#direct";

  private static final String GLOBAL = "global";

  /**
   * Override name ignored when isDetachable compares global and direct overrides, so a difference
   * in this property alone never blocks a detach.
   */
  private static final String REFERENCE_PRIORITY = "reference.priority";

  /**
   * Filled once by the static block and only read afterwards. A key not listed returns null, and
   * that null matches no issuer token type in the display, set and delete commands.
   */
  private static Map<String, String> tokenTypeMap = new HashMap<String, String>();

  private static Map<String, String> keyTypeMap = new HashMap<String, String>();

  private static Map<String, String> keyValueTypeMap = new HashMap<String, String>();

  static {
    // Map tokenType to TokenTypeURI
    tokenTypeMap.put(TYPE_DNS_SV, TokenIssuerTrustValidator.TokenType.SamlSV.getTokenType());
    tokenTypeMap.put(TYPE_DNS_HOK, TokenIssuerTrustValidator.TokenType.SamlHok.getTokenType());
    tokenTypeMap.put(TYPE_DN_ALIAS_SV, TokenIssuerTrustValidator.TokenType.SamlSV.getTokenType());
    tokenTypeMap.put(TYPE_DN_ALIAS_HOK, TokenIssuerTrustValidator.TokenType.SamlHok.getTokenType());
    tokenTypeMap.put(TYPE_DNS_JWT, TokenIssuerTrustValidator.TokenType.JWT.getTokenType());
    tokenTypeMap.put(TYPE_SK_JWT, TokenIssuerTrustValidator.TokenType.JWT.getTokenType());

    // Map keyType to KeyTypeURI Or KeyIdentifierKeyType
    keyTypeMap.put(TYPE_DNS_SV, TokenIssuerTrustValidator.KeyType.X509Certificate.getKeyType());
    keyTypeMap.put(TYPE_DNS_HOK, TokenIssuerTrustValidator.KeyType.X509Certificate.getKeyType());
    keyTypeMap.put(TYPE_DN_ALIAS_SV, TokenIssuerTrustValidator.KeyType.X509Certificate.getKeyType());
    keyTypeMap.put(TYPE_DN_ALIAS_HOK, TokenIssuerTrustValidator.KeyType.X509Certificate.getKeyType());
    keyTypeMap.put(TYPE_DNS_JWT, TokenIssuerTrustValidator.KeyType.X509Certificate.getKeyType());
    // The symmetric key type is used only for sk.jwt; every other key uses the X.509 certificate
    // key type.
    keyTypeMap.put(TYPE_SK_JWT, TokenIssuerTrustValidator.KeyType.SymmetricKey.getKeyType());

    // Map keyValueType to KeyValueTypeURI Or KeyIdentifierValueType
    keyValueTypeMap.put(TYPE_DNS_SV, TokenIssuerTrustValidator.KeyValueType.DN.getValueType());
    keyValueTypeMap.put(TYPE_DNS_HOK, TokenIssuerTrustValidator.KeyValueType.DN.getValueType());
    // The two dn.alias keys share their token types with the dns keys and differ only here, in the
    // key value type. Commands therefore find the same issuer for dns.sv and dn.alias.sv and tell
    // their keys apart by this value type.
    keyValueTypeMap.put(TYPE_DN_ALIAS_SV, TokenIssuerTrustValidator.KeyValueType.ALIAS.getValueType());
    keyValueTypeMap.put(TYPE_DN_ALIAS_HOK, TokenIssuerTrustValidator.KeyValueType.ALIAS.getValueType());
    keyValueTypeMap.put(TYPE_DNS_JWT, TokenIssuerTrustValidator.KeyValueType.DN.getValueType());
    keyValueTypeMap.put(TYPE_SK_JWT, TokenIssuerTrustValidator.KeyValueType.CSFKey.getValueType());

  }

  /**
   * The manager goes to the superclass; commit, listPolicySets and validateDocument reach the
   * repository through getManager.
   */
  public AuthorCommandClient(final IDocumentManager manager) {
    super(manager);
  }

  /**
   * Aborts the current session.
   *
   * @return
   *         the messages
   */
  public List<String> abort() {
    // Each pending action gets a message naming its operation before the map is cleared, and an
    // empty session only reports that there is nothing to abort. latestPolicySet and
    // latestCriterion keep their values, so a following setter stages the same document again and
    // loads it from the repository.
    LOGGER.entering(CLASSNAME, "abort");
    List<String> messages = null;
    try {
      if (actions.isEmpty()) {
        writeMessage("NO_ACTION_TO_ABORT");
      } else {
        // Only messages are written per action; nothing is sent to the repository.
        for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
          switch (entry.getValue().getOperation()) {
          case CREATE:
            entry.getValue().writeMessage("ABORT_CREATE");
            break;
          case DELETE:
            entry.getValue().writeMessage("ABORT_DELETE");
            break;
          case UPDATE:
            entry.getValue().writeMessage("ABORT_UPDATE");
            break;
          }
        }
        actions.clear();
      }
      writeMessage("REPO_SESSION_ABORTED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "abort", messages);
    }
    return messages;
  }

  /**
   * Commits the current session.
   *
   * @return Messages regarding the commit operation
   * @throws CommandLineException
   *           the command line exception
   */
  public List<String> commit() throws CommandLineException {
    // Works in three passes over the session: deletes, then creates, then updates. Each pass
    // gathers its documents, writes them in one manager call and removes their actions only
    // afterwards, so a failed write throws with those actions still pending and a later commit or
    // abort can handle them.
    LOGGER.entering(CLASSNAME, "commit");
    List<String> messages = null;
    try {
      if (actions.isEmpty()) {
        writeMessage("NO_ACTION_TO_COMMIT");
      } else {
        // Delete Operations
        SearchExpression deleteExpression = new SearchExpression();
        for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
          if (entry.getValue().isOperation(Operation.DELETE)) {
            entry.getValue().writeMessage("COMMIT_DELETE");
            deleteExpression.add(entry.getKey());
          }
        }

        // The delete call is skipped entirely when nothing is pending deletion.
        if (!deleteExpression.isEmpty()) {
          try {
            getManager().deleteDocuments(deleteExpression.getString());
          } catch (final Throwable t) {
            throw new CommandLineException("WSM-15023", t, this);
          }
          for (final SearchCriterion criterion : deleteExpression) {
            actions.remove(criterion);
          }
          writeMessage("");
        }

        // Create Operations
        List<SearchCriterion> createCriteria = new ArrayList<SearchCriterion>(actions.size());
        List<String> createDocuments = new ArrayList<String>(actions.size());
        for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
          if (entry.getValue().isOperation(Operation.CREATE)) {
            // Validation here only reports: an invalid document gets a message and is still added
            // to the write list below.
            if (validateDocument(entry.getKey(), entry.getValue().getModel())) {
              entry.getValue().writeMessage("DOCUMENT_WITH_TYPE_NAME_VALID");
            } else {
              entry.getValue().writeMessage("DOCUMENT_WITH_TYPE_NAME_INVALID");
            }
            entry.getValue().writeMessage("COMMIT_CREATE");
            // getString marshals the current model, because every edit went through setModel and
            // cleared the cached text.
            createDocuments.add(entry.getValue().getString());
            createCriteria.add(entry.getKey());
          }
        }

        if (!createDocuments.isEmpty()) {
          try {
            // Created documents are passed with the WRITE_NEW mode string, while the update pass
            // below uses WRITE_EXISTING.
            getManager().writeDocuments(null, createDocuments, "WRITE_NEW");
          } catch (final Throwable t) {
            throw new CommandLineException("WSM-15026", t, this);
          }
          // Create actions are removed only after writeDocuments returns, so a failure leaves them
          // pending for another commit.
          for (final SearchCriterion criterion : createCriteria) {
            actions.remove(criterion);
          }
          writeMessage("");
        }

        // Update Operations
        List<SearchCriterion> updateCriteria = new ArrayList<SearchCriterion>(actions.size());
        List<String> updateDocuments = new ArrayList<String>(actions.size());
        for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
          if (entry.getValue().isOperation(Operation.UPDATE)) {
            if (validateDocument(entry.getKey(), entry.getValue().getModel())) {
              entry.getValue().writeMessage("DOCUMENT_WITH_TYPE_NAME_VALID");
            } else {
              entry.getValue().writeMessage("DOCUMENT_WITH_TYPE_NAME_INVALID");
            }
            entry.getValue().writeMessage("COMMIT_UPDATE");
            updateDocuments.add(entry.getValue().getString());
            updateCriteria.add(entry.getKey());
          }
        }

        if (!updateDocuments.isEmpty()) {
          try {
            // Runs inside the try, so a refusal to update the token issuer trust document with the
            // fixed name checked there is wrapped into the same exception as a failed write, and
            // nothing from this pass is written.
            validateUpdateForTokenIssuerDocument();
            getManager().writeDocuments(null, updateDocuments, "WRITE_EXISTING");
          } catch (final Throwable t) {
            throw new CommandLineException("WSM-15025", t, this);
          }
          for (final SearchCriterion criterion : updateCriteria) {
            actions.remove(criterion);
          }
          writeMessage("");
        }

        // Reached only when all three passes succeed, or immediately after an empty session's
        // message is skipped past.
        writeMessage("REPO_SESSION_COMMITTED");
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "commit", messages);
    }
    return messages;
  }

  public List<String> describe() {
    // Lists each pending action by operation, document type and name without touching the
    // repository.
    LOGGER.entering(CLASSNAME, "describe");
    List<String> messages = null;
    try {
      if (actions.isEmpty()) {
        writeMessage("NO_ACTION_IN_SESION");
      } else {
        for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
          entry.getValue().writeMessage(null);
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "describe", messages);
    }
    return messages;
  }

  /**
   * The counter picks the _1 message key for the first reference and the _N key for later ones;
   * each reference's override properties are printed right after it.
   */
  private void displayPolicyRefs(final List<PolicyReference> policyReferences) {
    int references = 0;
    for (final PolicyReference policyReference : policyReferences) {
      writeMessage(++references == 1 ? "SUB_RESOURCE_DISPLAY_REFERENCE_1" : "SUB_RESOURCE_DISPLAY_REFERENCE_N", Formatter.formatAttachment(policyReference.getCategory(), policyReference.getURI(),
          policyReference.getStatus()));
      if (policyReference.getOverrideProperty().size() > 0) {
        for (final OverridePropertyType overrideProperty : policyReference.getOverrideProperty()) {
          writeMessage("SUB_RESOURCE_CONFIG_OVERRIDE_PROPERTY", overrideProperty.getName(), overrideProperty.getValue());
        }
      }
    }
  }

  public List<String> displayPolicySet(final String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "displayPolicySet", new Object[] { name });
    List<String> messages = null;
    try {
      // getPolicySet prefers the pending model, so the display shows uncommitted edits; with a
      // null name it falls back to latestPolicySet.
      final PolicySet policySet = getPolicySet(name);
      writeMessage("DISPLAY_TITLE");
      writeMessage("LINE_SEPARATOR");
      writeMessage("DISPLAY_NAME", policySet.getName());
      // appliesTo is matched ignoring case against each subject type; with no match, the
      // unknown-subject description stays.
      String typeDescription = DESCRIPTION_BUNDLE.getString("UNKNOWN_SUBJECT_TYPE");
      for (final ResourcePattern.SubjectType type : ResourcePattern.SubjectType.values()) {
        if (policySet.getAppliesTo().equalsIgnoreCase(type.getAppliesTo())) {
          typeDescription = DESCRIPTION_BUNDLE.getString(PolicyDescriptionBundle.getEnumDescriptionKey(type));
          break;
        }
      }
      writeMessage("DISPLAY_APPLIESTO", typeDescription);
      writeMessage("DISPLAY_ATTACHTO", policySet.getAttachTo());
      // The constraint line is printed only when a constraint is set.
      if (null != policySet.getConstraint()) {
        writeMessage("DISPLAY_CONSTRAINT", policySet.getConstraint());
      }
      writeMessage("DISPLAY_DESCRIPTION", policySet.getDescription());
      writeMessage("DISPLAY_STATUS", Formatter.formatMessage(policySet.getStatus()));
      int references = 0;
      // The list mixes policy set references, intent maps and policy references; only
      // PolicyReference entries are shown and numbered.
      for (final Object obj : policySet.getPolicySetReferenceOrIntentMapOrPolicyReference()) {
        if (obj instanceof PolicyReference) {
          writeMessage(++references == 1 ? "DISPLAY_REFERENCE_1" : "DISPLAY_REFERENCE_N", Formatter.formatAttachment(((PolicyReference) obj).getCategory(), ((PolicyReference) obj).getURI(),
              ((PolicyReference) obj).getStatus()));
          if (((PolicyReference) obj).getOverrideProperty().size() > 0) {
            for (final OverridePropertyType overrideProperty : ((PolicyReference) obj).getOverrideProperty()) {
              writeMessage("CONFIG_OVERRIDE_PROPERTY", overrideProperty.getName(), overrideProperty.getValue());
            }
          }
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "displayPolicySet", messages);
    }
    return messages;
  }

  public List<String> displayResource(final String resourceName, final String resourceType, final String platformType, final String domainName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "displayResource", new Object[] { resourceName, resourceType, platformType, domainName });
    List<String> messages = null;
    try {
      final Map<String, String> resourceStatus = new HashMap<String, String>();
      // resourceStatus is filled only when the resource has a pending action, so a resource read
      // straight from the repository prints no status line.
      final Resource resource = getResource(resourceName, resourceType, platformType, domainName, resourceStatus);
      writeMessage("RESOURCE_DISPLAY_TITLE");
      writeMessage("LINE_SEPARATOR");
      writeMessage("RESOURCE_DISPLAY_NAME", resource.getName());
      writeMessage("RESOURCE_MODEL_NAME", resource.getModel());

      for (final Map.Entry<String, String> statusEntry : resourceStatus.entrySet()) {
        writeMessage("RESOURCE_DISPLAY_STATUS", Formatter.formatMessage(statusEntry.getValue()));
      }

      // The model named in the document decides which identity fields and sub-models are shown.
      final ResourceModel resourceModel = retrieveModel(resource.getModel());

      final Descriptions resourceDescriptions = resource.getDescriptions();
      if (null != resourceDescriptions) {
        // localizedDescription picks one entry from the resource's descriptions; nothing is
        // printed when it returns null.
        final Description resourceDescription = getResourceMarshaller().localizedDescription(resourceDescriptions);
        if (null != resourceDescription) {
          writeMessage("RESOURCE_DESCRITPION", resourceDescription.getValue());
        }
      }

      // Display Fields
      for (final String fieldName : resourceModel.getIdentityFields()) {
        final String fieldValue = ResourceInstance.getField(resource, fieldName);
        writeMessage("RESOURCE_DISPLAY_FIELDS", fieldName, Formatter.formatMessage(fieldValue));
      }

      final List<SubInstance> subResources = resource.getResource();
      final List<SubModelDefinition> subModels = resourceModel.getModel();

      // Top-level sub-instances are paired with their sub-model by name. For each one whose term
      // is MODULE, displaySubResource walks the whole top-level list again, filtered to that
      // module.
      for (final SubInstance subResource : subResources) {
        for (final SubModelDefinition subModel : subModels) {
          if (subModel.getName().equals(subResource.getModel())) {
            Term term = subModel.getTerm();
            switch (term) {
            case MODULE:
              String subModelName = subModel.getName();
              // The module type is the sub-model name without its trailing Module suffix,
              // upper-cased, so WebModule gives WEB.
              String moduleType = null != subModelName ? subModelName.substring(0, subModelName.length() - MODULE_SPLITTER.length()).toUpperCase() : "WEB";
              displaySubResource(subResources, subModels, moduleType, subResource.getModel(), subResource.getName());
              break;
            default:
            }
          }
        }
      }

      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "displayResource", new Object[] { messages });
    }
    return messages;
  }

  /**
   * Recursive walk over sub-instances and their sub-model definitions. A MODULE entry that is not
   * the requested type, model and name is skipped with its whole subtree. SERVICE and REFERENCE
   * entries print a header with the module context, PORT entries print their name, and every kept
   * entry prints its fields and policy references before its children are walked with the same
   * module filter.
   */
  private void displaySubResource(final List<SubInstance> subResources, final List<SubModelDefinition> subModels, final String moduleType, final String module, final String moduleName) {
    for (final SubInstance subResource : subResources) {
      for (final SubModelDefinition subModel : subModels) {
        // Reset for each sub-model, so only a mismatching MODULE entry is skipped and every other
        // term continues.
        boolean isValidModule = true;
        if (subModel.getName().equals(subResource.getModel())) {
          Term subResourceTerm = subModel.getTerm();
          switch (subResourceTerm) {
          case MODULE:
            String subModelName = subModel.getName();
            String type = null != subModelName ? subModelName.substring(0, subModelName.length() - MODULE_SPLITTER.length()).toUpperCase() : "WEB";
            if (!(moduleType.equals(type) && module.equals(subResource.getModel()) && moduleName.equals(subResource.getName())))
              isValidModule = false;
            break;
          case SERVICE:
            // SERVICE and REFERENCE entries print the same lines apart from the header key.
            writeMessage("LIST_RESOURCE_NEW_LINE");
            writeMessage("SERVICE_SUB_RESOURCE");
            writeMessage("SUB_RESOURCE_TYPE", moduleType);
            writeMessage("SUB_RESOURCE_NAME", module, moduleName);
            writeMessage("SUB_RESOURCE_NAME", subResource.getModel(), subResource.getName());
            break;
          case REFERENCE:
            writeMessage("LIST_RESOURCE_NEW_LINE");
            writeMessage("REFERENCE_SUB_RESOURCE");
            writeMessage("SUB_RESOURCE_TYPE", moduleType);
            writeMessage("SUB_RESOURCE_NAME", module, moduleName);
            writeMessage("SUB_RESOURCE_NAME", subResource.getModel(), subResource.getName());
            break;
          case PORT:
            writeMessage("SUB_RESOURCE_NAME", subResource.getModel(), subResource.getName());
            break;
          default:
          }

          if (!isValidModule)
            continue;

          displaySubResourceFields(subModel.getField(), subResource);
          displayPolicyRefs(subResource.getPolicyReference());
          List<SubInstance> subInstances = subResource.getResource();
          List<SubModelDefinition> subModelDefinitions = subModel.getModel();
          // Children are walked with the child sub-model definitions, so names resolve one level
          // at a time.
          displaySubResource(subInstances, subModelDefinitions, moduleType, module, moduleName);
        }
      }
    }
  }

  /**
   * Fields whose value is null or empty are left out.
   */
  private void displaySubResourceFields(final List<FieldDefinition> fieldDefinitions, final SubInstance subResource) {
    for (final FieldDefinition fieldDefinition : fieldDefinitions) {
      final String fieldName = fieldDefinition.getName();
      final String fieldValue = ResourceInstance.getField(subResource, fieldName);
      if (null != fieldValue && !fieldValue.isEmpty()) {
        writeMessage("SUB_RESOURCE_DISPLAY_FIELDS", fieldName, fieldValue);
      }
    }
  }

  /**
   * A null name falls back to latestPolicySet and fails only when that is unset too. A pending
   * action for the name wins over the repository, so callers see uncommitted edits; for a pending
   * delete, the model is parsed from the text loaded when it was staged.
   */
  private PolicySet getPolicySet(String name) throws CommandLineException {
    if (null == name && null != latestPolicySet) {
      name = latestPolicySet;
    } else if (null == name && null == latestPolicySet) {
      throw new CommandLineException("WSM-15005", this);
    }

    final SearchCriterion criterion = SearchFactory.getGlobalPolicySet(name);
    final Action action = actions.get(criterion);
    if (action == null)
      return retrievePolicySet(name);
    return (PolicySet) action.getModel();
  }

  /**
   * Finds the resource through latestCriterion when no name is given, or else through a criterion
   * built from the model for the type, with platform, domain and the name filled in. A pending
   * action's model is preferred over the repository, and only then are session statuses recorded.
   */
  private Resource getResource(final String resourceName, final String resourceType, final String platformType, final String domainName, final Map<String, String> resourceStatus)
      throws CommandLineException {
    SearchCriterion resourceCriterion = null;
    ResourceModel resourceModel = null;

    if (null == resourceName && null != latestCriterion) {
      resourceCriterion = latestCriterion;
    } else {
      Map<String, ResourceModel> resourceModels = getModelMap();
      if (null == resourceType) {
        // The model map is keyed by lower-cased model names.
        resourceModel = resourceModels.get(DEFAULT_RESOURCE_TYPE.toLowerCase());
      } else {
        resourceModel = resourceModels.get(resourceType.toLowerCase());
      }

      // An unknown type throws before any repository search.
      if (null == resourceModel)
        throw new CommandLineException("WSM-15056", resourceType);

      String platformName = getPlatformName(platformType);
      Map<String, String> fields = populateFields(resourceModel, platformName, domainName);
      // The empty key carries the resource name into instances next to the identity fields
      // populateFields filled.
      fields.put("", resourceName);
      resourceCriterion = resourceModel.instances(fields, false);
    }

    Resource resource = null;
    // Pending resource actions are keyed by document URI, so the lookup rebuilds that key from the
    // criterion.
    Action action = actions.get(new SearchCriterion("resource", resourceCriterion.getDocumentURI()));

    if (action == null) {
      SearchExpression searchExpression = new SearchExpression().add(resourceCriterion);
      Map<String, String> resourceDocuments = retrieveDocuments(searchExpression);
      if (null == resourceDocuments || resourceDocuments.isEmpty())
        throw new CommandLineException("WSM-15002", this, resourceName);
      // When the search returns several documents, only the first value in the map's iteration
      // order is used.
      resource = unmarshallResource(resourceDocuments.values().iterator().next());
      // The selected resource (no name given) brings no model, so the resource names it.
      if (null == resourceModel)
        resourceModel = retrieveModel(resource.getModel());
      resourceCriterion = resourceModel.resourceInstance(resource).getCriterion();

    } else {

      resource = (Resource) action.getModel();
      // Every pending resource action adds a status keyed by the name part of its URI; since the
      // session holds one action, this gives at most one line.
      for (Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
        final Action entryAction = entry.getValue();
        final SearchCriterion criterion = entry.getKey();
        if ("resource".equalsIgnoreCase(entryAction.getType())) {
          switch (entryAction.getOperation()) {
          case CREATE:
            resourceStatus.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_CREATED");
            break;
          case DELETE:
            resourceStatus.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_DELETED");
            break;
          case UPDATE:
            resourceStatus.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_UPDATED");
            break;
          }
        }
      }
    }
    return resource;
  }

  /**
   * Returns everything after the first slash of the document URI, so a URI a/b/c gives b/c; a URI
   * without a slash fails with an index error.
   */
  private String getResourceNameFromCriterion(final SearchCriterion criterion) {
    String documentURI = criterion.getDocumentURI();
    String[] uriParts = documentURI.split("/", 2);
    return uriParts[1];
  }

  public List<String> listPolicySets(final String type) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "listPolicySets", new Object[] { type });
    List<String> messages = null;
    try {
      SearchExpression expression;
      // A null type lists all global policy sets. Otherwise the subject type must be known and
      // support external attachment, and its own search expression is used.
      if (null == type) {
        expression = new SearchExpression().add(SearchFactory.getGlobalPolicySets());
      } else {
        // getSubjectType returns null for an unknown name, which throws before any search runs.
        final ResourcePattern.SubjectType subjectType = ResourcePattern.SubjectType.getSubjectType(type);
        if (null == subjectType) {
          throw new CommandLineException("WSM-15006", this, type);
        } else if (!subjectType.isExternalAttachmentSupported()) {
          throw new CommandLineException("WSM-15020", this, type);
        } else {
          expression = subjectType.getSearchExpression();
        }
      }

      // Get Commit Documents
      Set<String> documents = null;
      Map<String, String> statusMap = new HashMap<String, String>();
      try {
        // Repository names become keys marked as committed; any manager failure is wrapped in a
        // CommandLineException.
        documents = getManager().retrieveDocumentNames(expression.getString());
        for (final String document : documents) {
          statusMap.put(document, "DOCUMENT_STATUS_COMMITED");
        }
      } catch (final Throwable t) {
        throw new CommandLineException("WSM-15024", t, this);
      }

      // Get Session Status
      for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
        // Only a pending policy set of the listed type carries its session status here.
        if (!"policysets".equals(entry.getValue().getType()) || (null != type && !ResourcePattern.SubjectType.getSubjectType(type).getAppliesTo().equalsIgnoreCase(((PolicySet) entry.getValue().getModel()).getAppliesTo())))
          continue;
        switch (entry.getValue().getOperation()) {
        case CREATE:
          statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_CREATED");
          break;
        case DELETE:
          statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_DELETED");
          break;
        case UPDATE:
          statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_UPDATED");
          break;

        }
      }

      // Printing in four passes groups names by status in this fixed order, whatever order the
      // hash map holds them in.
      writeMessage("LIST_POLICYSET_IN_REPO");
      listPolicySetWithStatus(statusMap, "DOCUMENT_STATUS_COMMITED");
      listPolicySetWithStatus(statusMap, "DOCUMENT_STATUS_UPDATED");
      listPolicySetWithStatus(statusMap, "DOCUMENT_STATUS_CREATED");
      listPolicySetWithStatus(statusMap, "DOCUMENT_STATUS_DELETED");

      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "listPolicySets", messages);
    }
    return messages;
  }

  /**
   * Keys are parsed back into criteria and the second slash-separated segment of the URI is
   * printed, so x/name prints name. A key that does not parse is printed raw with an empty status.
   */
  private void listPolicySetWithStatus(final Map<String, String> statusMap, final String value) {
    for (final Map.Entry<String, String> entry : statusMap.entrySet()) {
      if (entry.getValue().equals(value)) {
        try {
          SearchCriterion criterion = SearchCriterion.fromString(entry.getKey());
          String[] parts = criterion.getDocumentURI().split("/");
          writeMessage("LIST_POLICYSET_NAME", parts[1], Formatter.formatMessage(entry.getValue()));
        } catch (final ParseException e) {
          writeMessage("LIST_POLICYSET_NAME", entry.getKey(), "");
        }
      }
    }
  }

  public List<String> listResources(final String resourceType, final String resourceName, final String platformType, final String domainName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "listResources", new Object[] { resourceType, resourceName, platformType, domainName });
    List<String> messages = null;
    try {
      // Build Expression
      SearchExpression expression = new SearchExpression();

      Map<String, ResourceModel> modelMap = getModelMap();

      String platformName = getPlatformName(platformType);

      SearchCriterion criterion = null;
      // With no type, one criterion per known model is added, all with the same platform, domain
      // and name. With a type, only that model is searched, and an unknown type throws.
      if (null == resourceType) {
        for (final ResourceModel model : modelMap.values()) {
          Map<String, String> fields = populateFields(model, platformName, domainName);
          fields.put("", resourceName);
          criterion = model.instances(fields, false);
          expression.add(criterion);
        }
      } else {
        ResourceModel model = retrieveModel(resourceType);
        if (null == model) {
          throw new CommandLineException("WSM-15056", resourceType);
        } else {
          Map<String, String> fields = populateFields(model, platformName, domainName);
          fields.put("", resourceName);
          criterion = model.instances(fields, false);
          expression.add(criterion);
        }
      } // Get Commit Documents
      Map<String, String> documentsMap = null;

      // The expression can only be empty when no type was given and the model map is empty, since
      // the typed branch either adds a criterion or throws. The finally block still logs the exit
      // on this early return.
      if (expression.isEmpty()) {
        writeMessage("LIST_RESOURCE_NO_MODEL");
        return flushMessages();
      }

      documentsMap = retrieveDocuments(expression);

      // Both levels are TreeMaps, so output is grouped by model term in the term's natural order
      // and names within a group come out sorted.
      Map<Term, Map<String, String>> modelResourceMap = new TreeMap<Term, Map<String, String>>();
      Map<String, String> resourceMap = null;
      Resource resource = null;

      if (!documentsMap.isEmpty()) {
        for (final Map.Entry<String, String> entry : documentsMap.entrySet()) {
          resource = unmarshallResource(entry.getValue());
          ResourceModel model = retrieveModel(resource.getModel());
          resourceMap = modelResourceMap.get(model.getTerm());
          if (null == resourceMap) {
            resourceMap = new TreeMap<String, String>();
          }
          // Committed resources are keyed by the name part of the criterion the model computes for
          // each document.
          criterion = model.resourceInstance(resource).getCriterion();
          resourceMap.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_COMMITED");
          modelResourceMap.put(model.getTerm(), resourceMap);
        }
      }

      // Get Session Status
      for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {

        Action action = entry.getValue();
        criterion = entry.getKey();
        if ("resource".equalsIgnoreCase(action.getType())) {
          // The model name comes from the pending resource, parsed from its text if needed, and a
          // pending entry overrides a committed one of the same name in that term's group.
          String modelName = ((Resource) action.getModel()).getModel();
          ResourceModel model = retrieveModel(modelName);
          resourceMap = modelResourceMap.get(model.getTerm());
          if (null == resourceMap) {
            resourceMap = new TreeMap<String, String>();
          }

          switch (entry.getValue().getOperation()) {
          case CREATE:
            resourceMap.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_CREATED");
            break;
          case DELETE:
            resourceMap.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_DELETED");
            break;
          case UPDATE:
            resourceMap.put(getResourceNameFromCriterion(criterion), "DOCUMENT_STATUS_UPDATED");
            break;
          }
          modelResourceMap.put(model.getTerm(), resourceMap);
        }
      }

      for (final Map.Entry<Term, Map<String, String>> entry : modelResourceMap.entrySet()) {
        // When a type was given, only the group for that type's term is printed; the model is
        // fetched again for each group.
        if (null != resourceType && entry.getKey() != retrieveModel(resourceType).getTerm()) {
          continue;
        }
        writeMessage("LIST_RESOURCE_MODEL_NAME", entry.getKey());
        resourceMap = entry.getValue();
        if (resourceMap.isEmpty()) {
          writeMessage("LIST_RESOURCE_NO_INSTANCE");
        } else {
          for (final Map.Entry<String, String> statusEntry : resourceMap.entrySet()) {
            writeMessage("LIST_RESOURCE_INSTANCE", statusEntry.getKey(), Formatter.formatMessage(statusEntry.getValue()));
          }
          writeMessage("LIST_RESOURCE_NEW_LINE");
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "listResources", messages);
    }
    return messages;
  }

  public List<String> modifyResource(final String resourceName, String resourceType, final String platformType, final String domainName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "modifyResource", new Object[] { resourceName, resourceType, platformType, domainName });
    List<String> messages = null;
    try {
      // A missing type defaults to Application with a message saying so; the inputs are then
      // checked together, and any problem throws after all messages are written.
      if (null == resourceType) {
        resourceType = DEFAULT_RESOURCE_TYPE;
        writeMessage("RESOURCE_TYPE_DEFAULT", resourceType);
      }
      if (!validateResourceInputs(resourceName, resourceType, platformType, domainName)) {
        throw new CommandLineException("WSM-15043", this);
      }
      ResourceModel model = retrieveModel(resourceType.toLowerCase());
      Map<String, String> fields = populateFields(model, retrievePlatform(platformType).getName(), domainName);
      fields.put("", resourceName);
      SearchCriterion resourceCriterion = model.instances(fields, true);
      // UPDATE loads the current document, so a resource missing from the repository fails here.
      prepareAction("resource", resourceCriterion.getDocumentURI(), Operation.UPDATE);
      // Setting latestCriterion after staging lets setResourceField, setResourceReference and the
      // other sub-resource commands work on this resource without naming it.
      latestCriterion = resourceCriterion;
      writeMessage("RESOURCE_SELECTED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "modifyResource", messages);
    }
    return messages;
  }

  public List<String> policySetClone(final String name, final String source, final String attachTo, final String description, final Boolean enable) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "policySetClone", new Object[] { name, source, attachTo, description, enable });
    List<String> messages = null;
    try {
      // All argument problems are written as messages first and reported by one exception
      // afterwards, so every error shows in one run.
      boolean isValid = true;
      if (null == name) {
        writeMessage("WSM-15005");
        isValid = false;
      } else if (!validateDocumentName(name)) {
        writeMessage("POLICYSET_NAME_INVALID");
        isValid = false;
      }

      PolicySet policySet = null;
      if (null == source) {
        writeMessage("SOURCE_POLICYSET_NAME_REQUIRED");
        isValid = false;
      } else {
        // The source is read from the repository, not the session, and keeps its appliesTo and
        // references; only the name and the optional attachTo, description and status are
        // replaced.
        policySet = retrievePolicySet(source);
        policySet.setName(name);

        if (null != attachTo) {
          // attachTo is checked against the source's appliesTo and set even when invalid, since
          // the invalid flag then stops the command before staging.
          if (!validateAttachTo(policySet, attachTo)) {
            writeMessage("WSM-15009");
            isValid = false;
          }
          policySet.setAttachTo(attachTo);
        }

        if (null != description) {
          policySet.setDescription(description);
        }

        // A null enable keeps the source's status.
        if (null != enable) {
          if (enable) {
            policySet.setStatus("enabled");
          } else {
            policySet.setStatus("disabled");
          }
        }
      }

      if (!isValid)
        throw new CommandLineException("WSM-15007", this);

      // Staging as CREATE fails when another document is already pending, or when this same name
      // is.
      final Action action = prepareAction("policysets", name, Operation.CREATE);
      action.setModel(policySet);
      latestPolicySet = name;
      writeMessage("POLICYSET_CLONED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "policySetClone", messages);
    }
    return messages;
  }

  public List<String> policySetCreate(final String name, final String type, final String attachTo, String description, Boolean enable) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "policySetCreate", new Object[] { name, type, attachTo, description, enable });
    List<String> messages = null;
    try {

      boolean isValid = true;
      if (null == name) {
        writeMessage("WSM-15005");
        isValid = false;
      } else if (!validateDocumentName(name)) {
        writeMessage("POLICYSET_NAME_INVALID");
        isValid = false;
      }

      // The set is built even when arguments are missing, so every check below still runs and
      // reports.
      PolicySet policySet = new PolicySet();
      policySet.setName(name);

      ResourcePattern.SubjectType subjectType = null;
      if (null == type) {
        writeMessage("SUBJECT_TYPE_REQUIRED");
        isValid = false;
      } else {
        subjectType = ResourcePattern.SubjectType.getSubjectType(type);
        if (null == subjectType) {
          writeMessage("WSM-15006", type);
          isValid = false;
        } else if (!subjectType.isExternalAttachmentSupported()) {
          writeMessage("WSM-15020", type);
          isValid = false;
        } else {
          // appliesTo is set only for a valid subject type; otherwise validateAttachTo below
          // checks against a null appliesTo.
          policySet.setAppliesTo(subjectType.getAppliesTo());
        }
      }

      if (!validateAttachTo(policySet, attachTo)) {
        writeMessage("WSM-15009");
        isValid = false;
      }
      policySet.setAttachTo(attachTo);

      if (null == description) {
        // The default description uses the subject type's description, or the raw type text when
        // the type was not recognised.
        description = Formatter.formatMessage("DEFAULT_DESCRIPTION", null != subjectType ? subjectType.getDescription(null) : type);
        writeMessage("SET_DESCRIPTION_DEFAULT", description, name);
      }
      policySet.setDescription(description);

      // Status defaults to enabled when no flag is given.
      if (null == enable) {
        enable = Boolean.TRUE;
      }
      if (enable) {
        policySet.setStatus("enabled");
      } else {
        policySet.setStatus("disabled");
      }

      if (!isValid)
        throw new CommandLineException("WSM-15007", this);

      final Action action = prepareAction("policysets", name, Operation.CREATE);
      action.setModel(policySet);
      latestPolicySet = name;

      writeMessage("POLICYSET_CREATED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "policySetCreate", messages);
    }
    return messages;
  }

  public List<String> policySetDelete(final String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "policySetDelete", new Object[] { name });
    List<String> messages = null;
    try {
      // DELETE loads the document first, so deleting a name not in the repository throws; a second
      // delete of the same pending name is accepted.
      prepareAction("policysets", name, Operation.DELETE);
      latestPolicySet = name;
      writeMessage("POLICYSET_DELETED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "policySetDelete", messages);
    }
    return messages;
  }

  public List<String> policySetSelect(final String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "policySetSelect", new Object[] { name });
    List<String> messages = null;
    try {
      // Selecting stages an UPDATE with the repository text. When this name is already pending the
      // existing action is reused, and a pending DELETE makes this throw.
      prepareAction("policysets", name, Operation.UPDATE);
      latestPolicySet = name;
      writeMessage("POLICYSET_SELECTED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "policySetSelect", messages);
    }
    return messages;
  }

  public List<String> policySetValidate(String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "policySetValidate", new Object[] { name });
    List<String> messages = null;
    try {
      // Validation only writes messages and does not throw for an invalid set; getPolicySet throws
      // when neither a name nor latestPolicySet is available.
      if (null == name && null != latestPolicySet) {
        name = latestPolicySet;
      }
      final PolicySet policySet = getPolicySet(name);
      // The criterion uses the resolved name, matching the key under which a pending action is
      // stored.
      SearchCriterion criterion = SearchFactory.getGlobalPolicySet(name);
      if (validateDocument(criterion, policySet)) {
        writeMessage("DOCUMENT_WITH_TYPE_NAME_VALID", Formatter.formatMessage("policysets"), name);
      } else {
        writeMessage("DOCUMENT_WITH_TYPE_NAME_INVALID", Formatter.formatMessage("policysets"), name);
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "policySetValidate", messages);
    }
    return messages;
  }

  /**
   * Only identity fields named platform or domain, in any case, get a value, stored under
   * lower-case keys. Other identity fields stay out, and callers add the resource name under the
   * empty key.
   */
  private Map<String, String> populateFields(final ResourceModel model, final String platformName, final String domainName) throws CommandLineException {
    Map<String, String> fields = new HashMap<String, String>();
    for (final String fieldName : model.getIdentityFields()) {
      if ("platform".equalsIgnoreCase(fieldName)) {
        fields.put("platform", platformName);
      } else if ("domain".equalsIgnoreCase(fieldName)) {
        fields.put("domain", domainName);
      }
    }
    return fields;
  }

  /**
   * Fills subInstances with sub-model name to instance name: the module sub-model gets moduleName,
   * its child whose name equals portType gets serviceName, and that child's first sub-model gets
   * portName. Returns true only when such a child matched; a module match alone still adds an
   * entry, which is why callers check the map as well.
   */
  private boolean populateSubInstanceMap(final ResourceModel model, final String moduleType, final String moduleName, final String portType, final String serviceName, final String portName,
      final Map<String, String> subInstances) {
    boolean isFound = false;
    for (final SubModelDefinition subModel : model.getModel()) {
      String name = subModel.getName().split(MODULE_SPLITTER)[0];
      if (name.equalsIgnoreCase(moduleType)) {
        subInstances.put(subModel.getName(), moduleName);
        for (final SubModelDefinition childSubModel : subModel.getModel()) {
          if (childSubModel.getName().equalsIgnoreCase(portType)) {
            isFound = true;
            subInstances.put(childSubModel.getName(), serviceName);
            // Only the first sub-model under the port type receives the port name.
            subInstances.put(childSubModel.getModel().get(0).getName(), portName);
          }
        }
      }
    }
    return isFound;
  }

  /**
   * Returns the action to edit. For a criterion already pending, CREATE always fails, DELETE is
   * allowed only over a DELETE, and UPDATE is allowed over anything but a DELETE, returning the
   * existing action with its operation unchanged, so edits to a new document stay a CREATE. A new
   * criterion is accepted only in an empty session, and DELETE or UPDATE first load the repository
   * text.
   */
  private Action prepareAction(final String type, final String name, final Operation operation) throws CommandLineException {
    Action action = new Action(type, name, operation);
    if (actions.containsKey(action.getCriterion())) {
      action = actions.get(action.getCriterion());

      switch (operation) {
      case CREATE:
        // The message that writeMessage returns becomes the exception text.
        throw new IllegalStateException(writeMessage("WSM-15010"));
      case DELETE:
        if (!action.isOperation(operation)) {
          throw new IllegalStateException(writeMessage("WSM-15011"));
        }
        break;
      default:
        // UPDATE is the only operation reaching this default branch.
        if (action.isOperation(Operation.DELETE)) {
          throw new IllegalStateException(writeMessage("WSM-15012"));
        }
      }
    } else {
      if (!actions.isEmpty()) {
        throw new CommandLineException("WSM-15008", this);
      }
      // Nothing is fetched for CREATE; the caller supplies the model afterwards.
      if (!Operation.CREATE.equals(operation)) {
        action.retrieve();
      }
      actions.put(action.getCriterion(), action);
    }
    return action;
  }

  public List<String> registerResource(final String resourceName, String resourceType, final String platformType, final String domainName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "registerResource", new Object[] { resourceName, resourceType, platformType, domainName });
    List<String> messages = null;
    try {
      if (null == resourceType) {
        resourceType = DEFAULT_RESOURCE_TYPE;
        writeMessage("RESOURCE_TYPE_DEFAULT", resourceType);
      }
      if (!validateResourceInputs(resourceName, resourceType, platformType, domainName)) {
        throw new CommandLineException("WSM-15044", this);
      }
      ResourceModel model = retrieveModel(resourceType.toLowerCase());
      Map<String, String> fields = populateFields(model, retrievePlatform(platformType).getName(), domainName);
      // newResource builds the document from the name and the platform and domain fields, and the
      // criterion derived from its instance becomes the session key.
      final Resource resource = model.newResource(resourceName, fields);
      final ResourceInstance instance = model.resourceInstance(resource);

      SearchCriterion resourceCriterion = instance.getCriterion();
      final Action action = prepareAction("resource", resourceCriterion.getDocumentURI(), Operation.CREATE);
      // The ResourceInstance itself becomes the pending model, replacing any text.
      action.setModel(instance);
      latestCriterion = resourceCriterion;
      writeMessage("RESOURCE_REGISTERED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "registerResource", messages);
    }
    return messages;
  }

  public List<String> registerSubResource(final String moduleType, final String moduleName, final String portType, final String serviceName, final String portName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "registerSubResource", new Object[] { moduleType, moduleName, portType, serviceName, portName });
    List<String> messages = null;
    try {
      // Sub-resource commands need a resource chosen earlier by register, modify or unregister.
      if (null == latestCriterion)
        throw new CommandLineException("WSM-15046", this);

      // UPDATE reuses a pending CREATE or UPDATE for this resource, or loads it; the model is then
      // read as a Resource.
      final Action action = prepareAction("resource", latestCriterion.getDocumentURI(), Operation.UPDATE);
      final Resource resource = (Resource) action.getModel();
      final ResourceModel model = retrieveModel(resource.getModel());
      final ResourceInstance instance = model.resourceInstance(resource);
      // Only a resource whose model supports the DEPLOYABLE kind can hold sub-resources.
      if (Kind.DEPLOYABLE != instance.getSupportedKind()) {
        throw new CommandLineException("WSM-15047", this);
      }

      if (!validateSubResourceInputs(moduleType, moduleName, portType, serviceName, portName))
        throw new CommandLineException("WSM-15048", this);

      Map<String, String> subInstances = new HashMap<String, String>();
      // Both the boolean and the map are checked, since a module match without a port type match
      // still leaves an entry.
      if (!populateSubInstanceMap(model, moduleType, moduleName, portType, serviceName, portName, subInstances) || subInstances.isEmpty()) {
        throw new CommandLineException("WSM-15048", this);
      }

      // Entries still in the map after addSubInstance make the command throw, so the call has to
      // use up every path entry.
      instance.addSubInstance(subInstances);
      if (!subInstances.isEmpty()) {
        throw new CommandLineException("WSM-15048", this);
      }
      // The instance's metadata is stored through setModel, clearing the cached text so commit
      // marshals the change.
      action.setModel(instance.getMetadata());
      writeMessage("SUBRESOURCE_REGISTERED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "registerSubResource", messages);
    }
    return messages;
  }

  public List<String> setPolicySetAttachTo(final String attachTo) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetAttachTo", new Object[] { attachTo });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      // UPDATE reuses the pending action for the set, so changes to a set created in this session
      // stay part of its CREATE.
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      // Checked against the set's current appliesTo before anything changes, so an invalid value
      // leaves the model as it was.
      if (!validateAttachTo(policySet, attachTo)) {
        throw new CommandLineException("WSM-15009", this);
      }

      policySet.setAttachTo(attachTo);
      writeMessage("SET_ATTACHTO", attachTo, latestPolicySet);
      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetAttachTo", messages);
    }
    return messages;
  }

  public List<String> setPolicySetDescription(final String description) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetDescription", new Object[] { description });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      // No validation is applied; a null description is stored as given.
      policySet.setDescription(description);
      writeMessage("SET_DESCRIPTION", description, latestPolicySet);
      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetDescription", messages);
    }
    return messages;
  }

  public List<String> setPolicySetConstraint(final String constraint) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetConstraint", new Object[] { constraint });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      // No validation is applied to the constraint; a null value is stored as given.
      policySet.setConstraint(constraint);
      writeMessage("SET_CONSTRAINT", constraint, latestPolicySet);
      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetConstraint", messages);
    }
    return messages;
  }

  public List<String> setPolicySetPolicyOverride(final String uri, final String name, final String value) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetPolicyOverride", new Object[] { uri, name, value });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      boolean isFound = false;
      // Every reference whose URI equals uri exactly is edited, not just the first.
      final Iterator<Object> iterator = policySet.getPolicySetReferenceOrIntentMapOrPolicyReference().iterator();
      while (iterator.hasNext()) {
        final Object object = iterator.next();
        if ((object instanceof PolicyReference)) {
          final PolicyReference policyReference = (PolicyReference) object;
          if (uri.equals(policyReference.getURI())) {
            isFound = true;

            // A null value removes the first override with that name and reports whether one was
            // found.
            if (value == null) {
              Iterator<OverridePropertyType> iter = policyReference.getOverrideProperty().iterator();
              boolean foundAndRemoved = false;
              while (iter.hasNext()) {
                OverridePropertyType property = iter.next();
                if (property.getName().equals(name)) {
                  iter.remove();

                  writeMessage("CONFIG_OVERRIDE_REMOVED", name, uri);
                  foundAndRemoved = true;
                  break;
                }
              }
              if (!foundAndRemoved) {
                writeMessage("CONFIG_OVERRIDE_NOT_FOUND", name, uri);
              }
            } else {

              // An existing override is removed and a new one appended, so an updated property
              // moves to the end of the list.
              boolean wasExisting = false;

              Iterator<OverridePropertyType> iter = policyReference.getOverrideProperty().iterator();
              while (iter.hasNext()) {
                OverridePropertyType property = iter.next();
                if (property.getName().equals(name)) {
                  iter.remove();
                  wasExisting = true;
                  break;
                }
              }

              OverridePropertyType newOverrideProperty = new OverridePropertyType();
              newOverrideProperty.setName(name);
              newOverrideProperty.setValue(value);
              policyReference.getOverrideProperty().add(newOverrideProperty);

              if (wasExisting) {
                writeMessage("CONFIG_OVERRIDE_UPDATED", name, value, uri);
              } else {
                writeMessage("CONFIG_OVERRIDE_ADDED", name, value, uri);
              }
            }
          }
        }
      }
      // The model is stored back even when nothing matched; only the message differs.
      if (!isFound) {
        writeMessage("REFERENCE_NOT_EXIST_IN_POLICYSET", uri, latestPolicySet);
      }

      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetPolicyOverride", messages);
    }
    return messages;
  }

  public List<String> setPolicySetReference(final String uri, final ReferenceStatus status) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetReference", new Object[] { uri, status });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      boolean isFound = false;
      final Iterator<Object> iterator = policySet.getPolicySetReferenceOrIntentMapOrPolicyReference().iterator();
      while (iterator.hasNext()) {
        final Object object = iterator.next();
        if ((object instanceof PolicyReference)) {
          final PolicyReference policyReference = (PolicyReference) object;
          if (uri.equals(policyReference.getURI())) {
            isFound = true;
            // ATTACH on an existing reference changes nothing; DETACH removes it through the
            // iterator, which keeps the loop valid.
            switch (status) {
            case ATTACH:
              writeMessage("REFERENCE_EXIST_IN_POLICYSET", uri, latestPolicySet);
              break;
            case DETACH:
              iterator.remove();
              writeMessage("REFERENCE_REMOVED_FROM_POLICYSET", uri, latestPolicySet);
              break;
            case ENABLE:
              policyReference.setStatus("enabled");
              writeMessage("REFERENCE_ENABLED_IN_POLICYSET", uri, latestPolicySet);
              break;
            case DISABLE:
              policyReference.setStatus("disabled");
              writeMessage("REFERENCE_DISABLED_IN_POLICYSET", uri, latestPolicySet);
            }
          }
        }
      }
      if (!isFound) {
        // A missing reference is added only for ATTACH, enabled by default.
        if (ReferenceStatus.ATTACH.equals(status)) {
          final PolicyReference policyReference = new PolicyReference();
          policyReference.setURI(uri);
          policyReference.setStatus("enabled");

          // The category comes from the policy itself; when the policy cannot be retrieved the
          // reference is added without one.
          try {
            IPolicy policy = retrievePolicy(uri);
            policyReference.setCategory(policy.getCategory());
          } catch (CommandLineException e) {
            // ignored
          }
          policySet.getPolicySetReferenceOrIntentMapOrPolicyReference().add(policyReference);
          writeMessage("REFERENCE_ADDED_TO_POLICYSET", uri, latestPolicySet);
        } else {
          writeMessage("REFERENCE_NOT_EXIST_IN_POLICYSET", uri, latestPolicySet);
        }
      }

      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetReference", messages);
    }
    return messages;
  }

  public List<String> setPolicySetStatus(final boolean enable) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setPolicySetStatus", new Object[] { enable });
    List<String> messages = null;
    try {
      if (null == latestPolicySet)
        throw new CommandLineException("WSM-15040", this);
      final Action action = prepareAction("policysets", latestPolicySet, Operation.UPDATE);
      final PolicySet policySet = (PolicySet) action.getModel();
      if (enable) {
        policySet.setStatus("enabled");
        writeMessage("POLICYSET_ENABLED", latestPolicySet);
      } else {
        policySet.setStatus("disabled");
        writeMessage("POLICYSET_DISABLED", latestPolicySet);
      }
      action.setModel(policySet);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setPolicySetStatus", messages);
    }
    return messages;
  }

  public List<String> setResourceField(final String fieldName, final String[] fieldValue, final String moduleType, final String moduleName, final String portType, final String serviceName,
      final String portName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setResourceField", new Object[] { fieldName, fieldValue, moduleType, moduleName, portType, serviceName, portName });
    List<String> messages = null;
    try {
      if (null == latestCriterion)
        throw new CommandLineException("WSM-15046", this);

      final Action action = prepareAction("resource", latestCriterion.getDocumentURI(), Operation.UPDATE);
      final Resource resource = (Resource) action.getModel();
      final ResourceModel model = retrieveModel(resource.getModel());
      final ResourceInstance instance = model.resourceInstance(resource);

      if (Kind.DEPLOYABLE != instance.getSupportedKind()) {
        throw new CommandLineException("WSM-15051", this);
      }

      boolean isFound = false;
      Instance target = null;
      FieldDefinition fieldDef = null;
      boolean isInputValid = false;
      // The server field skips the sub-resource checks, leaving isInputValid false so the field is
      // looked up among resource-level fields. For other fields, when any of the five path
      // arguments is missing, validateSubResourceInputs writes its messages and the lookup also
      // falls to resource level.
      if ("server".equalsIgnoreCase(fieldName)) {
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.log(Level.FINEST, "Ignoring validation of sub-resource input for server field.");
        }
      } else {
        isInputValid = validateSubResourceInputs(moduleType, moduleName, portType, serviceName, portName);
      }
      if (isInputValid)
      // Sub-Resource Field
      {
        Map<String, String> subInstances = new HashMap<String, String>();
        // Walks the same module, port type and first port sub-model path as populateSubInstanceMap
        // and also looks for the field among the port sub-model's fields; validateField gets a
        // null model here, so only the multiple-values rule applies.
        for (final SubModelDefinition subModel : model.getModel()) {
          String name = subModel.getName().split(MODULE_SPLITTER)[0];
          if (name.equalsIgnoreCase(moduleType)) {
            subInstances.put(subModel.getName(), moduleName);
            for (final SubModelDefinition childSubModel : subModel.getModel()) {
              if (childSubModel.getName().equalsIgnoreCase(portType)) {
                subInstances.put(childSubModel.getName(), serviceName);
                final SubModelDefinition childModel = childSubModel.getModel().get(0);
                subInstances.put(childModel.getName(), portName);
                for (final FieldDefinition field : childModel.getField()) {
                  if (field.getName().equalsIgnoreCase(fieldName)) {
                    isFound = true;
                    validateField(null, field, fieldValue);
                    target = instance;
                    fieldDef = field;
                  }
                }
              }
            }
          }
        }
        // The sub-instance replaces the resource as the target; getSubInstance has to use up every
        // path entry, or the command throws.
        target = instance.getSubInstance(subInstances);
        if (!subInstances.isEmpty()) {
          throw new CommandLineException("WSM-15054", this);
        }
      } else {
        // Resource Field
        for (final FieldDefinition field : model.getField()) {
          if (field.getName().equalsIgnoreCase(fieldName)) {
            isFound = true;
            validateField(model, field, fieldValue);
            target = instance;
            fieldDef = field;
          }
        }
      }

      // With the server field or missing path arguments, a name that is not among the resource
      // fields ends here.
      if (!isFound) {
        throw new CommandLineException("WSM-15055", this, fieldName);
      }

      String value = null;
      // Values are joined with single spaces and trimmed, so a and b become a b; a null array
      // stores null.
      if (null != fieldValue) {
        StringBuffer bf = new StringBuffer();
        for (final String val : fieldValue) {
          bf.append(val);
          bf.append(" ");
        }
        value = bf.toString().trim();
      }

      // The field definition's own spelling of the name is used, not the user's.
      ResourceInstance.setField(target, fieldDef.getName(), value);
      action.setModel(instance.getMetadata());
      writeMessage("SET_FIELD", fieldName, value);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setResourceField", messages);
    }
    return messages;
  }

  public List<String> setResourcePolicyOverride(final String policyURI, final String propertyName, final String propertyValue, final String moduleType, final String moduleName, final String portType,
      final String serviceName, final String portName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setResourcePolicyOverride", new Object[] { policyURI, propertyName, propertyValue, moduleType, moduleName, portType, serviceName, portName });
    List<String> messages = null;
    try {
      if (null == latestCriterion)
        throw new CommandLineException("WSM-15046", this);

      // The policy URI must be non-blank and all five path arguments present; this is checked
      // before the resource is staged.
      if ((null == policyURI) || (policyURI.trim().isEmpty()) || (!validateSubResourceInputs(moduleType, moduleName, portType, serviceName, portName))) {
        throw new CommandLineException("WSM-15064", this, propertyName, propertyValue, policyURI);
      }
      final Action action = prepareAction("resource", latestCriterion.getDocumentURI(), Operation.UPDATE);
      final Resource resource = (Resource) action.getModel();
      final ResourceModel model = retrieveModel(resource.getModel());
      final ResourceInstance instance = model.resourceInstance(resource);

      if (Kind.DEPLOYABLE != instance.getSupportedKind()) {
        throw new CommandLineException("WSM-15065", this, model.getName());
      }

      Map<String, String> subInstances = new HashMap<String, String>();
      if ((!populateSubInstanceMap(model, moduleType, moduleName, portType, serviceName, portName, subInstances)) || (subInstances.isEmpty())) {
        throw new CommandLineException("WSM-15054", this);
      }

      // Path entries left in the map, or no sub-instance, mean the path did not resolve.
      Instance subInstance = instance.getSubInstance(subInstances);
      if ((!subInstances.isEmpty()) || (null == subInstance)) {
        throw new CommandLineException("WSM-15054", this);
      }

      boolean isReferenceFound = false, isPropertyFound = false;

      Iterator<PolicyReference> iterator = subInstance.getPolicyReference().iterator();
      while (iterator.hasNext()) {
        final PolicyReference policyReference = iterator.next();
        if (policyURI.equals(policyReference.getURI())) {
          isReferenceFound = true;
          // The first override with this name is removed in both cases; a null value stops there,
          // while a non-null value appends the new property.
          Iterator<OverridePropertyType> propertyIterator = policyReference.getOverrideProperty().iterator();
          while (propertyIterator.hasNext()) {
            OverridePropertyType property = propertyIterator.next();
            if (property.getName().equals(propertyName)) {
              isPropertyFound = true;
              propertyIterator.remove();
              break;
            }
          }

          if (null == propertyValue)
          // Treat this as a delete of the override property.
          {
            writeMessage((isPropertyFound ? "CONFIG_OVERRIDE_REMOVED" : "CONFIG_OVERRIDE_NOT_FOUND"), propertyName, policyURI);
          } else {
            OverridePropertyType overrideProperty = new OverridePropertyType();
            overrideProperty.setName(propertyName);
            overrideProperty.setValue(propertyValue);
            policyReference.getOverrideProperty().add(overrideProperty);

            writeMessage((isPropertyFound ? "CONFIG_OVERRIDE_UPDATED" : "CONFIG_OVERRIDE_ADDED"), propertyName, propertyValue, policyURI);
          }
        }
      }

      // Only a message results when no reference matched; the model is still stored back.
      if (!isReferenceFound) {
        writeMessage("REFERENCE_NOT_EXIST_IN_RESOURCE", policyURI, latestCriterion.getDocumentURI());
      }

      action.setModel(instance.getMetadata());
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setResourcePolicyOverride", messages);
    }
    return messages;
  }

  public List<String> setResourceReference(final String policyURI, final String moduleType, final String moduleName, final String portType, final String serviceName, final String portName,
      final ReferenceStatus status) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setResourceReference", new Object[] { policyURI, moduleType, moduleName, portType, serviceName, portName, status });
    List<String> messages = null;
    try {
      if (null == latestCriterion)
        throw new CommandLineException("WSM-15046", this);

      if ((null == policyURI) || (policyURI.trim().isEmpty()) || (!validateSubResourceInputs(moduleType, moduleName, portType, serviceName, portName))) {
        throw new CommandLineException("WSM-15058", this, status.toString(), policyURI);
      }

      final Action action = prepareAction("resource", latestCriterion.getDocumentURI(), Operation.UPDATE);
      final Resource resource = (Resource) action.getModel();
      final ResourceModel model = retrieveModel(resource.getModel());
      final ResourceInstance instance = model.resourceInstance(resource);

      if (Kind.DEPLOYABLE != instance.getSupportedKind()) {
        throw new CommandLineException("WSM-15057", this, model.getName(), status.toString());
      }

      Map<String, String> subInstances = new HashMap<String, String>();
      if ((!populateSubInstanceMap(model, moduleType, moduleName, portType, serviceName, portName, subInstances)) || (subInstances.isEmpty())) {
        throw new CommandLineException("WSM-15054", this);
      }

      // Same resolution as in setResourcePolicyOverride: every path entry must be used up and a
      // sub-instance found.
      Instance subInstance = instance.getSubInstance(subInstances);
      if ((!subInstances.isEmpty()) || (null == subInstance)) {
        throw new CommandLineException("WSM-15054", this);
      }

      boolean isFound = false;

      Iterator<PolicyReference> iterator = subInstance.getPolicyReference().iterator();
      while (iterator.hasNext()) {
        final PolicyReference policyReference = iterator.next();
        if (policyURI.equals(policyReference.getURI())) {
          isFound = true;
          // Same status handling as for policy set references, applied to the sub-instance's
          // reference list.
          switch (status) {
          case ATTACH:
            writeMessage("REFERENCE_EXIST_IN_RESOURCE", policyURI, latestCriterion.getDocumentURI());
            break;
          case DETACH:
            iterator.remove();
            writeMessage("REFERENCE_REMOVED_FROM_RESOURCE", policyURI, latestCriterion.getDocumentURI());
            break;
          case ENABLE:
            policyReference.setStatus("enabled");
            writeMessage("REFERENCE_ENABLED_IN_RESOURCE", policyURI, latestCriterion.getDocumentURI());
            break;
          case DISABLE:
            policyReference.setStatus("disabled");
            writeMessage("REFERENCE_DISABLED_IN_RESOURCE", policyURI, latestCriterion.getDocumentURI());
          }
        }
      }

      if (!isFound) {
        if (ReferenceStatus.ATTACH.equals(status)) {
          final PolicyReference policyReference = new PolicyReference();
          policyReference.setURI(policyURI);
          policyReference.setStatus("enabled");

          // A policy that cannot be retrieved leaves the new reference without a category.
          try {
            IPolicy policy = retrievePolicy(policyURI);
            policyReference.setCategory(policy.getCategory());
          } catch (CommandLineException e) {
            // ignored
          }
          subInstance.getPolicyReference().add(policyReference);
          writeMessage("REFERENCE_ADDED_TO_RESOURCE", policyURI, latestCriterion.getDocumentURI());
        } else {
          writeMessage("REFERENCE_NOT_EXIST_IN_RESOURCE", policyURI, latestCriterion.getDocumentURI());
        }
      }
      action.setModel(instance.getMetadata());
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setResourceReference", messages);
    }
    return messages;
  }

  public List<String> unregisterResource(final String resourceName, String resourceType, final String platformType, final String domainName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "unregisterResource", new Object[] { resourceName, resourceType, platformType, domainName });
    List<String> messages = null;
    try {
      if (null == resourceType) {
        resourceType = DEFAULT_RESOURCE_TYPE;
        writeMessage("RESOURCE_TYPE_DEFAULT", resourceType);
      }
      if (!validateResourceInputs(resourceName, resourceType, platformType, domainName)) {
        throw new CommandLineException("WSM-15045", this);
      }
      ResourceModel model = retrieveModel(resourceType.toLowerCase());
      Map<String, String> fields = populateFields(model, retrievePlatform(platformType).getName(), domainName);
      fields.put("", resourceName);
      // The resource is loaded before the DELETE is staged, so an unknown resource fails here.
      SearchCriterion resourceCriterion = model.instances(fields, true);
      prepareAction("resource", resourceCriterion.getDocumentURI(), Operation.DELETE);
      latestCriterion = resourceCriterion;
      writeMessage("RESOURCE_UNREGISTERED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "unregisterResource", messages);
    }
    return messages;
  }

  public List<String> unregisterSubResource(final String moduleType, final String moduleName, final String portType, final String serviceName, final String portName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "unregisterSubResource", new Object[] { moduleType, moduleName, portType, serviceName, portName });
    List<String> messages = null;
    try {
      if (null == latestCriterion)
        throw new CommandLineException("WSM-15046", this);

      final Action action = prepareAction("resource", latestCriterion.getDocumentURI(), Operation.UPDATE);
      final Resource resource = (Resource) action.getModel();
      final ResourceModel model = retrieveModel(resource.getModel());
      final ResourceInstance instance = model.resourceInstance(resource);
      if (Kind.DEPLOYABLE != instance.getSupportedKind()) {
        throw new CommandLineException("WSM-15049", this);
      }

      if (!validateSubResourceInputs(moduleType, moduleName, portType, serviceName, portName))
        throw new CommandLineException("WSM-15050", this);

      Map<String, String> subInstances = new HashMap<String, String>();
      if (!populateSubInstanceMap(model, moduleType, moduleName, portType, serviceName, portName, subInstances) || subInstances.isEmpty()) {
        throw new CommandLineException("WSM-15050", this);
      }

      // deleteSubInstance has to use up every path entry; any entry left means the sub-resource
      // was not removed and the command throws.
      instance.deleteSubInstance(subInstances);
      if (!subInstances.isEmpty()) {
        throw new CommandLineException("WSM-15050", this);
      }
      action.setModel(instance.getMetadata());
      writeMessage("SUBRESOURCE_UNREGISTERED");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "unregisterSubResource", messages);
    }
    return messages;
  }

  /**
   * Runs the attachTo check for the set's appliesTo in a fresh validation context and writes each
   * error message; the result is true only with no errors.
   */
  private boolean validateAttachTo(final PolicySet policySet, final String attachTo) {
    Map<String, Object> contextConfig = new HashMap<String, Object>();
    contextConfig.put("level", "ORACLE_WSPOLICY_LEVEL");
    IValidationContext validationContext = new ValidationContext(contextConfig);
    validationContext.setProcessingContext("policySet");
    ResourcePattern.validateAttachTo(validationContext, attachTo, policySet.getAppliesTo());
    boolean isAttachToValid = true;
    List<IValidationError> validationErrors = validationContext.getValidationErrors();
    if (!validationErrors.isEmpty()) {
      isAttachToValid = false;
      for (final IValidationError error : validationErrors) {
        writeMessage(error.getErrorMessage());
      }
    }
    return isAttachToValid;
  }

  /**
   * Builds a validation context for the document type, gathers errors from the model, and in the
   * finally block writes each as a VALIDATION_ERROR message; the result is false when any error
   * was recorded. Types other than the four handled add no errors and count as valid.
   */
  private boolean validateDocument(final SearchCriterion documentCriterion, final Object model) {
    boolean isValid = true;
    String documentType = documentCriterion.getDocumentType();
    Map<String, Object> contextConfig = new HashMap<String, Object>();
    contextConfig.put("level", "ORACLE_WSPOLICY_LEVEL");

    IValidationContext validationContext = new ValidationContext(contextConfig);
    try {// Validate policyset
      if ("policysets".equals(documentType)) {
        validationContext.setProcessingContext("policySet");
        PolicySet policySet = (PolicySet) model;
        // knownIntents stays empty; only the referenced policies are supplied to the validator.
        List<Intent> knownIntents = new ArrayList<Intent>();
        List<IPolicy> knownPolicy = new ArrayList<IPolicy>();

        final List<Object> policySetReferenceOrIntentMapOrPolicyReferenceList = policySet.getPolicySetReferenceOrIntentMapOrPolicyReference();
        if (!policySetReferenceOrIntentMapOrPolicyReferenceList.isEmpty()) {
          IDocumentManager manager = getManager();
          // search documents from document manager.
          SearchExpression expression = new SearchExpression(SearchExpression.Operator.OR);
          for (final Object obj : policySetReferenceOrIntentMapOrPolicyReferenceList) {
            if ((obj instanceof PolicyReference)) {
              expression.add(SearchFactory.getPolicy((PolicyReference) obj));
            }
          }

          try {
            Map<String, String> documentMap = manager.retrieveDocuments(expression.getString(), null);

            for (final Map.Entry<String, String> entry : documentMap.entrySet()) {
              try {
                // A name whose document text is null is skipped.
                if (null != entry.getValue()) {
                  IPolicy policy = unmarshallPolicy(entry.getValue());
                  knownPolicy.add(policy);
                }
              } catch (CommandLineException e) {
                writeMessage(e);
              }
            }
          } catch (IOException e) {
            writeMessage(e);
          } catch (NumberFormatException e) {
            writeMessage(e);
          } catch (ParseException e) {
            writeMessage(e);
          } catch (URISyntaxException e) {
            writeMessage(e);
          }
        }
        for (final IValidationError error : ObjectValidator.validate(policySet, knownIntents, knownPolicy)) {
          validationContext.addError(error);
        }

        // Validate policy
      } else if ("policies".equals(documentType)) {
        validationContext.setProcessingContext("Policy");
        IPolicy policy = (IPolicy) model;
        policy.validate(validationContext);

        // Validate intent
      } else if ("intents".equals(documentType)) {
        validationContext.setProcessingContext("intent");
        Intent intent = (Intent) model;

        for (final IValidationError error : ObjectValidator.validate(intent)) {
          validationContext.addError(error);
        }
        // Validate assertiontemplate
      } else if ("assertiontemplates".equals(documentType)) {
        validationContext.setProcessingContext("AssertionTemplate");
        IAssertionTemplate assertionTemplate = (IAssertionTemplate) model;
        assertionTemplate.validate(validationContext);
      } else if ("custom".equals(documentType)) {
      }

    } finally {
      // Runs even when validation throws, so errors collected so far are still reported before the
      // exception propagates.
      List<IValidationError> validationErrorList = validationContext.getValidationErrors();
      if (!validationErrorList.isEmpty()) {
        isValid = false;
        for (final IValidationError error : validationErrorList) {
          writeMessage("VALIDATION_ERROR", error.getErrorMessage());
        }
      }
    }
    return isValid;
  }

  private boolean validateDocumentName(final String name) {
    // Names must be XML NCNames: no colon or whitespace and no leading digit, so a name like 1set
    // is rejected.
    return XMLUtils.isValidNCName(name);
  }

  private void validateField(final ResourceModel model, final FieldDefinition field, final String[] fieldValue) throws CommandLineException {
    // A null model skips the identity check, as setResourceField does for port fields; a
    // single-valued field accepts at most one value, so two values fail.
    if ((null != model) && (model.getIdentityFields().contains(field.getName())))
      throw new CommandLineException("WSM-15053", this, field.getName());
    if ((!field.isMultiple()) && (null != fieldValue) && (1 < fieldValue.length))
      throw new CommandLineException("WSM-15052", this, field.getName());
  }

  private boolean validatePlatformType(final String platformType) throws CommandLineException {
    boolean isValid = false;
    // retrievePlatform may throw, and a null result means the platform is unknown.
    if ((null != platformType) && (null != retrievePlatform(platformType))) {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Reports every problem as a message and returns false if any was found. The model's required
   * fields are checked only once the type is valid: a PLATFORM field needs a known platform type
   * and a DOMAIN field a non-blank domain.
   */
  private boolean validateResourceInputs(final String resourceName, final String resourceType, final String platformType, final String domainName) throws CommandLineException {
    boolean isValid = true;
    ResourceModel model = null;
    if (null == resourceType) {
      writeMessage("RESOURCE_TYPE_REQUIRED");
      isValid = false;
    } else if (!validateResourceType(resourceType)) {
      writeMessage("RESOURCE_TYPE_INVALID", resourceType);
      isValid = false;
    } else {
      model = retrieveModel(resourceType);
    }

    if (null == resourceName) {
      writeMessage("RESOURCE_NAME_REQUIRED");
      isValid = false;
    } else if (!validateDocumentName(resourceName)) {
      writeMessage("RESOURCE_NAME_INVALID", resourceName);
      isValid = false;
    }

    if (null != model) {
      for (final FieldDefinition field : model.getField()) {
        if (field.isRequired()) {
          switch (field.getTerm()) {
          case PLATFORM:
            if (null == platformType) {
              writeMessage("PLATFORM_TYPE_REQUIRED");
              isValid = false;
            } else if (!validatePlatformType(platformType)) {
              writeMessage("PLATFORM_TYPE_INVALID", platformType);
              isValid = false;
            }
            break;
          case DOMAIN:
            if (null == domainName || domainName.trim().isEmpty()) {
              writeMessage("DOMAIN_NAME_REQUIRED");
              isValid = false;
            }
            break;

          }
        }
      }
    }
    return isValid;
  }

  private boolean validateResourceType(final String resourceType) throws CommandLineException {
    boolean isValid = false;
    ResourceModel model = retrieveModel(resourceType.toLowerCase());
    // The model must exist and have no restriction.
    if ((null != model) && (model.getRestriction() == Restriction.NONE)) {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Checks all five arguments without stopping, so each missing or blank one gets its own message.
   */
  private boolean validateSubResourceInputs(final String moduleType, final String moduleName, final String portType, final String serviceName, final String portName) {
    boolean isValid = true;
    if ((null == moduleType) || (moduleType.trim().isEmpty())) {
      writeMessage("MODULE_TYPE_REQUIRED");
      isValid = false;
    }
    if ((null == moduleName) || (moduleName.trim().isEmpty())) {
      writeMessage("MODULE_NAME_REQUIRED");
      isValid = false;
    }
    if ((null == portType) || (portType.trim().isEmpty())) {
      writeMessage("PORT_TYPE_REQUIRED");
      isValid = false;
    }
    if ((null == serviceName) || (serviceName.trim().isEmpty())) {
      writeMessage("SERVICE_NAME_REQUIRED");
      isValid = false;
    }
    if ((null == portName) || (portName.trim().isEmpty())) {
      writeMessage("PORT_NAME_REQUIRED");
      isValid = false;
    }
    return isValid;
  }

  /**
   * Token Issuer Trust related operations.
   *
   */

  public List<String> createTokenIssuerTrustDocument(final String name, final String displayName) throws CommandLineException {
    // With no document chosen, the name must be absent from the repository before a new document
    // is staged as CREATE and kept in latestCriterion, which is assigned before the existence
    // check and keeps that value if the check throws. With a criterion already chosen, it must be
    // a token issuer trust one, a matching name throws, and a different name stages nothing.
    LOGGER.entering(CLASSNAME, "createWSMTokenIssuerTrustDocument", name);
    List<String> messages = null;
    try {
      if (null == name) {
        throw new CommandLineException("WSM-15088", this);
      }
      if (null == latestCriterion) {
        latestCriterion = new SearchCriterion("tokenissuertrust", name);
        // Membership is tested with the criterion's string form.
        Set<String> existingTrustDocs = retrieveDocumentNames(new SearchExpression().add(latestCriterion));
        if (existingTrustDocs.contains(latestCriterion.getString())) {
          throw new CommandLineException("WSM-15086", this, name);
        }
        Action action = prepareAction("tokenissuertrust", name, Operation.CREATE);
        latestCriterion = action.getCriterion();
        // The new document starts with only a name and the optional display name; issuers and
        // rules come from later commands.
        TokenIssuerTrust trust = new TokenIssuerTrust();
        trust.setName(name);
        if (null != displayName) {
          trust.setDisplayName(displayName);
        }
        action.setModel(trust);
        writeMessage("TOKENISSUERTRUST_DOCUMENT_CREATED", name);
        writeMessage("SET_TOKENISSUERTRUST_DOMAIN_CONFIGURATION", name);
      } else {
        // A resource criterion left in latestCriterion makes this throw.
        if (!("tokenissuertrust".equals(latestCriterion.getDocumentType()))) {
          throw new CommandLineException("WSM-15087", this);
        } else {
          if (null != name) {
            String existingDocumentName = getTokenIssuerTrustDocumentNameFromCriterion(latestCriterion);
            if (existingDocumentName.equalsIgnoreCase(name)) {
              throw new CommandLineException("WSM-15086", this, name);
            }
          }
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "createWSMTokenIssuerTrustDocument", messages);
    }
    return messages;
  }

  public List<String> selectTokenIssuerTrustDocument(final String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "selectWSMTokenIssuerTrustDocument", name);
    List<String> messages = null;
    try {
      if (null == name) {
        throw new CommandLineException("WSM-15088", this);
      }
      // With nothing chosen, the name must exist in the repository and is staged as UPDATE. With a
      // token issuer trust criterion chosen but no pending action for it, the given name is
      // staged; the selection must then match the given name ignoring case.
      if (null == latestCriterion) {
        latestCriterion = new SearchCriterion("tokenissuertrust", name);
        Set<String> existingTrustDocs = retrieveDocumentNames(new SearchExpression().add(latestCriterion));
        if (!existingTrustDocs.contains(latestCriterion.getString())) {
          throw new CommandLineException("WSM-15090", this, name);
        }
        Action action = prepareAction("tokenissuertrust", name, Operation.UPDATE);
        latestCriterion = action.getCriterion();
        writeMessage("TOKENISSUERTRUST_DOCUMENT_SELECTED", name);
      } else {
        if (!("tokenissuertrust".equals(latestCriterion.getDocumentType()))) {
          throw new CommandLineException("WSM-15087");
        } else {
          if (actions.get(latestCriterion) == null) {
            final Action action = prepareAction("tokenissuertrust", name, Operation.UPDATE);
            latestCriterion = action.getCriterion();
          }
          if (null != name) {
            String existingDocumentName = getTokenIssuerTrustDocumentNameFromCriterion(latestCriterion);
            if (!existingDocumentName.equalsIgnoreCase(name)) {
              throw new CommandLineException("WSM-15091", existingDocumentName, this);
            } else {
              writeMessage("TOKENISSUERTRUST_DOCUMENT_SELECTED", name);
            }
          }
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "selectWSMTokenIssuerTrustDocument", messages);
    }
    return messages;
  }

  public List<String> deleteTokenIssuerTrustDocument(final String name) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "deleteWSMTokenIssuerTrustDocument", new Object[] { name });
    List<String> messages = null;
    try {
      if (null == name) {
        throw new CommandLineException("WSM-15088", this);
      }
      // The document with the fixed name compared here can never be deleted; the check ignores
      // case.
      if (name.equalsIgnoreCase("oracle-default")) {
        throw new CommandLineException("WSM-15092", this);
      }
      Action action = prepareAction("tokenissuertrust", name, Operation.DELETE);
      latestCriterion = action.getCriterion();
      writeMessage("TOKENISSUERTRUST_DOCUMENT_DELETED", name);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "deleteWSMTokenIssuerTrustDocument", messages);
    }
    return messages;
  }

  public List<String> listTokenIssuerTrustDocuments(String name, final boolean detail) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "listWSMTokenIssuerTrustDocuments", new Object[] { name, detail });
    List<String> messages = null;
    try {
      // Committed names come from TokenIssuerTrustCommandClient for the given name or pattern.
      TokenIssuerTrustCommandClient trustClient = new TokenIssuerTrustCommandClient(getManager());
      Set<String> documents = trustClient.getTokenIssuerTrustDocuments(name);
      // Having selected every document, a null name is listed as "*".
      if (null == name)
        name = "*";

      // Get Commit Documents
      Map<String, String> statusMap = new HashMap<String, String>();
      if (null != documents) {
        for (final String document : documents) {
          statusMap.put(document, "DOCUMENT_STATUS_COMMITED");
        }
      }
      Map<String, String> sessionInfo = new HashMap<String, String>();
      // Get Session Status
      for (final Map.Entry<SearchCriterion, Action> entry : actions.entrySet()) {
        final Action action = entry.getValue();
        String docName = getTokenIssuerTrustDocumentNameFromCriterion(entry.getKey());
        // A star in the name becomes .* so it can be used with String.matches, so ab* becomes
        // ab.*; other characters keep their regular expression meaning, so a dot matches any
        // character.
        name = name.contains("*") ? name.replaceAll("[*]", ".*") : name;
        if (("tokenissuertrust".equalsIgnoreCase(action.getType())) && (docName.matches(name))) {
          // sessionInfo keeps the pending document text, which only the detailed listing uses.
          sessionInfo.put(entry.getKey().getString(), entry.getValue().getString());
          switch (action.getOperation()) {
          case CREATE:
            statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_CREATED");
            break;
          case DELETE:
            statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_DELETED");
            break;
          case UPDATE:
            statusMap.put(entry.getKey().getString(), "DOCUMENT_STATUS_UPDATED");
            break;
          }
        }
      }

      if (statusMap.isEmpty()) {
        writeMessage("ZERO_TOKENISSUERTRUST_DOCUMENTS");
      } else {
        writeMessage("LIST_TOKENISSUERTRUST_DOCS");
        writeMessage("BLANK_LINE");
        // The detailed listing gets the pattern, status map and pending text; the plain listing
        // prints names grouped by status in a fixed order.
        if (detail) {
          listTokenIssuerTrustDocumentsInDetail(name, statusMap, sessionInfo);
        } else {
          listTokenIssuerTrustDocWithStatus(statusMap, "DOCUMENT_STATUS_COMMITED");
          listTokenIssuerTrustDocWithStatus(statusMap, "DOCUMENT_STATUS_UPDATED");
          listTokenIssuerTrustDocWithStatus(statusMap, "DOCUMENT_STATUS_CREATED");
          listTokenIssuerTrustDocWithStatus(statusMap, "DOCUMENT_STATUS_DELETED");
        }
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "listWSMTokenIssuerTrustDocuments", messages);
    }
    return messages;

  }

  public List<String> setTokenIssuerTrustDisplayName(final String displayName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setWSMTokenIssuerTrustDisplayName", new Object[] { displayName });
    List<String> messages = null;
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      // Changes need a token issuer trust document selected with a pending action, and refuse the
      // document with the fixed name checked in validateExistingSessionForTokenIssuerDocument.
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      String oldDisplayName = tokenIssuerTrust.getDisplayName();
      tokenIssuerTrust.setDisplayName(displayName);
      action.setModel(tokenIssuerTrust);
      writeMessage("TOKENISSUERTRUST_DISPLAYNAME_SET", oldDisplayName, tokenIssuerTrust.getDisplayName());
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setWSMTokenIssuerTrustDisplayName", messages);
    }
    return messages;
  }

  /**
   * Throws unless latestCriterion names a token issuer trust document whose action is pending with
   * a model; getModel parses the text here if needed. With modification true, the document with
   * the fixed name compared below is refused too, while read-only callers pass false.
   */
  private void validateExistingSessionForTokenIssuerDocument(boolean modification) throws CommandLineException {
    if ((null == latestCriterion) || !("tokenissuertrust".equals(latestCriterion.getDocumentType()))) {
      throw new CommandLineException("WSM-15093", this);
    } else {
      final Action action = actions.get(latestCriterion);
      if ((null != action) && (null != action.getModel())) {
        if (!modification) {
          return;
        } else {
          if (((TokenIssuerTrust) action.getModel()).getName().equalsIgnoreCase("oracle-default")) {
            throw new CommandLineException("WSM-15092", this);
          }
        }
      } else {
        throw new CommandLineException("WSM-15093", this);
      }
    }
  }

  /**
   * Counterpart used by commit: other document types and a missing action pass silently, and only
   * an update of the document with the fixed name is refused.
   */
  private void validateUpdateForTokenIssuerDocument() throws CommandLineException {
    if ((null == latestCriterion) || !("tokenissuertrust".equals(latestCriterion.getDocumentType()))) {
      // Dont validate for other Documents
      return;
    } else {
      final Action action = actions.get(latestCriterion);
      if ((null != action) && (null != action.getModel())) {
        if (((TokenIssuerTrust) action.getModel()).getName().equalsIgnoreCase("oracle-default")) {
          throw new CommandLineException("WSM-15092", this);
        }
      } else {
        // Nothing to validate
        return;
      }
    }
  }

  /**
   * Keeps only the issuers named in excludeIssuers, matched exactly, and the attribute rules whose
   * identifier equals a key value of a kept issuer. With excludeIssuers A, issuers A with key k1
   * and B with key k2, and rules k1 and k2, issuer A and rule k1 remain. A null or empty list
   * revokes every issuer and drops every rule.
   */
  public List<String> revokeTokenIssuerTrust(List<String> excludeIssuers) throws CommandLineException {
    if (null == excludeIssuers)
      excludeIssuers = new ArrayList<String>();
    LOGGER.entering(CLASSNAME, "revokeTokenIssuerTrust", new Object[] { excludeIssuers.toString() });
    List<String> messages = new ArrayList<String>();
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();

      // Update Issuers
      Issuers issuers = tokenIssuerTrust.getIssuers();
      List<Issuer> retainIssuers = new ArrayList<Issuer>();
      List<Issuer> revokeIssuers = new ArrayList<Issuer>();
      List<String> retainIdentifiers = new ArrayList<String>();
      if (null != issuers) {
        for (final Issuer issuer : issuers.getIssuer()) {
          if (excludeIssuers.contains(issuer.getName())) {
            retainIssuers.add(issuer);
            TrustedKeysType keys = issuer.getTrustedKeys();
            if (null != keys) {
              for (final KeyIdentifierType identifier : keys.getKeyIdentifier()) {
                if (null != identifier.getValue()) {
                  retainIdentifiers.add(identifier.getValue());
                }
              }
            }
          } else {
            // These are the issuers to be revoked
            revokeIssuers.add(issuer);
          }
        }
        // retainAll removes the revoked issuers from the live list held by the document.
        issuers.getIssuer().retainAll(retainIssuers);
      }

      // When there is nothing to revoke, the informational message is returned in place of the
      // success message, but attribute rules are still filtered and the document is still marked
      // changed.
      if (revokeIssuers.size() == 0) {
        writeMessage("REVOKE_ISSUERS_TRUST_NO_ISSUER_FOUND");
      }

      // Update TokenAttributeRules
      TokenAttributeRules attributeRules = tokenIssuerTrust.getTokenAttributeRules();
      List<TokenAttributeRule> retainAttributeRules = new ArrayList<TokenAttributeRule>();
      if (null != attributeRules) {
        for (final TokenAttributeRule attributeRule : attributeRules.getTokenAttributeRule()) {
          // Rules are kept by exact identifier match against the collected key values.
          if (retainIdentifiers.contains(attributeRule.getIdentifier())) {
            retainAttributeRules.add(attributeRule);
          }
        }
        attributeRules.getTokenAttributeRule().retainAll(retainAttributeRules);
      }
      action.setModel(tokenIssuerTrust);
      if (revokeIssuers.size() != 0)
        writeMessage("REVOKE_ISSUER_TRUST_SUCCESS");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "revokeTokenIssuerTrust", messages);
    }
    return messages;

  }

  /**
   * Reads a configuration from the file and merges it into the pending document in place; the
   * session must allow modification.
   */
  public List<String> importTokenIssuerTrustConfigurations(String trustFileLoc) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "exportTokenIssuerTrustConfigurations", new Object[] { trustFileLoc });
    List<String> messages = new ArrayList<String>();
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      TokenIssuerTrustCommandClient client = new TokenIssuerTrustCommandClient(getManager());
      TokenIssuerTrust importConfigurations = client.readTokenIssuerConfigurationsFromFile(trustFileLoc);
      mergeTokenIssuerConfigurations(tokenIssuerTrust, importConfigurations);
      action.setModel(tokenIssuerTrust);
      writeMessage("IMPORT_ISSUER_TRUST_SUCCESS");
      messages = flushMessages();

    } finally {
      LOGGER.exiting(CLASSNAME, "exportTokenIssuerTrustConfigurations", messages);
    }
    return messages;
  }

  private void mergeTokenIssuerConfigurations(TokenIssuerTrust tokenIssuerTrust, final TokenIssuerTrust importConfigurations) {
    // Merge Issuers
    Issuers issuers = importConfigurations.getIssuers();
    // With no existing issuers the imported element is taken whole, possibly null. Otherwise each
    // imported issuer matching an existing one has its keys merged, and the rest are appended.
    if ((null == tokenIssuerTrust.getIssuers()) || (tokenIssuerTrust.getIssuers().getIssuer().isEmpty())) {
      // No Existing Issuer found
      tokenIssuerTrust.setIssuers(importConfigurations.getIssuers());
    } else {
      // Existing Issuer found
      if (null != issuers) {
        List<Issuer> existingIssuers = tokenIssuerTrust.getIssuers().getIssuer();
        boolean merged;
        for (final Issuer issuer : issuers.getIssuer()) {
          merged = false;
          for (final Issuer existingIssuer : existingIssuers) {
            // Name and token type must both match exactly, so the same name with another token
            // type is appended as a separate issuer.
            if (existingIssuer.getName().equals(issuer.getName()) && existingIssuer.getTokentype().equals(issuer.getTokentype())) {
              merged = true;
              existingIssuer.setTrustedKeys(mergeTrustedKeys(existingIssuer.getTrustedKeys(), issuer.getTrustedKeys()));
              break;
            }
          }
          if (!merged) {
            existingIssuers.add(issuer);
          }
        }
      }
    }

    // Merge Token Attribute Rules
    if ((null == tokenIssuerTrust.getTokenAttributeRules()) || (tokenIssuerTrust.getTokenAttributeRules().getTokenAttributeRule().isEmpty())) {
      // No Existing TokenAttributeRule found
      tokenIssuerTrust.setTokenAttributeRules(importConfigurations.getTokenAttributeRules());
    } else {
      // Existing TokenAttributeRule found
      if (null != importConfigurations.getTokenAttributeRules()) {
        // Rules match by exact identifier; a match merges its NameId through mergeAttributeType
        // and its attributes through mergeAttributesType, while an unmatched imported rule is
        // appended.
        boolean merged;
        for (final TokenAttributeRule attributeRule : importConfigurations.getTokenAttributeRules().getTokenAttributeRule()) {
          merged = false;
          List<TokenAttributeRule> existingRules = tokenIssuerTrust.getTokenAttributeRules().getTokenAttributeRule();
          for (final TokenAttributeRule existingRule : existingRules) {
            if (existingRule.getIdentifier().equals(attributeRule.getIdentifier())) {
              merged = true;
              existingRule.setNameId(mergeAttributeType(existingRule.getNameId(), attributeRule.getNameId()));
              existingRule.setAttributes(mergeAttributesType(existingRule.getAttributes(), attributeRule.getAttributes()));
              break;
            }
          }
          if (!merged) {
            existingRules.add(attributeRule);
          }
        }
      }
    }
  }

  /**
   * An empty or missing target takes the source object; otherwise source keys not already
   * contained, by equals, are appended to the target list.
   */
  private TrustedKeysType mergeTrustedKeys(TrustedKeysType targetTrustedKeys, TrustedKeysType sourceTrustedKeys) {
    if ((null == targetTrustedKeys) || (targetTrustedKeys.getKeyIdentifier().isEmpty())) {
      return sourceTrustedKeys;
    } else {
      if (null != sourceTrustedKeys) {
        List<KeyIdentifierType> existingKeys = targetTrustedKeys.getKeyIdentifier();
        for (final KeyIdentifierType key : sourceTrustedKeys.getKeyIdentifier()) {
          if (!existingKeys.contains(key))
            existingKeys.add(key);
        }
      }
      return targetTrustedKeys;
    }
  }

  /**
   * Attributes match by exact name. Matched attributes take the filter that mergeAttributeType
   * returns, and keep their mapping.
   */
  private AttributesType mergeAttributesType(AttributesType targetAttributes, AttributesType sourceAttributes) {
    // An empty or missing target takes the source attributes whole; unmatched source attributes
    // are appended to the target.
    if ((null == targetAttributes) || (targetAttributes.getAttribute().isEmpty())) {
      return sourceAttributes;
    } else {
      if (null != sourceAttributes) {
        List<AttributeType> existingAttributes = targetAttributes.getAttribute();
        boolean merged;
        for (final AttributeType attribute : sourceAttributes.getAttribute()) {
          merged = false;
          for (final AttributeType existingAttribute : existingAttributes) {
            if (existingAttribute.getName().equals(attribute.getName())) {
              merged = true;
              existingAttribute.setFilter(mergeAttributeType(existingAttribute, attribute).getFilter());
              break;
            }
          }
          if (!merged) {
            existingAttributes.add(attribute);
          }
        }
      }
      return targetAttributes;
    }
  }

  /**
   * A target without filter values is replaced by a non-null source. Otherwise source values missing from
   * the target filter are appended, and the target's mapping is kept.
   */
  private AttributeType mergeAttributeType(final AttributeType targetAttribute, final AttributeType sourceAttribute) {
    // Example: target filter a, b and source filter b, c give a, b, c in the target. A null source
    // returns the target unchanged, and a null target returns the source.
    if ((null == targetAttribute) || ((null != sourceAttribute) && ((null == targetAttribute.getFilter()) || (targetAttribute.getFilter().getValue().isEmpty())))) {
      return sourceAttribute;
    } else {
      if ((null != sourceAttribute) && (null != sourceAttribute.getFilter())) {
        List<String> existingValues = targetAttribute.getFilter().getValue();
        for (final String value : sourceAttribute.getFilter().getValue()) {
          if (!existingValues.contains(value)) {
            existingValues.add(value);
          }
        }
      }
      return targetAttribute;
    }
  }

  public List<String> exportTokenIssuerTrustConfigurations(String trustFileLoc, List<String> excludeIssuers) throws CommandLineException {
    if (null == excludeIssuers)
      excludeIssuers = new ArrayList<String>();
    LOGGER.entering(CLASSNAME, "exportTokenIssuerTrustConfigurations", new Object[] { excludeIssuers.toString() });
    List<String> messages = new ArrayList<String>();
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      // Reading only, so the document with the fixed name may still be exported.
      validateExistingSessionForTokenIssuerDocument(false);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();

      // The export is a new document carrying the name, the display name, every issuer not
      // excluded and the rules whose identifier matches a key value of an included issuer. The
      // issuer and rule objects are shared with the session model rather than copied.
      TokenIssuerTrust exportConfigurations = new TokenIssuerTrust();
      exportConfigurations.setDisplayName(tokenIssuerTrust.getDisplayName());
      exportConfigurations.setName(tokenIssuerTrust.getName());

      // Get updated Issuers
      Issuers issuers = new Issuers();
      List<String> includeIdentifiers = new ArrayList<String>();
      if (null != tokenIssuerTrust.getIssuers()) {
        for (final Issuer issuer : tokenIssuerTrust.getIssuers().getIssuer()) {
          if (!excludeIssuers.contains(issuer.getName())) {
            issuers.getIssuer().add(issuer);
            // Collect all the identifiers derived from key identifiers
            TrustedKeysType keys = issuer.getTrustedKeys();
            if (null != keys) {
              for (final KeyIdentifierType identifier : keys.getKeyIdentifier()) {
                if (null != identifier.getValue()) {
                  includeIdentifiers.add(identifier.getValue());
                }
              }
            }
          }
        }
      }
      exportConfigurations.setIssuers(issuers);

      // Update TokenAttributeRules
      TokenAttributeRules attributeRules = new TokenAttributeRules();
      if (null != tokenIssuerTrust.getTokenAttributeRules()) {
        for (final TokenAttributeRule attributeRule : tokenIssuerTrust.getTokenAttributeRules().getTokenAttributeRule()) {
          if (includeIdentifiers.contains(attributeRule.getIdentifier())) {
            attributeRules.getTokenAttributeRule().add(attributeRule);
          }
        }
      }
      exportConfigurations.setTokenAttributeRules(attributeRules);

      TokenIssuerTrustCommandClient client = new TokenIssuerTrustCommandClient(getManager());
      client.writeTrustConfigurationsToFile(trustFileLoc, exportConfigurations);
      writeMessage("EXPORT_ISSUER_TRUST_SUCCESS");
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "exportTokenIssuerTrustConfigurations", messages);
    }
    return messages;
  }

  public List<String> displayTokenIssuerTrust(String type, String issuerName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "displayWSMTokenIssuerTrust", new Object[] { type, issuerName });
    List<String> messages = null;
    boolean found = false;
    TokenIssuerTrust tokenIssuerTrust = null;
    List<Issuer> listOfIssuers = null;
    try {
      // Issuers are matched to the type through tokenTypeMap and their keys through keyTypeMap and
      // keyValueTypeMap. An unknown type maps to null, which equalsIgnoreCase never matches, so it
      // ends in the not-found message.
      validateExistingSessionForTokenIssuerDocument(false);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      Issuers issuers = tokenIssuerTrust.getIssuers();
      if (null != issuers) {
        listOfIssuers = issuers.getIssuer();
      } else {
        listOfIssuers = new ArrayList<Issuer>();
      }
      if (listOfIssuers.isEmpty()) {
        writeMessage("ZERO_TOKENISSUERTRUST_ISSUERS");
      } else {
        if (null != issuerName) {
          // Find the issuer and display its trusted keys
          for (final Issuer issuer : listOfIssuers) {
            // The first issuer with this name, ignoring case, and the type's token type is shown;
            // dns.sv and dn.alias.sv find the same issuer, and the key filter then shows only the
            // keys of the requested kind.
            if ((issuer.getName().equalsIgnoreCase(issuerName)) && (issuer.getTokentype().equalsIgnoreCase(tokenTypeMap.get(type)))) {
              TrustedKeysType trustedKeys = issuer.getTrustedKeys();
              if (null != trustedKeys) {
                List<KeyIdentifierType> keyIdentifiers = trustedKeys.getKeyIdentifier();
                writeMessage("LIST_TRUSTED_KEYS");
                writeMessage("BLANK_LINE");
                for (final KeyIdentifierType keyId : keyIdentifiers) {
                  // Keys are filtered by both key type and value type, so a DN key stays hidden
                  // when an alias type is asked for.
                  if ((keyTypeMap.get(type).equals(keyId.getKeytype())) && (keyValueTypeMap.get(type).equals(keyId.getValuetype()))) {
                    writeMessage("KEY_ID", keyId.getValue());
                    writeMessage("KEY_TYPE", keyId.getKeytype());
                    writeMessage("VALUE_TYPE", keyId.getValuetype());
                    writeMessage("BLANK_LINE");
                  }
                }
              } else {
                writeMessage("ZERO_TOKENISSUERTRUST_TRUSTED_KEYS");
              }
              found = true;
              break;
            }
          }
        } else {
          // List all the issuers
          writeMessage("LIST_TRUSTED_ISSUERS");
          writeMessage("BLANK_LINE");
          for (final Issuer issuer : listOfIssuers) {
            // Every issuer of the type's token type is printed by name, with its keys of the
            // requested kind.
            if (issuer.getTokentype().equalsIgnoreCase(tokenTypeMap.get(type))) {
              found = true;
              writeMessage(issuer.getName());
              TrustedKeysType trustedKeys = issuer.getTrustedKeys();
              if (null != trustedKeys) {
                List<KeyIdentifierType> keyIdentifiers = trustedKeys.getKeyIdentifier();
                writeMessage("LIST_TRUSTED_KEYS");
                writeMessage("BLANK_LINE");
                for (final KeyIdentifierType keyId : keyIdentifiers) {
                  if ((keyTypeMap.get(type).equals(keyId.getKeytype())) && (keyValueTypeMap.get(type).equals(keyId.getValuetype()))) {
                    writeMessage("KEY_ID", keyId.getValue());
                    writeMessage("KEY_TYPE", keyId.getKeytype());
                    writeMessage("VALUE_TYPE", keyId.getValuetype());
                    writeMessage("BLANK_LINE");
                  }
                }
              }
            }
          }
        }
        if (!found)
          writeMessage("TOKENISSUERTRUST_ISSUER_NOT_FOUND");
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "displayWSMTokenIssuerTrust", messages);
    }
    return messages;
  }

  public List<String> setTokenIssuerTrust(String type, String issuerName, List<String> trustedKeyIds) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setWSMTokenIssuerTrust", new Object[] { type, issuerName, trustedKeyIds });
    List<String> messages = null;
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      // Replaces the keys of the requested kind on the issuer with this name and token type, or
      // adds the issuer. A found issuer has its keys of this kind removed, is taken out of the
      // list and appended again at the end with the new keys, while keys of other kinds stay. With
      // no trusted keys and no key ids nothing changes.
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      Issuers issuers = null;
      Issuer issuerToBeUpdated = null;
      TrustedKeysType trustedKeys = null;
      boolean issuerModified = true;

      if (null != tokenIssuerTrust.getIssuers()) {
        issuers = tokenIssuerTrust.getIssuers();
        // Find the issuer and update it
        for (final Issuer issuer : issuers.getIssuer()) {
          if ((issuer.getName().equalsIgnoreCase(issuerName)) && (issuer.getTokentype().equalsIgnoreCase(tokenTypeMap.get(type)))) {
            issuerToBeUpdated = issuer;
            trustedKeys = issuerToBeUpdated.getTrustedKeys();

            // Passing no key ids to an issuer that has keys still removes its keys of this kind.
            if (trustedKeys == null && trustedKeyIds == null)
            // No Trusted keys specified for the corresponding token type
            {
              issuerModified = false;
              writeMessage("TOKENISSUERTRUST_ISSUER_EXISTS", issuerName);
              break;
            } else {
              if (trustedKeys != null) {
                List<KeyIdentifierType> keyIds = trustedKeys.getKeyIdentifier();
                List<KeyIdentifierType> removeKeyIds = new ArrayList<KeyIdentifierType>();
                for (final KeyIdentifierType keyId : keyIds) {
                  if ((keyTypeMap.get(type).equals(keyId.getKeytype())) && (keyValueTypeMap.get(type).equals(keyId.getValuetype()))) {
                    removeKeyIds.add(keyId);
                  }
                }
                keyIds.removeAll(removeKeyIds);
              }
              // Removing from the list being looped over works only because the loop breaks right
              // after.
              issuers.getIssuer().remove(issuer);
              writeMessage("TOKENISSUERTRUST_ISSUER_FOUND", issuerName);
              writeMessage("TOKENISSUERTRUST_TRUSTEDKEYS_DELETED");
              break;
            }
          }
        }
        if (null == issuerToBeUpdated) {
          // Issuer not found create a new one
          issuerToBeUpdated = new Issuer();
          issuerToBeUpdated.setName(issuerName);
          issuerToBeUpdated.setTokentype(tokenTypeMap.get(type));
          writeMessage("TOKENISSUERTRUST_ISSUER_ADDED", issuerName);
        }
      } else {
        // With no issuers element a new one is created and set on the document at the end.
        issuers = new Issuers();
        issuerToBeUpdated = new Issuer();
        issuerToBeUpdated.setName(issuerName);
        issuerToBeUpdated.setTokentype(tokenTypeMap.get(type));
        writeMessage("TOKENISSUERTRUST_ISSUER_ADDED", issuerName);
      }

      if (trustedKeyIds != null) {
        if (trustedKeys == null) {
          trustedKeys = new TrustedKeysType();
        }
        for (final String keyIdValue : trustedKeyIds) {
          KeyIdentifierType keyIdType = new KeyIdentifierType();
          keyIdType.setValue(keyIdValue);
          // For an unknown type the key identifier gets only its value, with no key type or value
          // type.
          if (tokenTypeMap.containsKey(type)) {
            keyIdType.setValuetype(keyValueTypeMap.get(type));
            keyIdType.setKeytype(keyTypeMap.get(type));
          }
          trustedKeys.getKeyIdentifier().add(keyIdType);
          // Setting the keys inside the loop repeats the same assignment; it also attaches a new
          // keys element to a found issuer that had none.
          issuerToBeUpdated.setTrustedKeys(trustedKeys);
          writeMessage("TOKENISSUERTRUST_TRUSTEDKEYS_SET");
        }
      }
      // The issuer always goes to the end of the list, whether it is new or was removed above.
      if (issuerModified) {
        issuers.getIssuer().add(issuerToBeUpdated);
        tokenIssuerTrust.setIssuers(issuers);
        action.setModel(tokenIssuerTrust);
        writeMessage("TOKENISSUERTRUST_ISSUER_DN_UPDATED");
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setWSMTokenIssuerTrust", messages);
    }
    return messages;
  }

  /**
   * Sets or clears the filter values of NameId or a named attribute in the rule whose identifier
   * matches dn. Empty values remove the attribute unless it still has a mapping, counting a
   * mapping with both user fields null as none. Empty values for an attribute that does not exist
   * throw, and a missing rule is created, even with an empty filter.
   */
  public List<String> setTokenIssuerTrustAttributeFilter(String dn, String attrName, List<String> filterValues) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setWSMTokenIssuerTrustAttributeFilter", new Object[] { dn, attrName, filterValues });
    List<String> messages = null;
    boolean noFilterValues = true;
    FilterType filter = new FilterType();
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();

      if (null != filterValues && !filterValues.isEmpty()) {
        noFilterValues = false;
        for (final String filterValue : filterValues) {
          filter.getValue().add(filterValue);
        }
      }

      TokenAttributeRules attributeRules = (tokenIssuerTrust.getTokenAttributeRules() != null) ? tokenIssuerTrust.getTokenAttributeRules() : new TokenAttributeRules();
      List<TokenAttributeRule> tokenAttributeRuleList = attributeRules.getTokenAttributeRule();
      TokenAttributeRule ruleToBeUpdated = null;

      // Find the TokenAttributeRule with this identifier
      for (final TokenAttributeRule rule : tokenAttributeRuleList) {
        // Identifiers match case-insensitively. The matching rule is taken out of the list and
        // appended again at the end of the method, so an edited rule always moves to the end.
        if (rule.getIdentifier().equalsIgnoreCase(dn)) {
          ruleToBeUpdated = rule;
          break;
        }
      }

      // No Existing TokenAttributeRule found
      if (null == ruleToBeUpdated) {
        ruleToBeUpdated = new TokenAttributeRule();
        ruleToBeUpdated.setIdentifier(dn);
        // The attribute name is compared with the NameId name ignoring case; any other name is
        // treated as a named attribute.
        if (attrName.equalsIgnoreCase(TokenIssuerTrustValidator.TokenAttribute.NameId.getAttributeName())) {
          AttributeType nameId = new AttributeType();
          nameId.setFilter(filter);
          ruleToBeUpdated.setNameId(nameId);
          writeMessage("TOKENATTRIBUTERULE_ADDED", dn);
        } else {
          // expecting to set other attributes
          AttributesType attributes = new AttributesType();
          AttributeType attribute = new AttributeType();
          attribute.setName(attrName);
          attribute.setFilter(filter);
          attributes.getAttribute().add(attribute);
          ruleToBeUpdated.setAttributes(attributes);
          writeMessage("TOKENATTRIBUTERULE_ADDED", dn);
        }
      } else {
        // Existing TokenAttributeRule found
        if (attrName.equalsIgnoreCase(TokenIssuerTrustValidator.TokenAttribute.NameId.getAttributeName())) {
          // expecting to set NameId
          AttributeType nameId = ruleToBeUpdated.getNameId();
          if (nameId != null) {
            // A mapping with neither user field set counts as absent, so it does not keep the
            // attribute alive.
            MappingType existingMapping = nameId.getMapping();
            if (existingMapping != null) {
              if (existingMapping.getUserAttribute() == null && existingMapping.getUserMappingAttribute() == null) {
                existingMapping = null;
              }
            }

            if (noFilterValues && existingMapping == null) {
              // empty filter values and no mapping
              // remove the AttributeType (NameId) element
              ruleToBeUpdated.setNameId(null);
              writeMessage("TOKENATTRIBUTE_VALUES_DELETED", "NameId");
            } else {
              nameId.setFilter(filter);
              writeMessage("TOKENATTRIBUTE_FILTER_VALUES_UPDATED", "NameId");
            }
          } else {
            // nameId==null
            if (noFilterValues) {
              // empty filter values and no existing mapping values
              // invalid
              throw new CommandLineException("WSM-15094", this);
            }
            // set valid new filter values for NameId AttributeType
            nameId = new AttributeType();
            nameId.setFilter(filter);
            ruleToBeUpdated.setNameId(nameId);
            writeMessage("TOKENATTRIBUTE_FILTER_VALUES_CREATED", "NameId");
          }
        } else {
          // expecting to set other attributes
          AttributeType attrToBeUpdated = null;
          AttributesType existingAttributesType = ruleToBeUpdated.getAttributes();
          if (existingAttributesType != null) {
            // Find the attribute with this name
            List<AttributeType> attributeTypeList = existingAttributesType.getAttribute();
            for (final AttributeType attribute : attributeTypeList) {
              if (attribute.getName().equalsIgnoreCase(attrName)) {
                attrToBeUpdated = attribute;
                break;
              }
            }
          }
          if (null != attrToBeUpdated) {
            // Existing Attribute found with this name
            MappingType existingMapping = attrToBeUpdated.getMapping();
            if (existingMapping != null) {
              if (existingMapping.getUserAttribute() == null && existingMapping.getUserMappingAttribute() == null) {
                existingMapping = null;
              }
            }

            if (noFilterValues && existingMapping == null) {
              // empty filter values and no mapping
              // remove this attribute element
              existingAttributesType.getAttribute().remove(attrToBeUpdated);
              writeMessage("TOKENATTRIBUTE_VALUES_DELETED", attrToBeUpdated.getName());
            } else {
              attrToBeUpdated.setFilter(filter);
              writeMessage("TOKENATTRIBUTE_FILTER_VALUES_UPDATED", attrToBeUpdated.getName());
            }
          } else {
            // attrToBeUpdated==null
            if (noFilterValues) {
              // empty filter values and no existing mapping values
              // invalid
              throw new CommandLineException("WSM-15094", this);
            }
            // set valid new filter values for this other attribute
            if (existingAttributesType == null) {
              // There is no AttributesType element
              existingAttributesType = new AttributesType();
            }
            attrToBeUpdated = new AttributeType();
            attrToBeUpdated.setName(attrName);
            attrToBeUpdated.setFilter(filter);
            existingAttributesType.getAttribute().add(attrToBeUpdated);
            ruleToBeUpdated.setAttributes(existingAttributesType);
            writeMessage("TOKENATTRIBUTE_FILTER_VALUES_CREATED", attrToBeUpdated.getName());
          }
        }
      }
      // When the document had no rules element, the new one is attached here.
      attributeRules.getTokenAttributeRule().remove(ruleToBeUpdated);
      attributeRules.getTokenAttributeRule().add(ruleToBeUpdated);
      tokenIssuerTrust.setTokenAttributeRules(attributeRules);
      action.setModel(tokenIssuerTrust);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setWSMTokenIssuerTrustAttributeFilter", messages);
    }
    return messages;
  }

  /**
   * Mirror of the filter command for mappings. The attribute is removed only when both user fields
   * are null and it has no filter values; otherwise the new mapping replaces the old one, even an
   * empty mapping when only a filter exists. Mapping a missing attribute with no values throws,
   * and a missing rule is created.
   */
  public List<String> setTokenIssuerTrustAttributeMapping(String dn, String attrName, String userAttribute, String userMappingAttribute) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "setWSMTokenIssuerTrustAttributeMapping", new Object[] { dn, attrName, userAttribute, userMappingAttribute });
    List<String> messages = null;
    boolean noMappingValues = true;
    MappingType mapping = new MappingType();
    TokenIssuerTrust tokenIssuerTrust = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();

      // Either user field alone counts as a mapping; the other stays null in it.
      if (userAttribute != null || userMappingAttribute != null) {
        noMappingValues = false;
        mapping.setUserAttribute(userAttribute);
        mapping.setUserMappingAttribute(userMappingAttribute);
      }

      TokenAttributeRules attributeRules = (tokenIssuerTrust.getTokenAttributeRules() != null) ? tokenIssuerTrust.getTokenAttributeRules() : new TokenAttributeRules();
      List<TokenAttributeRule> tokenAttributeRuleList = attributeRules.getTokenAttributeRule();
      TokenAttributeRule ruleToBeUpdated = null;

      // Find the TokenAttributeRule with this identifier
      for (final TokenAttributeRule rule : tokenAttributeRuleList) {
        if (rule.getIdentifier().equalsIgnoreCase(dn)) {
          ruleToBeUpdated = rule;
          break;
        }
      }

      // No Existing TokenAttributeRule found
      if (null == ruleToBeUpdated) {
        ruleToBeUpdated = new TokenAttributeRule();
        ruleToBeUpdated.setIdentifier(dn);
        if (attrName.equalsIgnoreCase(TokenIssuerTrustValidator.TokenAttribute.NameId.getAttributeName())) {
          AttributeType nameId = new AttributeType();
          nameId.setMapping(mapping);
          ruleToBeUpdated.setNameId(nameId);
          writeMessage("TOKENATTRIBUTERULE_ADDED", dn);
        } else {
          // there should be other attributes
          AttributesType attributes = new AttributesType();
          AttributeType attribute = new AttributeType();
          attribute.setName(attrName);
          attribute.setMapping(mapping);
          attributes.getAttribute().add(attribute);
          ruleToBeUpdated.setAttributes(attributes);
          writeMessage("TOKENATTRIBUTERULE_ADDED", dn);
        }
      } else {
        // Existing TokenAttributeRule found
        if (attrName.equalsIgnoreCase(TokenIssuerTrustValidator.TokenAttribute.NameId.getAttributeName())) {
          // there should be NameId attribute
          AttributeType nameId = ruleToBeUpdated.getNameId();
          if (nameId != null) {
            FilterType filter = nameId.getFilter();
            boolean noFilterValues = false;
            if (filter == null || filter.getValue() == null || filter.getValue().isEmpty()) {
              noFilterValues = true;
            }
            if (noMappingValues && noFilterValues) {
              // empty mapping values and no filter values
              // remove the AttributeType(NameId) element
              ruleToBeUpdated.setNameId(null);
              writeMessage("TOKENATTRIBUTE_VALUES_DELETED", "NameId");
            } else {
              nameId.setMapping(mapping);
              writeMessage("TOKENATTRIBUTE_MAPPING_VALUES_UPDATED", "NameId");
            }
          } else {
            // nameId==null
            if (noMappingValues) {
              // empty mapping values and no existing nameId values
              // invalid
              throw new CommandLineException("WSM-15100", this);
            }
            // set valid new mapping values for NameId AttributeType
            nameId = new AttributeType();
            nameId.setMapping(mapping);
            ruleToBeUpdated.setNameId(nameId);
            writeMessage("TOKENATTRIBUTE_MAPPING_VALUES_CREATED", "NameId");
          }
        } else {
          // setting other attribute values
          AttributeType attrToBeUpdated = null;
          AttributesType existingAttributesType = ruleToBeUpdated.getAttributes();
          // Find the attribute with this name
          if (existingAttributesType != null) {
            List<AttributeType> attributeTypeList = existingAttributesType.getAttribute();
            for (final AttributeType attribute : attributeTypeList) {
              if (attribute.getName().equalsIgnoreCase(attrName)) {
                attrToBeUpdated = attribute;
                break;
              }
            }
          }
          if (null != attrToBeUpdated) {
            // Existing Attribute found with this name
            FilterType filter = attrToBeUpdated.getFilter();
            boolean noFilterValues = false;
            if (filter == null || filter.getValue() == null || filter.getValue().isEmpty()) {
              noFilterValues = true;
            }
            if (noMappingValues && noFilterValues) {
              // empty mapping values and no filter values
              // remove the AttributeType(parent) element
              existingAttributesType.getAttribute().remove(attrToBeUpdated);
              writeMessage("TOKENATTRIBUTE_VALUES_DELETED", attrToBeUpdated.getName());
            } else {
              attrToBeUpdated.setMapping(mapping);
              writeMessage("TOKENATTRIBUTE_MAPPING_VALUES_UPDATED", attrToBeUpdated.getName());
            }
          } else {
            // attrToBeUpdated==null
            if (noMappingValues) {
              // empty mapping values and no existing attribute
              // invalid
              throw new CommandLineException("WSM-15100", this);
            }
            // set valid new mapping values for other attribute
            if (existingAttributesType == null) {
              existingAttributesType = new AttributesType();
            }
            attrToBeUpdated = new AttributeType();
            attrToBeUpdated.setName(attrName);
            attrToBeUpdated.setMapping(mapping);
            existingAttributesType.getAttribute().add(attrToBeUpdated);
            ruleToBeUpdated.setAttributes(existingAttributesType);
            writeMessage("TOKENATTRIBUTE_MAPPING_VALUES_CREATED", attrToBeUpdated.getName());
          }
        }
      }
      // The edited rule is removed and appended at the end, as in the filter command.
      attributeRules.getTokenAttributeRule().remove(ruleToBeUpdated);
      attributeRules.getTokenAttributeRule().add(ruleToBeUpdated);
      tokenIssuerTrust.setTokenAttributeRules(attributeRules);
      action.setModel(tokenIssuerTrust);
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "setWSMTokenIssuerTrustAttributeMapping", messages);
    }
    return messages;
  }

  /**
   * Removes the keys of the requested kind from the issuer with this name and token type. The
   * issuer goes away when no keys remain or it had no keys element, and otherwise stays with its
   * other keys; only the first match is handled.
   */
  public List<String> deleteTokenIssuerTrust(String type, String issuerName) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "deleteWSMTokenIssuerTrust", new Object[] { type, issuerName });
    List<String> messages = null;
    boolean issuerModified = false;
    TokenIssuerTrust tokenIssuerTrust = null;
    List<Issuer> listOfIssuers = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      Issuers issuers = tokenIssuerTrust.getIssuers();
      if (null != issuers) {
        listOfIssuers = issuers.getIssuer();
      } else {
        // Missing issuers give an empty list, so the loop finds nothing and not found is reported.
        listOfIssuers = new ArrayList<Issuer>();
      }

      // Find issuer and delete it
      Iterator<Issuer> issuersIter = listOfIssuers.iterator();
      while (issuersIter.hasNext()) {
        Issuer issuer = issuersIter.next();
        if ((issuer.getName().equalsIgnoreCase(issuerName)) && (issuer.getTokentype().equalsIgnoreCase(tokenTypeMap.get(type)))) {
          TrustedKeysType trustedKeys = issuer.getTrustedKeys();
          if (null != trustedKeys) {
            List<KeyIdentifierType> keyIdentifiers = trustedKeys.getKeyIdentifier();
            List<KeyIdentifierType> removeKeyIds = new ArrayList<KeyIdentifierType>();
            for (final KeyIdentifierType keyId : keyIdentifiers) {
              if ((keyTypeMap.get(type).equals(keyId.getKeytype())) && (keyValueTypeMap.get(type).equals(keyId.getValuetype()))) {
                removeKeyIds.add(keyId);
              }
            }
            keyIdentifiers.removeAll(removeKeyIds);
            if (keyIdentifiers.isEmpty()) {
              // Removing through the list, not the iterator, is followed by break, so the iterator
              // is not advanced again.
              listOfIssuers.remove(issuer);
            } else {
              issuer.setTrustedKeys(trustedKeys);
            }
          } else {
            issuersIter.remove();
          }
          issuerModified = true;
          break;
        }
      }

      if (issuerModified) {
        tokenIssuerTrust.setIssuers(issuers);
        action.setModel(tokenIssuerTrust);
        writeMessage("TOKENISSUERTRUST_ISSUER_DELETED", issuerName);
      } else {
        writeMessage("TOKENISSUERTRUST_ISSUER_NOT_FOUND", type, issuerName);
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "deleteWSMTokenIssuerTrust", messages);
    }
    return messages;
  }

  public List<String> deleteTokenIssuerTrustAttributeRule(String dn) throws CommandLineException {
    LOGGER.entering(CLASSNAME, "deleteWSMTokenIssuerTrustAttributeRule", dn);
    List<String> messages = null;
    boolean tokenAttributeRuleDeleted = false;
    TokenIssuerTrust tokenIssuerTrust = null;
    List<TokenAttributeRule> tokenAttributeRuleList = null;
    try {
      validateExistingSessionForTokenIssuerDocument(true);
      final Action action = actions.get(latestCriterion);
      tokenIssuerTrust = (TokenIssuerTrust) action.getModel();
      TokenAttributeRules attributeRules = tokenIssuerTrust.getTokenAttributeRules();
      // With no rules element the list is empty, so attributeRules is only dereferenced below when
      // it exists; the first rule whose identifier matches dn, ignoring case, is removed.
      if (null != attributeRules) {
        tokenAttributeRuleList = attributeRules.getTokenAttributeRule();
      } else {
        tokenAttributeRuleList = new ArrayList<TokenAttributeRule>();
      }

      // Find Attribute Rule with this DN
      for (final TokenAttributeRule rule : tokenAttributeRuleList) {
        if (rule.getIdentifier().equalsIgnoreCase(dn)) {
          attributeRules.getTokenAttributeRule().remove(rule);
          tokenAttributeRuleDeleted = true;
          break;
        }
      }

      if (tokenAttributeRuleDeleted) {
        tokenIssuerTrust.setTokenAttributeRules(attributeRules);
        action.setModel(tokenIssuerTrust);
        writeMessage("TOKENATTRIBUTERULE_DELETED", dn);
      } else {
        writeMessage("TOKENATTRIBUTERULE_NOT_FOUND", dn);
      }
      messages = flushMessages();
    } finally {
      LOGGER.exiting(CLASSNAME, "deleteWSMTokenIssuerTrust", messages);
    }
    return messages;
  }

  /**
   * ISessionClient implementations
   */

  @Override
  public boolean isActive() {
    // Always reports active; the client keeps no open or closed state.
    return true;
  }

  @Override
  public Modifier getActiveModifier() {
    // No modifier is offered.
    return null;
  }

  /**
   * This will compute the policy URIs that will be able to detach successfully.
   * @param iap the algorithm processor that will provide the effective policies from policy subject
   * @param policySubject the subject for which effective policies needs to be calculated
   * @param directAttachments the direct attachments of the subject, keyed by policy URI, with their config overrides
   * @return A list of policy URIs that can be successfully detached from the give subject
   */
  public List<String> getDetachablePolicies(IAlgorithmProcessor iap, String policySubject, Map<String, Map<String, String>> directAttachments) {

    // A direct attachment is returned when a global attachment supplies the same policy with
    // matching overrides, either already or once the direct one is left out of the calculation.
    // Any null or empty argument gives an empty list.
    List<String> detachablePolicies = new ArrayList<String>();
    if (iap != null && policySubject != null && directAttachments != null && !directAttachments.isEmpty()) {
      try {
        Map<String, String> effectivePolicies = iap.calculateEffectivePolicies(policySubject, directAttachments);
        if (effectivePolicies != null && !effectivePolicies.isEmpty()) {
          for (String directAttachURI : directAttachments.keySet()) {
            for (String effPolURI : effectivePolicies.keySet()) {
              // isUriSame is a prefix test, so the effective URI only needs to start with the
              // direct one; the first match decides for each direct attachment.
              if (isUriSame(effPolURI, directAttachURI)) {

                // A URI counts as global when it contains the global text and does not end with
                // the direct marker.
                boolean isEffectivePolFromGlobalAttachment = isEffectivePolFromGlobalAttachment(effPolURI);

                // If an effective policy is from GPA then ...
                if (isEffectivePolFromGlobalAttachment) {
                  // If the gpa is detachable then add to the detachablePolicies list
                  if (isDetachable(effPolURI, directAttachments.get(directAttachURI))) {
                    detachablePolicies.add(directAttachURI);
                  }

                }

                // If an effective policy is LPA then ...
                else {
                  /* If when the policy is detached, another gpa appears with exactly the same URI as
                   * that of LPA, then this LPA cannot be successfully dettached
                   */

                  // Remove the direct policy attachment from the Map and compute Effective policies
                  Map<String, Map<String, String>> updatedDirectAttachments = new HashMap<String, Map<String, String>>();
                  // The copy leaves the caller's map unchanged while the attachment is dropped for
                  // the second calculation.
                  updatedDirectAttachments.putAll(directAttachments);
                  updatedDirectAttachments.remove(directAttachURI);
                  Map<String, String> newEffectivePolicies = iap.calculateEffectivePolicies(policySubject, updatedDirectAttachments);

                  if (newEffectivePolicies != null && !newEffectivePolicies.isEmpty()) {
                    // Look for a new effective policy with the same URI as the detached one
                    for (String newEffPolURI : newEffectivePolicies.keySet()) {
                      if (newEffPolURI != null && isUriSame(newEffPolURI, directAttachURI)) {
                        // gpa exists with same URI as LPA
                        boolean isEffPolFromGPA = isEffectivePolFromGlobalAttachment(newEffPolURI);
                        if (isEffPolFromGPA) {
                          // The direct attachment's overrides are compared with the global set's
                          // overrides for that policy.
                          if (isDetachable(newEffPolURI, directAttachments.get(directAttachURI))) {
                            detachablePolicies.add(directAttachURI);
                            break;
                          }
                        }
                      }
                    }
                  }
                }
                // Whichever branch ran, only the first effective URI matching this direct
                // attachment is considered.
                break; // No need to check further
              }
            }
          }
        }
      } catch (RemoteException re) {
        // RemoteException extends IOException, so it must be caught first; each failure is logged
        // at FINE and the URIs found so far are returned.
        LOGGER.log(Level.FINE, "Could not compute the effective policies", re);
      } catch (IOException ioe) {
        LOGGER.log(Level.FINE, "Unable to access the repository");
      } catch (URISyntaxException ex) {
        LOGGER.log(Level.FINE, "The uri of one of the directAttachments is not a valid URI", directAttachments);
      }
    }
    return detachablePolicies;
  }

  /**
   * Finds the global set named in gpaURI and the overrides of its first reference whose URI is a
   * prefix of gpaURI, then compares them with the direct ones. Both absent or both empty is
   * detachable. Otherwise, ignoring reference.priority on both sides, the two sets must be the
   * same size and every global override must have an equal direct value.
   */
  private boolean isDetachable(String gpaURI, Map<String, String> scopedConfigOverridesLPA) {
    boolean isDetachable = false;
    // name of the gpa policy set
    String gpaName = findNameOfGpa(gpaURI);
    Map<String, List<OverridePropertyType>> gpaConfigOverrideMap = null;
    if (gpaName != null && !gpaName.isEmpty()) {
      gpaConfigOverrideMap = getGpaConfigOverrides(gpaName);
    }
    List<OverridePropertyType> scopedConfigOverridesGPA = null;
    if (gpaConfigOverrideMap != null && !gpaConfigOverrideMap.isEmpty()) {
      for (String uri : gpaConfigOverrideMap.keySet()) {
        if (uri != null && isUriSame(gpaURI, uri)) {
          scopedConfigOverridesGPA = gpaConfigOverrideMap.get(uri);
          break;
        }
      }
    }

    // Example: global a=x plus reference.priority=1 against direct a=x leaves one equal entry on
    // each side after the priority is dropped, so the result is true; direct a=y gives false.
    if ((scopedConfigOverridesGPA == null && scopedConfigOverridesLPA == null) || (scopedConfigOverridesGPA != null && scopedConfigOverridesLPA != null && scopedConfigOverridesGPA.isEmpty() && scopedConfigOverridesLPA.isEmpty())) {
      isDetachable = true;
    } else {
      // The comparison works on copies, so the session's policy set and the caller's map stay. An
      // absent side counts as empty.
      scopedConfigOverridesLPA = scopedConfigOverridesLPA == null ? new HashMap<String, String>() : new HashMap<String, String>(scopedConfigOverridesLPA);
      scopedConfigOverridesGPA = scopedConfigOverridesGPA == null ? new ArrayList<OverridePropertyType>() : new ArrayList<OverridePropertyType>(scopedConfigOverridesGPA);
      if (scopedConfigOverridesLPA.containsKey(REFERENCE_PRIORITY))
        scopedConfigOverridesLPA.remove(REFERENCE_PRIORITY);

      OverridePropertyType removableProperty = null;
      for (OverridePropertyType configProperty : scopedConfigOverridesGPA) {
        if (configProperty == null)
          continue;
        String propertyName = configProperty.getName();
        if (propertyName != null) {
          if (propertyName.equals(REFERENCE_PRIORITY)) {
            removableProperty = configProperty;
            break;
          }
        }
      }

      scopedConfigOverridesGPA.remove(removableProperty);
      // After reference.priority is dropped, a size difference alone means not detachable.
      if (scopedConfigOverridesGPA.size() != scopedConfigOverridesLPA.size()) {
        isDetachable = false;
      } else {
        if (scopedConfigOverridesGPA.isEmpty() && scopedConfigOverridesLPA.isEmpty()) {
          isDetachable = true;
        } else {
          for (OverridePropertyType configProperty : scopedConfigOverridesGPA) {
            String propertyName = configProperty.getName();
            String propertyValue = configProperty.getValue();
            if (propertyName != null) {
              // A single mismatch ends the loop with false; a global override with a null name is
              // skipped.
              if (scopedConfigOverridesLPA.containsKey(propertyName) && scopedConfigOverridesLPA.get(propertyName).equals(propertyValue)) {
                isDetachable = true;
              } else {
                isDetachable = false;
                break;
              }
            }
          }
        }
      }
    }
    return isDetachable;
  }

  /**
   * Returns the text between the first global/ and any next one, so x/global/set1 gives set1; a
   * URI without global/ fails with an index error.
   */
  private String findNameOfGpa(String gpaPolicyUri) {
    return gpaPolicyUri.split("global/")[1];
  }

  /**
   * Maps each policy reference URI of the set to its live override list, the last one winning for
   * a repeated URI. getPolicySet prefers a pending model, so uncommitted edits to that set count.
   * A failed lookup is logged and yields an empty map, which isDetachable treats as no overrides.
   */
  private Map<String, List<OverridePropertyType>> getGpaConfigOverrides(String gpaName) {
    Map<String, List<OverridePropertyType>> gpaConfigOverrideMap = new HashMap<String, List<OverridePropertyType>>();
    try {
      PolicySet policySet = getPolicySet(gpaName);
      if (policySet != null) {
        List<Object> gpaPolRef = policySet.getPolicySetReferenceOrIntentMapOrPolicyReference();
        if (gpaPolRef != null) {
          for (Object obj : gpaPolRef) {
            if (obj != null && (obj instanceof PolicyReference)) {
              gpaConfigOverrideMap.put(((PolicyReference) obj).getURI(), ((PolicyReference) obj).getOverrideProperty());
            }
          }
        }
      }

    } catch (CommandLineException ex) {
      LOGGER.log(Level.FINE, "Could not retrieve the gpa " + gpaName + "from the repository", ex);
    }

    return gpaConfigOverrideMap;
  }

  /**
   * A URI ending with the direct marker is local even if it contains global; any other URI
   * containing global anywhere, such as a/global/b, counts as global.
   */
  private boolean isEffectivePolFromGlobalAttachment(String effPolURI) {
    if (!effPolURI.endsWith(DIRECT)) {
      if (effPolURI.contains(GLOBAL)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A prefix test, not equality: a/bc is treated as the same as a/b, and the argument order
   * matters.
   */
  private boolean isUriSame(String uri, String directAttachURI) {
    if (uri.startsWith(directAttachURI))
      return true;

    return false;
  }
}
