/*
 * Base for command-line operations on a policy document repository reached through an
 * IDocumentManager. Fetch methods run a search expression against the manager and return raw XML
 * strings. The unmarshall methods turn that text into policies, policy sets, intents, resources or
 * token issuer trust objects, and the marshall methods go the other way. Resource models and
 * platform instances are loaded once into per-instance maps keyed by lower-cased name. Progress
 * and error text is buffered in a message list that flushMessages drains; the CommandLineException
 * constructors that take a client drain it too, so a thrown error carries every message written
 * before it.
 */
package oracle.wsm.cli;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.JAXBException;

import oracle.wsm.cli.util.Formatter;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.schema.sca11.Intent;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.resmgmt.ResourceInstance;
import oracle.wsm.resmgmt.ResourceMarshaller;
import oracle.wsm.resmgmt.ResourceModel;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;
import oracle.wsm.security.schema.trust.AttributeType;
import oracle.wsm.security.schema.trust.AttributesType;
import oracle.wsm.security.schema.trust.FilterType;
import oracle.wsm.security.schema.trust.Issuer;
import oracle.wsm.security.schema.trust.Issuers;
import oracle.wsm.security.schema.trust.KeyIdentifierType;
import oracle.wsm.security.schema.trust.TokenAttributeRule;
import oracle.wsm.security.schema.trust.TokenAttributeRules;
import oracle.wsm.security.schema.trust.TokenIssuerTrust;
import oracle.wsm.security.schema.trust.TrustedKeysType;
import oracle.wsm.security.util.TokenIssuerTrustMarshaller;

public abstract class CommandLineClient {

  // policy reader
  private static final IPolicyReader READER = PolicySerializerDeSerializerFactory
      .getPolicyReader(1);
  // policy writer
  private static final IPolicyWriter WRITER = PolicySerializerDeSerializerFactory
      .getPolicyWriter(2);

  /**
   * Static, so one resource marshaller is built at first use and shared by every client instance,
   * whereas the trust marshaller below belongs to each instance.
   */
  private static ResourceMarshaller resourceMarshaller = null;
  private  TokenIssuerTrustMarshaller trustMarshaller = null;

  private final IDocumentManager manager;

  /**
   * Replaced rather than cleared by flushMessages, so a list already handed out keeps its
   * contents.
   */
  private List<String> messages = new ArrayList<String>();

  /**
   * Resource models keyed by lower-cased name, filled lazily by getModelMap or retrieveModel.
   */
  private final Map<String, ResourceModel> modelMap;

  /**
   * Platform instances keyed by lower-cased name, filled lazily by retrievePlatform.
   */
  private final Map<String, ResourceInstance> platformMap;

  public CommandLineClient(IDocumentManager manager) {
    this.manager = manager;
    modelMap = new HashMap<String, ResourceModel>();
    platformMap = new HashMap<String, ResourceInstance>();
  }

  /**
   * Returns the current list and starts a new empty one, so each message is handed out once; two
   * calls in a row give the messages and then an empty list.
   */
  public List<String> flushMessages() {
    List<String> bufferedMessages = messages;
    messages = new ArrayList<String>();
    return bufferedMessages;
  }

  protected IDocumentManager getManager() {
    return manager;
  }

  /**
   * On first use, searches with a model criterion built from a null name, parses each returned
   * document and stores it under its lower-cased name; a later model with the same name replaces
   * an earlier one. If the search finds nothing, the map stays empty and the search runs again on
   * the next call. A parse failure throws WSM-15022, keeping the models already stored.
   */
  protected Map<String, ResourceModel> getModelMap() throws CommandLineException {

    if (modelMap.isEmpty()) {
      SearchCriterion modelCriterion = ResourceModel.criterion(null);
      Map<String, String> documentsMap = retrieveDocuments(new SearchExpression()
          .add(modelCriterion));
      Set<Entry<String, String>> entrySet = documentsMap.entrySet();

      for (Entry<String, String> entry : entrySet) {
        ResourceModel resourceModel = null;
        try {
          resourceModel = new ResourceModel(entry.getValue());
          modelMap.put(resourceModel.getName().toLowerCase(), resourceModel);
        } catch (JAXBException jbe) {
          throw new CommandLineException("WSM-15022", jbe, this);
        }
      }
    }
    return modelMap;
  }

