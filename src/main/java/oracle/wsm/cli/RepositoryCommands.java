package oracle.wsm.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.MBeanServerConnection;

import oracle.wsm.cli.client.ArchiveCommandClient;
import oracle.wsm.cli.client.AuthorCommandClient;
import oracle.wsm.cli.client.ConfigurationCommandClient;
import oracle.wsm.cli.client.KeystoreCommandClient;
import oracle.wsm.cli.client.TokenIssuerTrustCommandClient;
import oracle.wsm.cli.util.Formatter;
import oracle.wsm.policymanager.IAlgorithmProcessor;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.resmgmt.constants.ResourceConstants;
import oracle.wsm.resources.ResourceManager;

/**
 * Class implementing the core repository commands for the WSMCLI client.
 */
public class RepositoryCommands
{
  /**
   * The bundle is loaded once at class load for the default locale. Later locale changes do not
   * affect these messages.
   */
  static public final ResourceBundle BUNDLE = ResourceManager.getBundle("cli", Locale.getDefault());
  private IDocumentManager manager;
  private MBeanServerConnection mbs = null;
  private String context = null;
  /**
   * The factory is a shared instance, so the session it holds is seen by every RepositoryCommands
   * object.
   */
  private SessionClientFactory factory = SessionClientFactory.getInstance();
  private TokenIssuerTrustCommandClient tokenIssuerTrustClient = null;
  private KeystoreCommandClient keystoreCommandClient = null;

  /**
   * Constructor receiving the document manager instance.
   * @param documentManager the document manager instance
   */
  public RepositoryCommands(IDocumentManager documentManager)
  {
    // A null manager is accepted here; beginRepositorySession refuses to start a session until one
    // is set.
    manager = documentManager;
  }

  /**
   * Abort the current repository session.
   * @return the list of messages
   */
  public List<String> abortRepositorySession() throws CommandLineException
  {
    ISessionClient session = factory.getSessionClient();
    if ( null == session )
      throw new CommandLineException("WSM-15013");
    // The factory session is cleared only after abort returns. If abort throws, the session stays
    // set and can still be described, committed or aborted again.
    List<String> result = session.abort();
    factory.setSessionClient(null);
    return result;
  }

  /**
   * Set what a policy set is attached to.
   * @param attachTo the attachment target
   * @return the result of the operation
   */
  public List<String> attachPolicySet(String attachTo) throws CommandLineException
  {
    // Requires a session; without one WSM-15014 is raised.
    return getAuthorCommandClientFromActiveSession().setPolicySetAttachTo(attachTo);
  }

  /**
   * Attach a policy.
   * @param uri the policy URI
   * @return the result of the operation
   */
  public List<String> attachPolicySetPolicy(String uri) throws CommandLineException
  { 
    return getAuthorCommandClientFromActiveSession().setPolicySetReference(uri, AuthorCommandClient.ReferenceStatus.ATTACH);
  }

  /**
   * Attach a policy.
   * @param uri the policy URI
   * @return the result of the operation
   */
  public List<String> attachResourcePolicy(String uri, 
                                           String moduleType, 
                                           String moduleName,
                                           String portType,
                                           String serviceName,
                                           String portName) throws CommandLineException
  { 
    return getAuthorCommandClientFromActiveSession().setResourceReference(uri, moduleType, moduleName, portType, serviceName, portName, AuthorCommandClient.ReferenceStatus.ATTACH);
  }

  /**
   * Begin a new repository session.
   * @return the confirmation message
   */
  public String beginRepositorySession() throws CommandLineException
  {
    // Only one session may exist at a time; a second begin fails with WSM-15015 and leaves the
    // existing session in place.
    ISessionClient session = factory.getSessionClient();
    if ( null == session )
    {
      // The new session is stored before the document manager is checked. When no manager is set,
      // it is cleared again before WSM-15098 is thrown, so a failed begin leaves no session
      // behind.
      factory.setSessionClient(new SessionClient());
      if ( manager == null )
      {
        factory.setSessionClient(null);
        throw new CommandLineException("WSM-15098");
      }
    }
    else
      throw new CommandLineException("WSM-15015");
    return BUNDLE.getString("REPO_SESSION_CREATED");
  }

  /**
   * Clone an existing policy set.
   * @param name the policy set name
   * @param source the source policy set
   * @param attachTo the type of document to which the policy set is to be attached
   * @param description the description
   * @param enable the status value
   * @return the result of the operation
   */
  public List<String> clonePolicySet(String name,
                                     String source,
                                     String attachTo,
                                     String description,
                                     Boolean enable) throws CommandLineException
  {
    // Without a session this reports WSM-15019 instead of the default WSM-15014.
    return getAuthorCommandClientFromActiveSession("WSM-15019").policySetClone(name, source, attachTo, description, enable);
  }

  /**
   * Commit an existing repository session.
   * @return the list of messages
   */
  public List<String> commitRepositorySession() throws CommandLineException
  {
    ISessionClient session = factory.getSessionClient();
    if ( null == session )
      throw new CommandLineException("WSM-15018");
    // The session is cleared only after commit returns. If commit throws, the session stays set in
    // the factory.
    List<String> result = session.commit();
    factory.setSessionClient(null);
    return result;
  }

  /**
   * Create a new policy set.
   * @param name the policy set name
   * @param type the type of document to which the policy set is to be attached
   * @param description the description
   * @param enable the status value
   * @return the result of the operation
   */
  public List<String> createPolicySet(String name,
                                      String type,
                                      String attachTo,
                                      String description,
                                      Boolean enable) throws CommandLineException
  {
    // Without a session this reports WSM-15017.
    return getAuthorCommandClientFromActiveSession("WSM-15017").policySetCreate(name, type, attachTo, description, enable);
  }