  /**
   * If construction fails, the cause text is buffered, WSM-15042 is thrown and the field stays
   * null, so the next call tries again.
   */
  protected ResourceMarshaller getResourceMarshaller() throws CommandLineException {

    if (null == resourceMarshaller) {
      try {
        resourceMarshaller = new ResourceMarshaller();
      } catch (JAXBException e) {
        writeMessage(e);
        throw new CommandLineException("WSM-15042", e, this);
      }
    }
    return resourceMarshaller;
  }

  protected String marshall(PolicySet policySet) throws CommandLineException {
    try {
      return WRITER.write(policySet);
    } catch (JAXBException e) {
      writeMessage(e);
      throw new CommandLineException("WSM-15021", e, this);
    }
  }

  /**
   * Goes through getResourceMarshaller, so the first call may throw WSM-15042 before any
   * marshalling happens.
   */
  protected String marshall(Resource resource) throws CommandLineException {

    try {
      return getResourceMarshaller().marshal(resource);
    } catch (JAXBException e) {
      writeMessage(e);
      throw new CommandLineException("WSM-15021", e, this);
    }
  }

  /**
   * The cause is not buffered first here; the constructor still adds the cause message to the
   * exception's list.
   */
  protected String marshall(TokenIssuerTrust tokenIssuerTrust) throws CommandLineException {

    try {
      return getTokenIssuerTrustMarshaller().marshal(tokenIssuerTrust);
    } catch (JAXBException e) {
      throw new CommandLineException("WSM-15021", e, this);
    }
  }

  /**
   * Wraps one criterion in an expression and picks the result whose key equals the criterion's
   * string form. Returns null when there is no such document, which retrievePolicy and
   * retrievePolicySet turn into an error.
   */
  protected String retrieveDocument(SearchCriterion criterion) throws CommandLineException {
    Map<String, String> documents = retrieveDocuments(new SearchExpression().add(criterion));

    return documents.get(criterion.getString());
  }

  /**
   * Any Throwable from the manager, including Errors, is buffered and wrapped as WSM-15027.
   */
  protected Map<String, String> retrieveDocuments(SearchExpression expression)
      throws CommandLineException {
    try {
      return manager.retrieveDocuments(expression.getString(), null);
    } catch (Throwable t) {
      writeMessage(t);
      throw new CommandLineException("WSM-15027", t, this);
    }
  }

  /**
   * Uses the same lazy model loading as getModelMap, then looks the name up case-insensitively:
   * "Platform" and "PLATFORM" both hit the key "platform". Returns null for an unknown model.
   */
  protected ResourceModel retrieveModel(String model) throws CommandLineException {

    if (modelMap.isEmpty()) {
      SearchCriterion modelCriterion = ResourceModel.criterion(null);
      Map<String, String> documentsMap = retrieveDocuments(new SearchExpression()
          .add(modelCriterion));
      Set<Entry<String, String>> entrySet = documentsMap.entrySet();

      for (Entry<String, String> entry : entrySet) {
        ResourceModel resourceModel = null;
        try {
          resourceModel = new ResourceModel(entry.getValue());
          modelMap.put(resourceModel.getName().toLowerCase(), resourceModel);
        } catch (JAXBException jbe) {
          throw new CommandLineException("WSM-15022", jbe, this);
        }
      }
    }
    return modelMap.get(model.toLowerCase());
  }

  /**
   * On first use, loads every instance of the model named Platform, keyed by lower-cased instance
   * name, then looks up the argument case-insensitively; null means there is no such platform.
   */
  protected ResourceInstance retrievePlatform(String platform) throws CommandLineException {

    if (platformMap.isEmpty()) {
      ResourceModel model = retrieveModel("Platform");
      SearchCriterion resourceCriterion = model.instances(null, false);
      Map<String, String> documentsMap = retrieveDocuments(new SearchExpression()
          .add(resourceCriterion));
      Set<Entry<String, String>> entrySet = documentsMap.entrySet();

      for (Entry<String, String> entry : entrySet) {
        ResourceInstance instance = null;
        try {
          instance = model.resourceInstance(entry.getValue());
          platformMap.put(instance.getName().toLowerCase(), instance);
        } catch (JAXBException jbe) {
          throw new CommandLineException("WSM-15022", jbe, this);
        }
      }
    }
    return platformMap.get(platform.toLowerCase());
  }

  /**
   * A missing document raises WSM-15001 with the URI as its argument; otherwise the text is parsed
   * by unmarshallPolicy.
   */
  protected IPolicy retrievePolicy(String uri) throws CommandLineException {
    SearchCriterion criterion = SearchFactory.getPolicy(uri);
    String document = retrieveDocument(criterion);

    if (null == document) {
      throw new CommandLineException("WSM-15001", this, uri);
    }
    return unmarshallPolicy(document);
  }

  /**
   * Same pattern for a global policy set looked up by name, raising WSM-15002 when it is absent.
   */
  protected PolicySet retrievePolicySet(String name) throws CommandLineException {
    SearchCriterion criterion = SearchFactory.getGlobalPolicySet(name);
    String document = retrieveDocument(criterion);

    if (null == document) {
      throw new CommandLineException("WSM-15002", this, name);
    }
    return unmarshallPolicySet(document);
  }

  /**
   * The reader takes a stream here, so the text is converted to bytes with the platform default
   * charset. Any Throwable is buffered and rethrown as WSM-15022.
   */
  protected IAssertionTemplate unmarshallAssertionTemplate(String document)
      throws CommandLineException {
    IAssertionTemplate template = null;
    try {
      InputStream is = new ByteArrayInputStream(document.getBytes());
      template = READER.parseAssertionTemplate(is);
    } catch (Throwable t) {
      writeMessage(t);
      throw new CommandLineException("WSM-15022", t, this);
    }
    return template;
  }

  protected Intent unmarshallIntent(String document) throws CommandLineException {
    try {
      return READER.parseIntent(document);
    } catch (Throwable t) {
      writeMessage(t);
      throw new CommandLineException("WSM-15022", t, this);
    }
  }

  protected IPolicy unmarshallPolicy(String document) throws CommandLineException {
    try {
      return READER.parsePolicy(document);
    } catch (Throwable t) {
      writeMessage(t);
      throw new CommandLineException("WSM-15022", t, this);
    }
  }

  /**
   * Only JAXBException is caught, so other runtime failures from the reader pass through
   * unwrapped.
   */
  protected PolicySet unmarshallPolicySet(String document) throws CommandLineException {

    try {
      return READER.parsePolicySet(document);
    } catch (JAXBException e) {
      writeMessage(e);
      throw new CommandLineException("WSM-15022", e, this);
    }

  }

  protected Resource unmarshallResource(String document) throws CommandLineException {
    try {
      return getResourceMarshaller().unmarshal(document, Resource.class);
    } catch (JAXBException e) {
      writeMessage(e);
      throw new CommandLineException("WSM-15022", e, this);
    }
  }

  /**
   * Parse failures of trust documents use WSM-15059 rather than the WSM-15022 used for other
   * document kinds.
   */
  protected TokenIssuerTrust unmarshallTokenIssuerDocument(String document)
      throws CommandLineException {
    try {
      return getTokenIssuerTrustMarshaller().unmarshal(document);
    } catch (JAXBException e) {
      writeMessage(e);
      throw new CommandLineException("WSM-15059", e, this);
    }
  }

  /**
   * Formats the pattern with the arguments, buffers the result and also returns it to the caller.
   */
  protected String writeMessage(String pattern, Object... arguments) {
    String message = Formatter.formatMessage(pattern, arguments);
    messages.add(message);
    return message;
  }

  /**
   * Buffers only the localized message, which may be null, and keeps no stack trace.
   */
  protected void writeMessage(Throwable t) {

    messages.add(t.getLocalizedMessage());
  }
  
  /**
   * Returns the last slash-separated segment of the document URI: a/b/doc1 gives doc1, a/b/ gives
   * b because split drops trailing empty strings, and a URI without a slash comes back whole.
   */
  protected String getTokenIssuerTrustDocumentNameFromCriterion(SearchCriterion criterion){
    String documentURI = criterion.getDocumentURI();
    String[] uriParts = documentURI.split("/");
    return uriParts[uriParts.length -1];
  }
  