  /**
   * Delete an existing policy set.
   * @param name the policy set name
   * @return the result of the operation
   */
  public List<String> deletePolicySet(String name) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().policySetDelete(name);
  }

  /**
   * Describe the current repository session.
   * @return the session description
   */
  public List<String> describeRepositorySession() throws CommandLineException
  {
    ISessionClient session = factory.getSessionClient();
    if ( null == session )
      throw new CommandLineException("WSM-15014");
    // Describing reads the session without clearing it, unlike commit and abort.
    return session.describe();
  }

  /**
   * Detach a policy set policy.
   * @param uri the policy URI
   * @return the result of the operation
   */
  public List<String> detachPolicySetPolicy(String uri) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setPolicySetReference(uri, AuthorCommandClient.ReferenceStatus.DETACH);
  }

  /**
   * Detach a resource policy.
   * @param uri the policy URI
   * @return the result of the operation
   */
  public List<String> detachResourcePolicy(String uri, 
                                           String moduleType, 
                                           String moduleName,
                                           String portType,
                                           String serviceName,
                                           String portName) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setResourceReference(uri, moduleType, moduleName, portType, serviceName, portName, AuthorCommandClient.ReferenceStatus.DETACH);
  }

  /**
   * Describes the current configuration settings.
   * @param context the configuration document
   * @return the list of messages
   */
  public List<String> displayConfiguration(String context) throws CommandLineException
  {
    // A new configuration client is built on each call with the current document manager.
    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);
    return client.displayConfiguration(context);
  }

  /**
   * Display a policy set.
   * @param name the policy set to be displayed
   * @return the result of the operation
   */
  public List<String> displayPolicySet(String name) throws CommandLineException
  {
    // Displaying needs no session and uses the author session only if one is active.
    return getAuthorCommandClient().displayPolicySet(name);
  }

  /**
   * Display a resource.
   * @param resourceName the resource to be displayed
   * @return the result of the operation
   */
  public List<String> displayResource(String resourceName, 
                                      String resourceType, 
                                      String platformType, 
                                      String domainName) throws CommandLineException
  {
    return getAuthorCommandClient().displayResource(resourceName, resourceType, platformType, domainName);
  }

  /**
   * Enable/Disable a policy set.
   * @param enable the status value
   * @return the result of the operation
   */
  public List<String> enablePolicySet(boolean enable) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setPolicySetStatus(enable);
  }

  /**
   * Enable/Disable a policy set policy.
   * @param uri the policy URI
   * @param enable the status value
   * @return the result of the operation
   */
  public List<String> enablePolicySetPolicy(String uri, boolean enable) throws CommandLineException
  {
    // The boolean is mapped to ENABLE or DISABLE for the policy set reference.
    return 
      getAuthorCommandClientFromActiveSession()
        .setPolicySetReference(uri,(enable?AuthorCommandClient.ReferenceStatus.ENABLE:AuthorCommandClient.ReferenceStatus.DISABLE));
  }

  /**
   * Enable/Disable a resource policy.
   * @param uri the policy URI
   * @param enable the status value
   * @return the result of the operation
   */
  public List<String> enableResourcePolicy(String uri, 
                                           String moduleType, 
                                           String moduleName,
                                           String portType,
                                           String serviceName,
                                           String portName,
                                           boolean enable) throws CommandLineException
  {
    // The boolean is mapped to ENABLE or DISABLE for the resource reference.
    return
      getAuthorCommandClientFromActiveSession()
        .setResourceReference(uri, moduleType, moduleName, portType, serviceName, portName, 
                              (enable?AuthorCommandClient.ReferenceStatus.ENABLE:AuthorCommandClient.ReferenceStatus.DISABLE));
  }

  /**
   * Export documents and properties from the Oracle Web Services Manager repository to an archive file.
   * @param archive archive file to which specified Oracle Web Services Manager documents are exported
   * @param documents repository documents to be exported
   * @param expandReferences if true, referenced documents will be included
   * @return the list of messages
   */
  public List<String> exportRepository(File archive, 
                                       String[] documents,
                                       boolean expandReferences) throws CommandLineException
  {
    ArchiveCommandClient archiver = new ArchiveCommandClient(manager);
    // expandReferences adds referenced documents to the archive as well as the named ones.
    return archiver.exportDocuments(archive, documents, expandReferences);
  }

  /**
   * Import documents and properties from an archive file into Oracle Web Services Manager repository.
   * @param archive archive file that contains specified Oracle Web Services Manager documents to be imported
   * @param map map file containing the names of documents to be replaced
   * @param generateMapFile creates a map file without importing any contents
   * @return the list of messages
   */
  public List<String> importRepository(File archive, 
                                       File map, 
                                       boolean generateMapFile) throws CommandLineException
  {
    ArchiveCommandClient archiver = new ArchiveCommandClient(manager);
    // With generateMapFile set, only the map file is written from the archive and nothing is
    // imported.
    if ( generateMapFile )
      return archiver.generateMapFile(archive, map);
    else
      return archiver.importArchive(archive, map);
  }

  /**
   * List all the existing policy sets.
   * @param type the attached document type
   * @return the list of messages
   */
  public List<String> listPolicySets(String type) throws CommandLineException
  {
    return getAuthorCommandClient().listPolicySets(type);
  }

  /**
   * List all the existing resources.
   * @param resourceType the resource type
   * @return the list of messages
   */
  public List<String> listResources(String resourceType, 
                                    String resourceName, 
                                    String platformType, 
                                    String domainName) throws CommandLineException
  {
    return getAuthorCommandClient().listResources(resourceType, resourceName, platformType, domainName);
  }

  /**
   * Modify an existing policy set.
   * @param name the policy set to be modified
   * @return the result of the operation
   */
  public List<String> modifyPolicySet(String name) throws CommandLineException
  {
    // Selecting a policy set for change requires a session; later policy set edits apply to it.
    return getAuthorCommandClientFromActiveSession().policySetSelect(name);
  }

  /**
   * Modify an existing resource.
   * @param resourceName the resource name
   * @return the result of the operation
   */
  public List<String> modifyResource(String resourceName, 
                                     String resourceType, 
                                     String platformType, 
                                     String domainName) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().modifyResource(resourceName, resourceType, platformType, domainName);                              
  }

  /**
   * Register a WS resource.
   * @param resourceName the resource name
   * @param resourceType the resource type
   * @param platformType the platform type
   * @param domainName the domain name
   * @return the result of the operation
   */
  public List<String> registerResource(String resourceName, 
                                       String resourceType, 
                                       String platformType, 
                                       String domainName) throws CommandLineException
  {
    // Without a session this reports WSM-15060.
    return getAuthorCommandClientFromActiveSession("WSM-15060")
      .registerResource(resourceName, resourceType, platformType, domainName);
  }

  /**
   * Register a WS sub-resource.
   * @param moduleType the mobule type
   * @param moduleName the module name
   * @param portType the port type
   * @param serviceName the service name
   * @param portName the port name
   * @return the result of the operation
   */
  public List<String> registerSubResource(String moduleType, 
                                          String moduleName, 
                                          String portType, 
                                          String serviceName, 
                                          String portName) throws CommandLineException
  {
    // Without a session this reports WSM-15062.
    return getAuthorCommandClientFromActiveSession("WSM-15062")
      .registerSubResource(moduleType, moduleName, portType, serviceName, portName);
  }

  /**
   * Sets new configuration setting.
   * @param context the configuration document
   * @param category the configuration type
   * @param propertyName the configuration property
   * @param group the configuration groups
   * @param value the new configuration settings
   * @return the list of messages
   */
  public List<String> setConfiguration(String context,
                                       String category,
                                       String propertyName,
                                       String group,
                                       String[] value) throws CommandLineException
  {
    // A new configuration client is built on each call; value may hold several entries for one
    // property.
    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);
    return client.setConfiguration(context, category, propertyName, group, value);
  }

  /**
   * Set the document manager instance.
   * @param manager
   */
  public void setDocumentManager(IDocumentManager manager)
  {
    // Replacing the manager does not rebuild an author session already stored in the factory.
    this.manager = manager;
  }

  /**
   * Set the MBeanServerConnection instance.
   * @param mbs
   */
  public void setMBeanServerConnection(MBeanServerConnection mbs)
  {
    // The connection is read only when the trust or keystore client is first built.
    this.mbs = mbs;
  }

  /**
   * Set the current context.
   * @param context
   */
  public void setCurrentContext(String context)
  {
    // This context is the configuration document checked for the token issuer trust property.
    this.context = context; 
  }

  /**
   * Set the description of a policy set.
   * @param description the description
   * @return the result of the operation
   */
  public List<String> setPolicySetDescription(String description) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setPolicySetDescription(description);
  }

  /**
   * Set the constraint of a policy set.
   * @param expression the expression
   * @return the result of the operation
   */
  public List<String> setPolicySetConstraint(String expression) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setPolicySetConstraint(expression);
  }

  /**
   * Overrides one property of a referenced policy in the selected policy set; requires a session.
   */
  public List<String> setPolicySetPolicyOverride(String uri, String name, String value) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setPolicySetPolicyOverride(uri, name, value);
  }

  /**
   * Sets a field on the resource selected in the session, scoped by the module and port arguments;
   * requires a session.
   */
  public List<String> setResourceField(String fieldName, 
                                       String[] fieldValue, 
                                       String moduleType, 
                                       String moduleName,
                                       String portType,
                                       String serviceName,
                                       String portName) throws CommandLineException
  {
    return 
      getAuthorCommandClientFromActiveSession()
        .setResourceField(fieldName, fieldValue, moduleType, moduleName, portType, serviceName, portName); 
  }

  /**
   * Overrides one property of a policy attached to the selected resource, scoped by the module and
   * port arguments; requires a session.
   */
  public List<String> setResourcePolicyOverride(String policyURI, 
                                                String propertyName, 
                                                String propertyValue, 
                                                String moduleType, 
                                                String moduleName,
                                                String portType,
                                                String serviceName,
                                                String portName) throws CommandLineException
  {
    return 
      getAuthorCommandClientFromActiveSession()
        .setResourcePolicyOverride(policyURI, propertyName, propertyValue, moduleType, moduleName, portType, serviceName, portName); 
  }

  /**
   * Unregister a WS resource.
   * @param type the resource type
   * @param name the resource name
   * @param platform the platform type
   * @param domain the domain name
   * @return the result of the operation
   */
  public List<String> unregisterResource(String name, 
                                         String type, 
                                         String platform, 
                                         String domain) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().unregisterResource(name, type, platform, domain);
  }

  /**
   * Unregister a WS sub-resource.
   * @param moduleType the mobule type
   * @param moduleName the module name
   * @param portType the port type
   * @param serviceName the service name
   * @param portName the port name
   * @return the result of the operation
   */
  public List<String> unregisterSubResource(String moduleType, 
                                            String moduleName, 
                                            String portType, 
                                            String serviceName, 
                                            String portName) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().unregisterSubResource(moduleType, moduleName, portType, serviceName, portName);
  }

  /**
   * Validate a policy set.
   * @param name the policy set to be validated
   * @return the result of the operation
   */
  public List<String> validatePolicySet(String name) throws CommandLineException
  {
    // Validation needs no session and uses the author session only if one is active.
    return getAuthorCommandClient().policySetValidate(name);
  }


  /**
   * Set trusted DN's for saml.sv issuer.
   * @param issuer the issuer name
   * @return the list of messages
   */

  private List<String> setSamlSvTrustedDns(String issuer, String trustedDns[]) throws CommandLineException
  {
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",this);

    // These private helpers use tokenIssuerTrustClient directly. They rely on the public command
    // that calls them having already built it.
    Map<String,String[]> dns = tokenIssuerTrustClient.getSamlSvTrustedDns();

    // An empty map from the client is replaced by a new map before the put. The put replaces any
    // DNs already held for the issuer instead of merging, so the whole DN list must be given each
    // time.
    if (dns == null || dns.isEmpty()) 
      dns = new HashMap<String,String[]>();

    dns.put(issuer, trustedDns);

    return tokenIssuerTrustClient.setSamlSvTrustedDns(dns);
  }

  /**
   * Set trusted DN's for saml.hok issuer.
   * @param issuer the issuer name
   * @return the list of messages
   */

  private List<String> setSamlHokTrustedDns(String issuer, String trustedDns[]) throws CommandLineException
  {
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",this);

    Map<String,String[]> dns = tokenIssuerTrustClient.getSamlHokTrustedDns();

    // Only a null map is replaced here. The put still replaces the issuer's DNs rather than adding
    // to them.
    if (dns == null)
      dns = new HashMap<String,String[]>();

    dns.put(issuer, trustedDns);

    return (tokenIssuerTrustClient.setSamlHokTrustedDns(dns));
  }


  /**
   * Get trusted DN for saml.sv issuer.
   * @param issuer the token issuer name
   * @return the List of trusted DNs for the issuer
   */

  private List<String> getSamlSvTrustedDns(String issuer) throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlSvTrustedDns();

    List<String> dns = null;

    // Returns null when no saml.sv trust is configured at all, and an empty list when the issuer
    // has no entry.
    if (trustedDns != null && !trustedDns.isEmpty())
    {
      dns = new ArrayList<String>();

      String[] dnsArray = trustedDns.get(issuer);

      if (dnsArray != null)
      {
        // The issuer's DNs are copied into the list in their stored order.
        for(String dn : dnsArray)
        {
          dns.add(dn);
        }
      }
    }
    return (dns);
  }

  /**
   * return the list of saml sv issuers
   */

  private List<String> getSamlSvTrustedIssuers() throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlSvTrustedDns();

    List<String> issuers = null;

    // Returns null when no map exists. Otherwise the issuers follow the order of the map's key
    // set.
    if (trustedDns != null)
    {
      issuers = new ArrayList<String>();

      Set<String> keys = trustedDns.keySet();

      for(String key : keys)
      {
        issuers.add(key);
      }
    }
    return (issuers);
  }

  /**
   * Get trusted DNs for saml.hok issuer.
   * @param issuer the saml hok issuer name
   * @return the List of trusted DNs for the issuer
   */

  private List<String> getSamlHokTrustedDns(String issuer) throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlHokTrustedDns();

    List<String> dns = null;

    // Returns null only when the client has no map. An empty map or an unknown issuer gives an
    // empty list.
    if (trustedDns != null)
    {
      dns = new ArrayList<String>();

      String[] dnsArray = trustedDns.get(issuer);

      if (dnsArray != null)
      {
        for(String dn : dnsArray)
        {
          dns.add(dn);
        }
      }
    }

    if ( ( dns == null) || dns.isEmpty())
    {
      List<String> messages = new ArrayList<String>();
      messages.add("GET_SAML_TRUSTED_DNS_RETURNS_NO_ENTRY");
    }

    return (dns);
  }

  /**
   * return the list of saml hok issuers
   */

  private List<String> getSamlHokTrustedIssuers() throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlHokTrustedDns();

    List<String> issuers = null;

    // Returns null when no map exists. Otherwise the issuers follow the order of the map's key
    // set.
    if (trustedDns != null)
    {
      issuers = new ArrayList<String>();

      Set<String> keys = trustedDns.keySet();

      for(String key : keys)
      {
        issuers.add(key);
      }
    }
    return (issuers);
  }

  /**
   * Delete a saml sv token issuer input parameters
   * alias
   */

  private List<String> deleteSamlSvTokenIssuer(String issuer) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    // A null, empty or blank issuer is rejected before any read.
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",this);

    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlSvTrustedDns();

    // The map is written back whether or not the issuer was present. The setter runs even when
    // nothing was removed, and receives null when the client returned no map.
    if (trustedDns != null && trustedDns.containsKey(issuer))
    {
      trustedDns.remove(issuer);
    }
    messages = tokenIssuerTrustClient.setSamlSvTrustedDns(trustedDns);
    return (messages);
  }

  /**
   * Delete a saml hok token issuer input parameters
   * alias
   */

  private List<String> deleteSamlHokTokenIssuer(String issuer) throws CommandLineException
  {
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",this);

    List<String> messages = new ArrayList<String>();

    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getSamlHokTrustedDns();

    // Here the map is written back only when the issuer was present. Otherwise an empty list is
    // returned without any write.
    if (trustedDns != null && trustedDns.containsKey(issuer))
    {
      trustedDns.remove(issuer);
      messages = tokenIssuerTrustClient.setSamlHokTrustedDns(trustedDns);
    }

    return (messages);
  }

  /**
   * Set token attributes to be used for name token mapping
   * input parameters
   *  dn - Subject Distinguished Name of a Token Issuer
   * attrName - Token attribute name
   * filters - Values that are to be compared with token attributes to determine if an inbound token is valid and the rules should be used
   */

  public List<String> setTokenAttributeFilters(String dn, String attrName, String[] filters) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    if (dn != null && attrName != null)
    {
      // The trust client is built lazily from the connection given to setMBeanServerConnection, so
      // that connection must be set before the first trust command. A later connection change does
      // not replace a client already built.
      if (tokenIssuerTrustClient == null)
      {
        tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
      }

      ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

      // When the token issuer trust property is configured for the current context, trust settings
      // live in a repository document and change through the active author session. Otherwise they
      // are read and written directly through the MBean server client. Every trust command below
      // makes this same choice on each call.
      boolean useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);

      if (useRepositoryTrustDocument)
      {
        List<String> filterValues = new ArrayList<String>();

        // A null filter array is sent to the repository as an empty list.
        if(null!=filters)  
          for(String filter : filters)
            filterValues.add(filter);
       
        messages = getAuthorCommandClientFromActiveSession().setTokenIssuerTrustAttributeFilter(dn,attrName,filterValues);
      }
      else
      {
        // This is read-modify-write: the whole DN-to-attribute map is fetched, one entry is
        // changed, and the whole map is written back, so filters for other DNs and attributes are
        // kept. A null map from the client starts an empty one.
        Map<String, Map<String, String[]>> dnFilters = tokenIssuerTrustClient.getTokenAttributesFilters();

        if (dnFilters == null)
          dnFilters = new HashMap<String, Map<String, String[]>>();

        Map<String, String[]> attrFilters = dnFilters.get(dn);

        if (attrFilters == null)
          attrFilters = new HashMap<String, String[]>();

        // A null or empty filter array removes the attribute's filters instead of storing an empty
        // array. For example, filters ["a","b"] store both values under attrName, while [] deletes
        // attrName for this DN.
        if (filters != null && filters.length >= 1 )
        {
          attrFilters.put(attrName, filters);
        }   
        else
        {
          attrFilters.remove(attrName);
        }

        // The DN entry is written back even when its attribute map has just become empty.
        dnFilters.put(dn,attrFilters);

        messages = tokenIssuerTrustClient.setTokenAttributesFilters(dnFilters);
      }
    }
    else
    {
      // Both dn and attrName are required, whichever store is used.
      throw new CommandLineException("INVALID_DN_AND_ATTRIBUTE_NAME", this);
    }

    return (messages);
  }

  /**
   * Set saml token attributes mapping
   *
   */

  public List<String> setTokenAttributeMappings(String dn, String attrName, String userAttribute, String userMappingAttribute) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    if (dn != null && attrName != null)
    {
      if (tokenIssuerTrustClient == null)
      {
        tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
      }

      ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

      boolean useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);


      if(useRepositoryTrustDocument)
      {
        messages = getAuthorCommandClientFromActiveSession().setTokenIssuerTrustAttributeMapping(dn,attrName,userAttribute,userMappingAttribute);
      }
      else
      {
        // The mappings are handled as a three-level map: DN, then token attribute, then the keys
        // "user-attribute" and "user-mapping-attribute". The whole structure is fetched and
        // written back.
        Map<String, Map<String, Map<String,String>>> dnMappings = tokenIssuerTrustClient.getTokenAttributesMappings();

        if (dnMappings == null)
          dnMappings = new HashMap<String, Map<String, Map<String,String>>>();

        Map<String, Map<String,String>> attrMappings = dnMappings.get(dn);

        if (attrMappings == null)
          attrMappings = new HashMap<String, Map<String,String>>();

        Map<String,String> mapping = attrMappings.get(attrName);

        // Each non-null argument overwrites only its own key. Calling with userAttribute "mail"
        // and a null userMappingAttribute keeps any existing "user-mapping-attribute" value.
        // Passing both as null removes the whole mapping for the attribute.
        if (userAttribute != null || userMappingAttribute != null)
        {
          if (mapping == null)
             mapping = new HashMap<String,String>();

          if (userAttribute != null)
            mapping.put("user-attribute",userAttribute);

          if (userMappingAttribute != null)
            mapping.put("user-mapping-attribute",userMappingAttribute);

          attrMappings.put(attrName,mapping);
        }
        else if (mapping != null)
        {
          attrMappings.remove(attrName);
        }

        // The DN entry is written back even when it holds no mappings after a removal.
        dnMappings.put(dn,attrMappings);

        messages = tokenIssuerTrustClient.setTokenAttributesMappings(dnMappings);
      }
    }
    else
    {
      throw new CommandLineException("INVALID_DN_AND_ATTRIBUTE_NAME", this);
    } 

    return (messages);
  }  

  /**
   * Delete token attribute rule 
   *
   */

  public List<String> deleteTokenAttributeRule(String dn) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);

    if(useRepositoryTrustDocument)
    {
      messages = getAuthorCommandClientFromActiveSession().deleteTokenIssuerTrustAttributeRule(dn);
    }
    else
    {
      Map<String, Map<String, String[]>> tokenAttrsFilters = tokenIssuerTrustClient.getTokenAttributesFilters();
      Map<String, Map<String, Map<String,String>>> tokenAttrsMappings = tokenIssuerTrustClient.getTokenAttributesMappings();

      // Filters and mappings for the DN are removed and written separately. Each write happens
      // only when that map held the DN, and the messages from both writes are joined. A DN in
      // neither map gives an empty list and no write.
      if (tokenAttrsFilters != null && tokenAttrsFilters.containsKey(dn))
      {
        tokenAttrsFilters.remove(dn);
        messages.addAll(tokenIssuerTrustClient.setTokenAttributesFilters(tokenAttrsFilters));
      }

      if (tokenAttrsMappings != null && tokenAttrsMappings.containsKey(dn))
      {
        tokenAttrsMappings.remove(dn);
        messages.addAll(tokenIssuerTrustClient.setTokenAttributesMappings(tokenAttrsMappings));
      }
    }

    return (messages);
  }

  /**
   * set trusted dn for JWT Issuer
   *
   */
  private List<String> setJwtTrustedDns(String issuer, String trustedDns[]) throws CommandLineException
  {
    // A null, empty or blank issuer is rejected before the map is read.
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",this);

    Map<String,String[]> dns = tokenIssuerTrustClient.getJwtTrustedIssuerDns();

    // An empty map is replaced by a new one; the put replaces the issuer's DNs instead of merging.
    if (dns == null || dns.isEmpty())
      dns = new HashMap<String,String[]>();

    dns.put(issuer, trustedDns);

    return (tokenIssuerTrustClient.setJwtTrustedIssuerDns(dns));
  } 
  /**
   * get list of trusted DNs for JWT issuers
   *
   */
  private List<String> getJwtTrustedDns(String issuer) throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getJwtTrustedIssuerDns();

    // Always returns a non-null list, which is empty for an unknown issuer or when nothing is
    // configured.
    List<String> dns = new ArrayList<String>();

    if (trustedDns != null)
    {
      String[] dnsArray = trustedDns.get(issuer);
      if (dnsArray != null && dnsArray.length > 0)
        dns.addAll(java.util.Arrays.asList(dnsArray));
    }

    return (dns);
  } 

  /**
   * get list of all jwt trusted dns issuers
   *
   */
  private List<String> getJwtTrustedDnIssuers() throws CommandLineException
  {
    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getJwtTrustedIssuerDns();

    List<String> issuers = null;

    // Returns null when no map exists. Otherwise the issuers follow the order of the map's key
    // set.
    if (trustedDns != null)
    {
      issuers = new ArrayList<String>();

      Set<String> keys = trustedDns.keySet();

      for(String key : keys)
      {
        issuers.add(key);
      }
    }

    return (issuers);
  } 

  /**
   * delete a token issuer from JWT Trusted dns
   *
   */
  private List<String> deleteJwtTrustedDnsIssuer(String issuer) throws CommandLineException
  {
    if (issuer == null || issuer.trim().isEmpty())
     throw new CommandLineException("INVALID_ISSUER",issuer);

    Map<String,String[]> trustedDns = tokenIssuerTrustClient.getJwtTrustedIssuerDns();

    // An issuer missing from an existing map is rejected with INVALID_ISSUER. When no map exists,
    // the null map is still passed to the setter.
    if (trustedDns != null)
    {
      if (!trustedDns.containsKey(issuer))
        throw new CommandLineException("INVALID_ISSUER",issuer);

      trustedDns.remove(issuer);
    }

    // The setter's own messages are not returned; the caller always gets the single success
    // message.
    tokenIssuerTrustClient.setJwtTrustedIssuerDns(trustedDns);

    List<String> messages = new ArrayList<String>();

    messages.add(Formatter.formatMessage("DELETE_JWT_TRUSTED_ISSUERS_SUCCESS"));

    return (messages);
  } 

  /**
   * Revoke the Web Services Manager's token issuer trust configuration
   * input parameters excludeIssuers - issuers to be kept
   */
  public List<String> revokeTokenIssuerTrust( List<String> excludeIssuers) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);

    if ( useRepositoryTrustDocument)
    {
      // excludeIssuers names issuers kept by the revoke; both paths receive the list unchanged.
      messages = getAuthorCommandClientFromActiveSession().revokeTokenIssuerTrust(excludeIssuers);
    }
    else
    {
      messages = tokenIssuerTrustClient.revokeTokenIssuerTrust(excludeIssuers);
    }

    return (messages);
  }

  /**
   * Export all the token issuer trust configurations to a file
   * @param trustFileLoc exports all the saml and jwt token issuer trust
   * configuration: saml.sv, saml.hok and jwt.token into a trust document
   */

  public List<String> exportTokenIssuerTrustConfigurations(String trustFileLoc, List<String> excludeIssuers) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
            tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);

    if (useRepositoryTrustDocument)
    {
      // Both paths receive the same file location and exclusion list.
      messages = getAuthorCommandClientFromActiveSession().exportTokenIssuerTrustConfigurations(trustFileLoc,excludeIssuers);
    }
    else
    {
      messages = tokenIssuerTrustClient.exportTokenIssuerTrustConfigurations(trustFileLoc,excludeIssuers);
    }

    return (messages);
  }


  /**
   * Import all the token issuer trust configurations from a file
   * @param trustFileLoc token issuer trust chain file location
   */

  public List<String> importTokenIssuerTrustConfigurations(String trustFileLoc) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
        client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);

    if (useRepositoryTrustDocument)
    {
      // The repository path needs an active session; the MBean path does not.
      messages = getAuthorCommandClientFromActiveSession().importTokenIssuerTrustConfigurations(trustFileLoc);
    }
    else
    {
      messages = tokenIssuerTrustClient.importTokenIssuerTrustConfigurations(trustFileLoc);
    }

    return (messages);
  }


  /**
   * Use the exportJKSCertificate command to export a certificate from a file-based
   * JKS keystore to a file.
   * Input parameters alias - alias of certificate to be exported
   * certFileLoc - File path of the certificate file
   * type - type of certificate file;
   */

  public List<String> exportJKSCertificate(String alias, String certFileLoc, String type) throws CommandLineException
  {
    // The keystore client is built lazily from the current connection and kept for later keystore
    // commands.
    if (keystoreCommandClient == null)
    {
      keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return keystoreCommandClient.exportJKSCertificate(alias,certFileLoc,type);
  }

  /**
   * Use the importJKSCertificate command to import a X.509 certificate chain.
   * Input parameters alias - alias of certificate to be imported
   * certFileLoc - File path of the certificate file
   * type - type of certificate file;
   */
  public List<String> importJKSCertificate(String alias, String certFileLoc, String type, String password) throws CommandLineException
  {
    if (keystoreCommandClient == null)
    {
      keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return (keystoreCommandClient.importJKSCertificate(alias,certFileLoc,type, password));
  }

  /**
   * Use the listJKSKeystoreAliases command to list all the certificate aliases that
   * are present in the file-based JKS keystore.
   */

  public List<String> listJKSKeystoreAliases() throws CommandLineException
  {
    if (keystoreCommandClient == null)
    {
      keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return (keystoreCommandClient.listJKSKeystoreAliases());
  }


  /**
   * Use the printJKSCertificate command to print the certificate of a keyStore alias.
   * Input parameters alias - alias of a certificate in the keystore
   */

  public List<String> printJKSCertificate(String alias) throws CommandLineException
  {
    if (keystoreCommandClient == null)
    {
      keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return keystoreCommandClient.displayJKSCertificate(alias);
  }

  /**
   * Use the deleteJKSKeyStoreEntry command to remove an entry from the
   * file-based JKS keystore.
   * Input parameters alias - alias of a certificate to be deleted
   */

  public List<String> deleteJKSKeyStoreEntry(String alias) throws CommandLineException
  {
    if (keystoreCommandClient == null)
    {
      keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return keystoreCommandClient.deleteJKSKeyStoreEntry(alias); 
  }

  /**
   * Use the deleteJKSKeyStoreEntries command to remove entries from the
   * file-based JKS keystore excluding aliases.
   *
   */

  public List<String> deleteJKSKeyStoreEntries(List<String> excludeAliases) throws CommandLineException
  {
    if (keystoreCommandClient == null)
    {
       keystoreCommandClient = new KeystoreCommandClient(mbs);
    }

    return (keystoreCommandClient.deleteJKSKeyStoreEntries(excludeAliases));
  }

  /**
   * Creates a new token issuer trust document.
   * @param name document name
   * @param displayName display name for metadocument
   */
  public List<String> createTokenIssuerTrustDocument(String name, String displayName) throws CommandLineException
  {
    // Trust documents can only be created inside a session.
    return getAuthorCommandClientFromActiveSession().createTokenIssuerTrustDocument(name, displayName);
  }

  /**
   * Select an existing token issuer trust document to use for setting trust.
   * @param name the name of the token issuer trust document
   */
  public List<String> selectTokenIssuerTrustDocument(String name) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().selectTokenIssuerTrustDocument(name);
  }

  /**
   * Deletes a token issuer trust document.
   * @param name the name of the token issuer trust document
   */
  public List<String> deleteTokenIssuerTrustDocument(String name) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().deleteTokenIssuerTrustDocument(name);
  }

  /**
   * List all token issuer trust documents.
   * @param name the name of the underlying token issuer trust document
   * @param detail whether to show details
   */
  public List<String> listTokenIssuerTrustDocuments(String name, String detail) throws CommandLineException
  {
    // Boolean.parseBoolean is true only for "true" in any letter case. Null or any other text gives
    // false.
    boolean showDetail = Boolean.parseBoolean(detail);

    // Listing uses the non-session client, so no session is required.
    return getAuthorCommandClient().listTokenIssuerTrustDocuments(name, showDetail);
  }

  /**
   * Set token issuer trust document's display name.
   * @param displayName the name of the token issuer trust document to be used as display name
   */
  public List<String> setTokenIssuerTrustDisplayName(String displayName) throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession().setTokenIssuerTrustDisplayName(displayName);
  }

  /**
   * Set token issuer trust.
   * @param type type of token issuer trust to be set
   * @param issuer the token issuer name
   * @param trustedDns the trusted DNs for the issuer
   */
  public List<String> setTokenIssuerTrust(String type, String issuer, List<String> trustedDns) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();


    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
      client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);


    if (useRepositoryTrustDocument)
    {
      messages = getAuthorCommandClientFromActiveSession().setTokenIssuerTrust(type,issuer,trustedDns);
    }
    else
    {
      // The list is copied into an array for the MBean client. A null list stays null and is
      // stored as that issuer's DN value.
      String[] dnArray = null;

      if(null!=trustedDns)
      {
        dnArray = new String[trustedDns.size()];

        trustedDns.toArray(dnArray);
      }

      // Only "dns.sv", "dns.hok" and "dns.jwt" are accepted here; any other type raises WSM-15095
      // naming the command. On the repository path the type is passed on unchecked.
      if ("dns.sv".equals(type)) 

        messages = setSamlSvTrustedDns(issuer,dnArray);
      else if ("dns.hok".equals(type))

        messages = setSamlHokTrustedDns(issuer, dnArray);
      else if ("dns.jwt".equals(type))
        
        messages = setJwtTrustedDns(issuer, dnArray);
      else  
        throw new CommandLineException("WSM-15095", type,"setWSMTokenIssuerTrust"); 
    }

    return messages;
  }

  /**
   * Delete token issuer trust.
   * @param type type of token issuer trust to be deleted
   * @param issuer the token issuer name
   */
  public List<String> deleteTokenIssuerTrust(String type, String issuer) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
      client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);


    if (useRepositoryTrustDocument)
    {
      messages = getAuthorCommandClientFromActiveSession().deleteTokenIssuerTrust(type,issuer);
    }
    else
    {
      // Same three type strings as for setting trust; others raise WSM-15095 with the delete
      // command's name.
      if ("dns.sv".equals(type)) 

        messages = deleteSamlSvTokenIssuer(issuer);
      else if ("dns.hok".equals(type))

        messages = deleteSamlHokTokenIssuer(issuer);
      else if ("dns.jwt".equals(type))
        
        messages = deleteJwtTrustedDnsIssuer(issuer);
      else
         throw new CommandLineException("WSM-15095", type,"deleteWSMTokenIssuerTrust");
    }

    return messages;
  }

  /**
   * Use the displayTokenIssuerTrust command to display the trusted DNS's for token
   * issuers for a particular type of token
   * Input parametes
   * type - type of token issuer trust which needs to be displayed.
   */

  public List<String> displayTokenIssuerTrust(String type, String issuer) throws CommandLineException
  {
    List<String> messages = new ArrayList<String>();

    boolean useRepositoryTrustDocument;

    if (tokenIssuerTrustClient == null)
    {
      tokenIssuerTrustClient = new TokenIssuerTrustCommandClient(mbs);
    }

    ConfigurationCommandClient client = new ConfigurationCommandClient(manager);

    useRepositoryTrustDocument =
      client.isPropertyConfigured(context, ResourceConstants.Property.TOKENISSUERTRUST_NAME);


    if (useRepositoryTrustDocument)
    {
      messages = getAuthorCommandClientFromActiveSession().displayTokenIssuerTrust(type,issuer);
    }
    else
    {
      // A null issuer lists the configured issuers; otherwise the DNs for that issuer are
      // returned. The result can be null when no trust of that type exists.
      if ("dns.sv".equals(type))  
      {
        if(null==issuer)
          messages = getSamlSvTrustedIssuers();
        else
          messages = getSamlSvTrustedDns(issuer);
      }
      else if ("dns.hok".equals(type))
      {
        if(null==issuer)
          messages = getSamlHokTrustedIssuers();
        else
          messages = getSamlHokTrustedDns(issuer);
      }
      else if ("dns.jwt".equals(type))
      {
        if(null==issuer)
          messages = getJwtTrustedDnIssuers();
        else
          messages = getJwtTrustedDns(issuer);
      }
      else
      {
        throw new CommandLineException("WSM-15095", type, "displayWSMTokenIssuerTrust");
      }
    }

    return messages;
  }


  /**
   * Get the current session and verify if it is active and the correct one.
   * @return the session
   */
  private AuthorCommandClient getAuthorCommandClientFromActiveSession(String msgid) throws CommandLineException
  {
    // The session held by the shared factory is used by every command. Commands that change
    // documents get their author client here, so all of their edits go through the same session.
    ISessionClient session = factory.getSessionClient();

    // With no session at all, the caller's message id is thrown, which lets each command report
    // its own error. The no-argument overload passes WSM-15014.
    if ( null == session )
      throw new CommandLineException(msgid);

    // An active session of another kind is not an author session. WSM-15097 is raised instead of
    // replacing it, so that session stays in the factory untouched.
    if ( session.isActive() )
    {
      if ( !(session instanceof AuthorCommandClient) )
        throw new CommandLineException("WSM-15097");
    }
    else
    {
      // A session that exists but is no longer active is replaced by a fresh author session built
      // on the current document manager. It is stored back in the factory, so later commands reuse
      // this instance.
      session = new AuthorCommandClient(manager);
      factory.setSessionClient(session);
    }

    return (AuthorCommandClient)session;
  }

  /**
   * Get the current session and verify if it is active and the correct one.
   * @return the session
   */
  private AuthorCommandClient getAuthorCommandClientFromActiveSession() throws CommandLineException
  {
    return getAuthorCommandClientFromActiveSession("WSM-15014");
  }

  /**
   * Get the current session and verify if it is valid.
   * @return the session
   */
  private AuthorCommandClient getAuthorCommandClient()
  {
    // Read-only commands reuse the active author session when there is one. Otherwise a throwaway
    // client is built on the document manager and never stored in the factory, so reading never
    // starts or replaces a session.
    ISessionClient session = factory.getSessionClient();

    if ( null == session || !(session.isActive()) || !(session instanceof AuthorCommandClient) )
      session = new AuthorCommandClient(manager);

    return (AuthorCommandClient)session;
  }


  /**
   * Uses the non-session client, so no session is required; the processor and attachment map are
   * passed on unchanged.
   */
  public  List<String> getDetachablePolicies(IAlgorithmProcessor iap, String policySubject, Map<String,Map<String,String>> directAttachments) throws CommandLineException
  {
    return getAuthorCommandClient().getDetachablePolicies(iap, policySubject, directAttachments);
  }

}