  /**
   * Per-instance counterpart of getResourceMarshaller: built on the first call; on failure it
   * throws WSM-15089 and leaves the field null so a later call retries.
   */
  public TokenIssuerTrustMarshaller getTokenIssuerTrustMarshaller() throws CommandLineException{
    if (null == trustMarshaller) {
      try {
        this.trustMarshaller = new TokenIssuerTrustMarshaller();
      } catch (JAXBException e) {
        writeMessage(e);
        throw new CommandLineException("WSM-15089",e, this);
      }
    }
    return this.trustMarshaller;
  }
  
  protected Set<String> retrieveDocumentNames(SearchExpression expression) throws CommandLineException {
    try {
      return manager.retrieveDocumentNames(expression.getString());
    } catch (Throwable t) {
      writeMessage(t);
      throw new CommandLineException("WSM-15027", t, this);
    }
  }
  /**
   * Writes out the token issuer trust documents listed in statusMap, which maps document keys to
   * status values. A name containing * gives a short block per document; any other name gives a
   * full dump of issuers, trusted keys and token attribute rules for each entry. When sessionInfo
   * is not null, it supplies the text of documents that are not committed.
   */
  protected void listTokenIssuerTrustDocumentsInDetail(String name,Map<String,String> statusMap, Map<String,String>sessionInfo) throws CommandLineException{
    TokenIssuerTrustMarshaller trustMarshaller = getTokenIssuerTrustMarshaller();
    TokenIssuerTrust trust=null;
    if(name.contains("*")){            
      for(Entry<String,String>  doc: statusMap.entrySet()){
        String[] docNameParts = doc.getKey().split("/");
        String docName = docNameParts[docNameParts.length-1];
        String stringDoc = null;
        // Documents whose status is not DOCUMENT_STATUS_COMMITED are read from sessionInfo by
        // their full key. The rest are fetched from the repository by the key's last segment, so
        // key x/y/doc1 is fetched as doc1.
        if (null != sessionInfo && !"DOCUMENT_STATUS_COMMITED".equals(doc.getValue())){
          stringDoc = sessionInfo.get(doc.getKey());
        } else {
          stringDoc = retrieveDocument(new SearchCriterion("tokenissuertrust", docName));
        }
        try{
          trust = trustMarshaller.unmarshal(stringDoc);
        }catch(JAXBException jaxbe){
          throw new CommandLineException("WSM-15059",jaxbe,this,docName);
        }
        // The status value is itself formatted as a pattern before being inserted into the STATUS
        // line.
        writeMessage("NAME",trust.getName());
        writeMessage("DISPLAY_NAME",trust.getDisplayName());
        writeMessage("STATUS",Formatter.formatMessage(doc.getValue()));
        writeMessage("BLANK_LINE");
      } 
    } else {
      writeMessage("DOCUMENT_DETAILS");
      writeMessage("BLANK_LINE");
      for(Entry<String,String> doc : statusMap.entrySet()){
        String stringDoc = null;
        if (null != sessionInfo && !"DOCUMENT_STATUS_COMMITED".equals(doc.getValue())){
          stringDoc = sessionInfo.get(doc.getKey());
        } else {
          // Here the document is fetched by the name argument rather than by the map key, so every
          // committed entry reads the same repository document.
          stringDoc = retrieveDocument(new SearchCriterion("tokenissuertrust", name));
        }
        try{
          trust = trustMarshaller.unmarshal(stringDoc);
        }catch(JAXBException jaxbe){
          throw new CommandLineException("WSM-15059",jaxbe,this,name);
        }
        writeMessage("DOCUMENT_DETAILS_HEADER",trust.getName(),trust.getDisplayName(),Formatter.formatMessage(doc.getValue()));
        writeMessage("BLANK_LINE");
        
        //process issuers
        writeMessage("LIST_TRUSTED_ISSUERS");
        Issuers issuers = trust.getIssuers();
        // A null or empty issuer list writes a single-tab none marker instead.
        if(issuers != null && !issuers.getIssuer().isEmpty()){
          for(Issuer issuer : issuers.getIssuer()){
            writeMessage("SINGLE_TAB_NAME",issuer.getName());
            writeMessage("TOKEN_TYPE",issuer.getTokentype());
            writeMessage("BLANK_LINE");
            //process trusted keys
            writeMessage("LIST_TRUSTED_KEYS");
            TrustedKeysType trustedKeys = issuer.getTrustedKeys();
            // Trusted keys follow the same rule one level deeper; each key writes its id, key type
            // and value type.
            if(trustedKeys != null && !trustedKeys.getKeyIdentifier().isEmpty()){
              for(KeyIdentifierType key : trustedKeys.getKeyIdentifier()){
                writeMessage("KEY_ID",key.getValue());
                writeMessage("KEY_TYPE",key.getKeytype());
                writeMessage("VALUE_TYPE",key.getValuetype());
                writeMessage("BLANK_LINE");
              }
            } else {
              writeMessage("DOUBLE_TAB_NONE");
            }
          }
        } else {
          writeMessage("SINGLE_TAB_NONE");
        }
        writeMessage("BLANK_LINE");
        //process tokenattributerules
        writeMessage("LIST_TOKENATTRIBUTERULES");
        TokenAttributeRules attributeRules = trust.getTokenAttributeRules();
        // For each rule the identifier comes first, then the name-id filters when a name id
        // exists, then the other attributes with their filters.
        if(attributeRules != null && !attributeRules.getTokenAttributeRule().isEmpty()){
          for(TokenAttributeRule rule : attributeRules.getTokenAttributeRule()){
            writeMessage("DN",rule.getIdentifier());
            AttributeType nameId = rule.getNameId();
            if(nameId != null){
              writeMessage("NAME_ID");
              // A missing filter is replaced by a new FilterType, so the filter loop never
              // dereferences null.
              FilterType filter = null != nameId.getFilter() ? nameId.getFilter() : new FilterType();
              writeMessage("BLANK_LINE");
              writeMessage("LIST_FILTERS");
              for(String filterValue : filter.getValue()){
                // Each filter value, indented with four tabs, is passed as the pattern itself
                // rather than as a message key.
                writeMessage("\t\t\t\t"+filterValue);                
              }
              writeMessage("BLANK_LINE");
            }
            writeMessage("LIST_OTHER_ATTRIBUTES");
            AttributesType otherAttributes = rule.getAttributes();
            if(otherAttributes !=null && !otherAttributes.getAttribute().isEmpty()){
              for(AttributeType attr : otherAttributes.getAttribute()){
                writeMessage("DOUBLE_TAB_NAME", attr.getName());
                FilterType filter = null != attr.getFilter() ? attr.getFilter() : new FilterType();
                writeMessage("BLANK_LINE");
                writeMessage("LIST_FILTERS");
                for(String filterValue : filter.getValue()){
                  writeMessage("\t\t\t\t"+filterValue);                
                }                
                writeMessage("BLANK_LINE");
              }
            } else {
              writeMessage("DOUBLE_TAB_NONE");
            }
            writeMessage("BLANK_LINE");
          }
        } else {
          writeMessage("SINGLE_TAB_NONE");
        }
      }
    }
  }

  /**
   * Writes one line per entry whose status equals value exactly, showing the document name taken
   * from the parsed criterion's URI; if a key does not parse as a criterion, the whole key is
   * shown. Calling this once per status groups the output by status.
   */
  protected void listTokenIssuerTrustDocWithStatus(Map<String, String> statusMap, String value) {
    for (Entry<String, String> entry : statusMap.entrySet()) {
      if (entry.getValue().equals(value)) {
        try {
          SearchCriterion criterion = SearchCriterion.fromString(entry.getKey());
          String docName = getTokenIssuerTrustDocumentNameFromCriterion(criterion);
          writeMessage("LIST_TOKENISSUERTRUST_DOCS_STATUS",docName,Formatter.formatMessage(entry.getValue()));
        } catch (ParseException e) {
          writeMessage("LIST_TOKENISSUERTRUST_DOCS_STATUS", entry.getKey(), Formatter.formatMessage(entry.getValue()));
        }

      }
    }
    
  }
  
  /**
   * A null type returns null without a lookup, and an unknown type raises WSM-15066. That
   * exception is built without the client, so buffered messages stay in the buffer. The returned
   * name keeps the case it was stored with, which may differ from the argument.
   */
  protected String getPlatformName(String platformType) throws CommandLineException{
    ResourceInstance platform = null;
    if (null != platformType) {
      platform = retrievePlatform(platformType);
      if (null == platform) {
        throw new CommandLineException("WSM-15066", platformType);
      }
    }
    return null != platform ? platform.getName() : null;
  }
}
