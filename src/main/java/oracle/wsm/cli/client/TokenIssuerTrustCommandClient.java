/*
 * Reads and writes token issuer trust settings through an MBean server connection: the SAML
 * sender-vouches and holder-of-key trusted DNs, the JWT trusted issuers (DN lists and symmetric
 * key names), and per-DN token attribute filters and mappings. Java maps are packed into nested
 * open-type TabularData, built from the static types below, before setAttribute, and unpacked by
 * the getMap… helpers after getAttribute. Export gathers every kind into one TokenIssuerTrust
 * object and marshals it to a file, and import unmarshals a file and merges it into what the
 * server holds. Each write replaces a whole MBean attribute, so merges are read-modify-write. The
 * connection constructor must set mbsConnection and run init to find oname before any of this
 * works.
 */
package oracle.wsm.cli.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.xml.bind.JAXBException;

import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;
import oracle.wsm.cli.CommandLineClient;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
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

/**
 * This class provides support for managing token issuer trust configurations:
 * <ul>
 *   <li>SAML holder-of-key trusted DNs</li>
 *   <li>SAML sender-vouches trusted DNs</li>
 *   <li>JWT token issuers (trusted DNs and symmetric keys)</li>
 * </ul>
 * <p>It also manages the token attribute filters and mappings of the trusted DNs.</p>
 * <p>The 'oname' attribute is used to get the corresponding MBean for Policy Accessor.</p>
 */
public class TokenIssuerTrustCommandClient extends CommandLineClient {
    /**
     * Used both as the logger name and as the source class in the entering/exiting trace calls.
     */
    private final static String CLASSNAME =
        TokenIssuerTrustCommandClient.class.getName();

    /**
     * FINE messages below are guarded by isLoggable, so their string concatenation runs only when
     * that level is enabled.
     */
    private final static Logger LOGGER = Logger.getLogger(CLASSNAME);
    
    // internal names used to get and set trust configuration
    protected final static String SAML_SV_TRUST_DNS  = "SamlSvTrustedDns";
    /**
     * The SAML names are MBean attribute names on oname; the public SV and HOK setters and getters
     * pass one of them to setSamlTrustedDns or getSamlTrustedDns, which use it as the attribute to
     * write or read.
     */
    protected final static String SAML_HOK_TRUST_DNS = "SamlHokTrustedDns";
    /**
     * Attribute holding, per DN, a table of attribute name to filter values.
     */
    protected final static String TOKEN_ATTRIBUTES_FILTERS  = "TokenAttributesFilters";
    /**
     * Attribute holding, per DN, attribute name to a small String map of mapping names and values.
     */
    protected final static String TOKEN_ATTRIBUTES_MAPPINGS= "TokenAttributesMappings";

    // constants for CompositeTypes and TabularType
    protected final static String[] MAP_ITEM_NAMES = {"key", "value"};
    /**
     * Row type with a String key and a String[] value. It is used for SAML DN rows, for the inner
     * rows of the filters, and for the inner rows of the JWT issuers.
     */
    protected final static CompositeType STRING_ARRAY_MAP_ENTRY_TYPE;
    /**
     * Table of StringArrayMapEntry rows indexed by "key" alone, so each key occurs once per table;
     * a second put with the same key makes TabularDataSupport throw KeyAlreadyExistsException.
     */
    protected final static TabularType STRING_ARRAY_MAP_TYPE;
    /**
     * Row whose value is a whole STRING_ARRAY_MAP_TYPE table, giving two levels, for example DN ->
     * attribute -> filter values, or issuer -> dns.jwt/sks.jwt -> values.
     */
    protected final static CompositeType STRING_ARRAY_MAP_MAP_ENTRY_TYPE;
    /**
     * Outer table of the two-level string-array maps; used for TokenAttributesFilters and
     * JwtTrustedIssuers.
     */
    protected final static TabularType STRING_ARRAY_MAP_MAP_TYPE;
    /**
     * Row type with a String key and a String value, the innermost level of the mappings.
     */
    protected final static CompositeType STRING_MAP_ENTRY_TYPE;
    /**
     * Table of String-to-String rows; one holds the user-attribute and user-mapping-attribute
     * entries of a single attribute mapping.
     */
    protected final static TabularType STRING_MAP_TYPE;
    /**
     * Row whose value is a STRING_MAP_TYPE table: attribute name -> its mapping entries.
     */
    protected final static CompositeType STRING_MAP_MAP_ENTRY_TYPE;
    /**
     * Table of attribute-name rows, each carrying its mapping table.
     */
    protected final static TabularType STRING_MAP_MAP_TYPE;
    /**
     * Row whose value is a STRING_MAP_MAP_TYPE table, making three levels: DN -> attribute ->
     * mapping name -> value.
     */
    protected final static CompositeType STRING_MAP_CHAIN_ENTRY_TYPE;
    /**
     * Outer table type of TokenAttributesMappings.
     */
    protected final static TabularType STRING_MAP_CHAIN_TYPE;
    
    static {
        // The types are built in dependency order: each TabularType wraps the composite type just
        // built, and each nested CompositeType uses the previous TabularType as its value type. An
        // OpenDataException is caught and leaves the local null, and that null is what the field
        // receives.
        CompositeType saMapEntryTypeDef = null;
        try {
            // MAP_ITEM_NAMES is passed twice, so the item names "key" and "value" also serve as
            // their item descriptions.
            saMapEntryTypeDef = 
                    new CompositeType("StringArrayMapEntry",
                                      "A Map entry whose value type is String[]",
                                      MAP_ITEM_NAMES,
                                      MAP_ITEM_NAMES,
                                      new OpenType[] {SimpleType.STRING, 
                                                      ArrayType.getArrayType(SimpleType.STRING)});
        }
        catch (OpenDataException ex) {
        }
        // Assigned outside the try so the final field is set exactly once whether or not
        // construction threw.
        STRING_ARRAY_MAP_ENTRY_TYPE = saMapEntryTypeDef;

        TabularType saMapTypeDef = null;
        try {
            // Indexing on "key" only is what lets setJwtTrustedIssuers look up an issuer's row
            // with get(new Object[] {key}).
            saMapTypeDef = 
                    new TabularType("MapWithArray", 
                                    "A Map of String keys to String[] values",
                                    saMapEntryTypeDef, 
                                    new String[] {MAP_ITEM_NAMES[0]});
        }
        catch (OpenDataException ex) {
        }
        STRING_ARRAY_MAP_TYPE = saMapTypeDef;

        // The value type is the STRING_ARRAY_MAP_TYPE field, so this step has to follow the
        // assignment of that field.
        CompositeType saM2MEntryTypeDef = null;
        try {
            saM2MEntryTypeDef = 
                    new CompositeType("StringArrayMapToMapEntry",
                                      "A Map entry whose value type is Map",
                                      MAP_ITEM_NAMES,
                                      MAP_ITEM_NAMES,
                                      new OpenType[] {SimpleType.STRING, 
                                                      STRING_ARRAY_MAP_TYPE});
        }
        catch (OpenDataException ex) {
        }
        STRING_ARRAY_MAP_MAP_ENTRY_TYPE = saM2MEntryTypeDef;

        TabularType saM2MTypeDef = null;
        try {
            saM2MTypeDef = 
                    new TabularType("StringArrayMapWithMap", 
                                    "A Map of String keys to Map values",
                                    STRING_ARRAY_MAP_MAP_ENTRY_TYPE, 
                                    new String[] {MAP_ITEM_NAMES[0]});
        }
        catch (OpenDataException ex) {
        }
        STRING_ARRAY_MAP_MAP_TYPE = saM2MTypeDef;
        
        // Same pattern for the String-valued chain used by the attribute mappings: entry, map, map
        // of maps, and finally the three-level chain.
        CompositeType sMapEntryTypeDef = null;
        try {
            sMapEntryTypeDef = new CompositeType("StringMapEntry",
                                                 "A Map entry of String",
                                                 MAP_ITEM_NAMES,
                                                 MAP_ITEM_NAMES,
                                                 new OpenType[] {SimpleType.STRING, 
                                                                 SimpleType.STRING});
        }
        catch (OpenDataException e) {
        }
        STRING_MAP_ENTRY_TYPE = sMapEntryTypeDef;

        TabularType sMapTypeDef = null;
        try {
            sMapTypeDef = 
                    new TabularType("StringMap", 
                                    "A Map of String", 
                                    sMapEntryTypeDef,
                                    new String[] {MAP_ITEM_NAMES[0]});
        }
        catch (OpenDataException e) {
        }
        STRING_MAP_TYPE = sMapTypeDef;

        CompositeType sM2MEntryTypeDef = null;
        try {
            sM2MEntryTypeDef = 
                    new CompositeType("StringMapToMapEntry",
                                      "A Map entry whose value type is Map",
                                      MAP_ITEM_NAMES,
                                      MAP_ITEM_NAMES,
                                      new OpenType[] {SimpleType.STRING, 
                                                      STRING_MAP_TYPE});
        }
        catch (OpenDataException ex) {
        }
        STRING_MAP_MAP_ENTRY_TYPE = sM2MEntryTypeDef;

        TabularType sM2MTypeDef = null;
        try {
            sM2MTypeDef = 
                    new TabularType("StringMapWithMap", 
                                    "A Map of String keys to Map values",
                                    STRING_MAP_MAP_ENTRY_TYPE, 
                                    new String[] {MAP_ITEM_NAMES[0]});
        }
        catch (OpenDataException ex) {
        }
        STRING_MAP_MAP_TYPE = sM2MTypeDef;
        
        // Final level of the mapping chain; its value type is STRING_MAP_MAP_TYPE, built just
        // above.
        CompositeType sMapChainEntryTypeDef = null;
        try {
            sMapChainEntryTypeDef = 
                    new CompositeType("StringMapChainEntry",
                                      "A Map entry whose value type is Map to Map",
                                      MAP_ITEM_NAMES,
                                      MAP_ITEM_NAMES,
                                      new OpenType[] {SimpleType.STRING, 
                                                      STRING_MAP_MAP_TYPE});
        }
        catch (OpenDataException ex) {
        }
        STRING_MAP_CHAIN_ENTRY_TYPE = sMapChainEntryTypeDef;

        TabularType sMapChainTypeDef = null;
        try {
            sMapChainTypeDef = 
                    new TabularType("StringMapChain", 
                                    "A Map of String keys to Map values",
                                    STRING_MAP_CHAIN_ENTRY_TYPE,
                                    new String[] {MAP_ITEM_NAMES[0]});
        }
        catch (OpenDataException ex) {
        }
        STRING_MAP_CHAIN_TYPE = sMapChainTypeDef;
    }
    /**
     * This field is kept by each instance and is set only through setMBeanServerConnection.
     */
    protected MBeanServerConnection mbsConnection  = null;

  
    /**
    * The oname attribute is used to track the ObjectName object
    * without having to do requery each time one of its getters
    * or setters is called.
    */
   protected ObjectName oname = null;
   
   /**
    * Row key, inside an issuer's inner table in JwtTrustedIssuers, under which that issuer's DN
    * list is stored.
    */
   private final static String DNS_JWT = "dns.jwt";
   
   /**
    * Row key, inside the same inner table, under which the issuer's symmetric key names are
    * stored.
    */
   private final static String SKS_JWT = "sks.jwt";
   
    /**
     * Single MBean attribute holding both dns.jwt and sks.jwt rows for every JWT issuer.
     */
    private final static String JWT_TRUSTED_ISSUERS_TYPE = "JwtTrustedIssuers";
    
    /**
     * Token types written to Issuer.tokentype on export and matched on import.
     */
    private final static String SAML_SV_TOKEN_TYPE = "saml.sv";
    private final static String SAML_HOK_TOKEN_TYPE = "saml.hok";
    /**
     * Only an internal bucket key in importIssuerConfigurations; exported JWT issuers carry "jwt",
     * and that is what the import matches before using this bucket.
     */
    private final static String JWT_DNS_TOKEN_TYPE = "jwt.dns";
    private final static String JWT_TOKEN_TYPE = "jwt";
    
    /**
     * keytype values of an exported KeyIdentifier; on import only the keytype is consulted, to
     * split JWT keys into DNs and symmetric keys.
     */
    private final static String X509_CERTIFICATE_KEY_TYPE = "x509certificate";
    private final static String SYMMETRIC_KEY_TYPE = "symmetrickey";
    /**
     * valuetype values written on export; import does not read them.
     */
    private final static String DN_VALUE_TYPE = "dn";
    private final static String JWT_SKS_VALUE_TYPE = "csfKey";

    /**
     * Attribute whose rule goes into the nameId element instead of the attribute list on export,
     * and is read back from that element on import.
     */
    private final static String  NAME_ID_ATTRIBUTE = "name-id";
    /**
     * Keys of the per-attribute mapping map; getMappingType reads them and getAttributeMappingMap
     * writes them.
     */
    private final static String USER_ATTRIBUTE = "user-attribute";
    private final static String USER_MAPPING_ATTRIBUTE = "user-mapping-attribute";
    
    /**
     * MBean operation invoked by revokeTokenIssuerTrust with a single String[] argument.
     */
    private static final String REVOKE_TRUST_OPERATION_NAME = "revokeTokenIssuerTrust";

   /**
    * Constructs a TokenIssuerTrustCommandClient backed by a document manager.
    *
    * @param manager the document manager passed to the base client.
    */
   public TokenIssuerTrustCommandClient(IDocumentManager manager) 
       throws CommandLineException {
      // Only the base client is set up here: mbsConnection and oname stay null, so the
      // MBean-backed methods need both set before use.
      super(manager);
      
   }

   /**
    * Order matters: the connection is stored first because init queries names through it to fill
    * oname.
    */
   public TokenIssuerTrustCommandClient(MBeanServerConnection connection) throws CommandLineException {
      // No document manager is given to the base client in this mode.
      super(null);
      setMBeanServerConnection(connection);
      this.init();
   }


   /**
    * Replaces the connection only when it differs. oname is left as is, so a name found through an
    * earlier connection stays in use.
    */
   protected void setMBeanServerConnection(MBeanServerConnection connection) {
       if (mbsConnection == null || !mbsConnection.equals(connection)) {
           mbsConnection = connection;
       }
   }

   /**
    * Returns whatever setMBeanServerConnection last stored, or null.
    */
   protected MBeanServerConnection getMBeanServerConnection() {
       return mbsConnection;
   }

    /**
     * Replaces the whole sender-vouches attribute with this map; a null or empty map writes an
     * empty table.
     */
    public List<String> setSamlSvTrustedDns(Map<String, String[]> trustedDns) throws CommandLineException {
       return setSamlTrustedDns(trustedDns, SAML_SV_TRUST_DNS);
    }

    /**
     * Replaces the whole holder-of-key attribute with this map; a null or empty map writes an
     * empty table.
     */
    public List<String> setSamlHokTrustedDns(Map<String, String[]> trustedDns) throws CommandLineException {
       return setSamlTrustedDns(trustedDns, SAML_HOK_TRUST_DNS);
    }

    public Map<String, String[]> getSamlSvTrustedDns() throws CommandLineException {
       return getSamlTrustedDns(SAML_SV_TRUST_DNS);
    }
    
    /**
     * Returns the issuer names (the map keys) as an array in HashMap iteration order, or null when
     * the map is null.
     */
    public String[] getSamlHokTrustedIssuers() throws CommandLineException {
        Map<String, String[]> trustedDns = getSamlHokTrustedDns();
        String[] issuers = null;
        if (trustedDns != null) {
            issuers = new String[trustedDns.size()];
            trustedDns.keySet().toArray(issuers);
        }
        return issuers;
    }

    public Map<String, String[]> getSamlHokTrustedDns() throws CommandLineException {
        return getSamlTrustedDns(SAML_HOK_TRUST_DNS);
    }

    /**
     * Builds a two-level table from the map and writes it as the whole TokenAttributesFilters
     * attribute. For example {"CN=a": {"name-id": ["x","y"]}} becomes one outer row with key
     * "CN=a" whose value is a table with one row, key "name-id", value ["x","y"]. A DN whose inner
     * map is null or empty still gets a row, holding an empty table.
     */
    public List<String> setTokenAttributesFilters(Map<String, Map<String, String[]>> tokenAttrsFilters) throws CommandLineException {
        List<String> messages = new ArrayList<String>();
        try {
            // An empty outer table is still written when the argument is null or empty, which
            // clears every stored filter.
            TabularData tokenRules = new TabularDataSupport(STRING_ARRAY_MAP_MAP_TYPE);
            if (tokenAttrsFilters != null && !tokenAttrsFilters.isEmpty()) {
                for (String key : tokenAttrsFilters.keySet()) {
                    TabularData tokenAttrFilters = new TabularDataSupport(STRING_ARRAY_MAP_TYPE);
                    Map<String, String[]> attrFilters = tokenAttrsFilters.get(key);
                    if (attrFilters != null && !attrFilters.isEmpty()) {
                        for (String attrName : attrFilters.keySet()) {
                            tokenAttrFilters.put(new CompositeDataSupport(STRING_ARRAY_MAP_ENTRY_TYPE, 
                                                                          MAP_ITEM_NAMES, 
                                                                          new Object[] {attrName, 
                                                                                        attrFilters.get(attrName)}));
                        }

                    }
                    tokenRules.put(new CompositeDataSupport(STRING_ARRAY_MAP_MAP_ENTRY_TYPE, 
                                                            MAP_ITEM_NAMES, 
                                                            new Object[] {key, 
                                                                          tokenAttrFilters}));
                }
            }
            Attribute attr = new Attribute(TOKEN_ATTRIBUTES_FILTERS, tokenRules);
            // setAttribute replaces every DN's filters at once; to change one DN, callers read,
            // edit and write back, as deleteTokenAttributeRule and importTokenAttributeRules do.
            mbsConnection.setAttribute(oname, attr);
            // The message key is queued through the base client, and flushMessages returns the
            // queued messages as this method's result.
            writeMessage("SET_TOKEN_ATTRIBUTE_FILTERS_SUCCESS");
            messages = this.flushMessages();
            return messages;
        }
        catch (Exception ex) {
            // OpenDataException from building rows, and any remote or MBean failure, end up
            // wrapped in the same CommandLineException.
            throw new CommandLineException("WSM-15067", ex);
        }
    }

    /**
     * Unpacks the two-level table into fresh HashMaps, so callers may modify the result before
     * passing it back to the setter. A null attribute value fails at values() and is wrapped like
     * any other failure.
     */
    public Map<String, Map<String, String[]>> getTokenAttributesFilters() throws CommandLineException {
        Map<String, Map<String, String[]>> result = null;
        try {
            TabularData tdat = (TabularData)mbsConnection.getAttribute(oname, TOKEN_ATTRIBUTES_FILTERS);
            result = new HashMap<String, Map<String, String[]>>();
            for (Iterator<?> valueIter = tdat.values().iterator(); valueIter.hasNext(); ) {
                CompositeData cd = (CompositeData)valueIter.next();
                String key = (String)cd.get(MAP_ITEM_NAMES[0]);
                TabularData tokenAttrFilters = (TabularData)cd.get(MAP_ITEM_NAMES[1]);
                result.put(key, getMapWithArrayForTabularData(tokenAttrFilters));
            }
            return result;
        }
        catch (Exception ex) {
            throw new CommandLineException("WSM-15068", ex);
        }
    }

    /**
     * Builds the three-level mappings table and writes it as the whole TokenAttributesMappings
     * attribute. For example {"CN=a": {"mail": {"user-attribute": "mail",
     * "user-mapping-attribute": "email"}}} becomes one chain row "CN=a" holding one attribute row
     * "mail" holding two string rows. Empty or null inner maps still produce rows with empty
     * tables.
     */
    public List<String> setTokenAttributesMappings(Map<String, Map<String, Map<String, String>>> tokenAttrsMappings) throws CommandLineException {
        List<String> messages = new ArrayList<String>();
        try {
            TabularData tokenRulesData = new TabularDataSupport(STRING_MAP_CHAIN_TYPE);
            if (tokenAttrsMappings != null && !tokenAttrsMappings.isEmpty()) {
                for (String key : tokenAttrsMappings.keySet()) {
                    TabularData tokenAttrsMappingsData = new TabularDataSupport(STRING_MAP_MAP_TYPE);
                    Map<String, Map<String, String>> tokenAttrMappings = tokenAttrsMappings.get(key);
                    if (tokenAttrMappings != null && !tokenAttrMappings.isEmpty()) {
                        for (String attrName : tokenAttrMappings.keySet()) {
                            TabularData tokenAttrMappingData = new TabularDataSupport(STRING_MAP_TYPE);
                            Map<String, String> tokenAttrMapping = tokenAttrMappings.get(attrName);
                            if (tokenAttrMapping != null && !tokenAttrMapping.isEmpty()) {
                                for (String mappingName : tokenAttrMapping.keySet()) {
                                    tokenAttrMappingData.put(new CompositeDataSupport(STRING_MAP_ENTRY_TYPE, 
                                                                                      MAP_ITEM_NAMES, 
                                                                                      new Object[] {mappingName, 
                                                                                                    tokenAttrMapping.get(mappingName)}));
                                }
                            }
                            tokenAttrsMappingsData.put(new CompositeDataSupport(STRING_MAP_MAP_ENTRY_TYPE, 
                                                                                MAP_ITEM_NAMES, 
                                                                                new Object[] {attrName, tokenAttrMappingData}));
                        }
                    }
                    // The chain row is added for every DN key, even when its attribute map was
                    // null or empty.
                    tokenRulesData.put(new CompositeDataSupport(STRING_MAP_CHAIN_ENTRY_TYPE, MAP_ITEM_NAMES,
                                                                new Object[] {key, tokenAttrsMappingsData}));
                }
            }
            Attribute attr = new Attribute(TOKEN_ATTRIBUTES_MAPPINGS, tokenRulesData);
            mbsConnection.setAttribute(oname, attr);
            writeMessage("SET_TOKEN_ATTRIBUTE_MAPPINGS_SUCCESS");
            messages = this.flushMessages();
            return messages;
        }
        catch (Exception ex) {
            throw new CommandLineException("WSM-15067", ex);
        }
    }

    /**
     * Unpacks the three-level table into fresh HashMaps; attribute rows whose value table is null
     * are dropped by getMapToMapForTabularData.
     */
    public Map<String, Map<String, Map<String, String>>> getTokenAttributesMappings() throws CommandLineException {
        Map<String, Map<String, Map<String, String>>> result = null;
        try {
            TabularData tdat = (TabularData)mbsConnection.getAttribute(oname, TOKEN_ATTRIBUTES_MAPPINGS);
            result = new HashMap<String, Map<String, Map<String, String>>>();
            for (Iterator<?> valueIter = tdat.values().iterator(); valueIter.hasNext(); ) {
                CompositeData cd = (CompositeData)valueIter.next();
                String key = (String)cd.get(MAP_ITEM_NAMES[0]);
                TabularData tokenAttrsMappingsData = (TabularData)cd.get(MAP_ITEM_NAMES[1]);
                result.put(key, getMapToMapForTabularData(tokenAttrsMappingsData));
            }
            return result;
        }
        catch (Exception ex) {
            throw new CommandLineException("WSM-15068", ex);
        }
    }

    /**
     * Removes the DN from the filters and from the mappings, writing each attribute back only when
     * the DN was present in it. The success message is written whether or not the DN was found.
     */
    public List<String> deleteTokenAttributeRule(String dn) throws CommandLineException {
        List<String> messages = new ArrayList<String>();
        Map<String, Map<String, String[]>> tokenAttrsFilters = this.getTokenAttributesFilters();
        if (tokenAttrsFilters != null && tokenAttrsFilters.containsKey(dn)) {
            tokenAttrsFilters.remove(dn);
            this.setTokenAttributesFilters(tokenAttrsFilters);
        }

        Map<String, Map<String, Map<String, String>>> tokenAttrsMappings = this.getTokenAttributesMappings();
        if (tokenAttrsMappings != null && tokenAttrsMappings.containsKey(dn)) {
            tokenAttrsMappings.remove(dn);
            this.setTokenAttributesMappings(tokenAttrsMappings);
        }
        writeMessage("DELETE_TOKEN_ATTRIBUTE_RULE_SUCCESS", dn);
        messages = this.flushMessages();
        return messages;
    }

    /**
     * Reads one SAML attribute, named by type, as issuer -> DN array; any failure, including a
     * missing or non-tabular value, is wrapped in a CommandLineException.
     */
    private Map<String, String[]> getSamlTrustedDns(String type) throws CommandLineException {
       Map<String, String[]> result = null;
       try {
           TabularData tdat = (TabularData)mbsConnection.getAttribute(oname, type);
           result = getMapWithArrayForTabularData(tdat);
           return result;
       }
       catch (Exception ex) {
           throw new CommandLineException("WSM-15069", ex);
       }
    }

    /**
     * Packs issuer -> DN array rows and writes them as the whole attribute named by type. An
     * issuer mapped to a null array is stored with a null value.
     */
    private List<String> setSamlTrustedDns(Map<String, String[]> trustedDns, String type) throws CommandLineException {
       List<String> messages = new ArrayList<String>();
       try {
            TabularData trustedDnsData = new TabularDataSupport(STRING_ARRAY_MAP_TYPE);
            if (trustedDns != null && !trustedDns.isEmpty()) {
                for (String key : trustedDns.keySet()) {
                    trustedDnsData.put(new CompositeDataSupport(STRING_ARRAY_MAP_ENTRY_TYPE, 
                                                                MAP_ITEM_NAMES, 
                                                                new Object[] {key, trustedDns.get(key)}));
                }
            }
            Attribute attr = new Attribute(type, trustedDnsData);
            mbsConnection.setAttribute(oname, attr);
            writeMessage("SET_SAML_TRUSTED_DNS_SUCCESS");
            messages = flushMessages();
            return messages;
        }
        catch (OpenDataException ex) {
            throw new CommandLineException("WSM-15070", ex);
        }
        catch (Exception ex) {
            throw new CommandLineException("WSM-15070", ex);
        }
    }
    
       /**
        * Writes the whole JwtTrustedIssuers attribute with the given issuers under type and the
        * currently stored issuers of the other kind. For example, if the server holds A {dns.jwt
        * [d1], sks.jwt [k1]} and setJwtTrustedIssuerDns({B: [d2]}) is called, the payload becomes
        * A {sks.jwt [k1]} and B {dns.jwt [d2]}. A's DNs are dropped because only the argument
        * defines the dns.jwt rows.
        */
       private List<String> setJwtTrustedIssuers(Map<String,
        String[]> trustedIssuers, String type) throws
    CommandLineException {
        
        List<String> messages = new ArrayList<String>();
        try {
            TabularDataSupport issuersData = new TabularDataSupport(STRING_ARRAY_MAP_MAP_TYPE);
            // A null or empty map leaves the table empty here, so every issuer's rows of this type
            // are removed and only the other kind is written back.
            if (trustedIssuers != null && trustedIssuers.size() > 0) {
                for (String key : trustedIssuers.keySet()) {
                    TabularData keyIds = new TabularDataSupport(STRING_ARRAY_MAP_TYPE);
                    String[] keyIdValue = trustedIssuers.get(key);
                    // Each issuer gets an inner row keyed by the given type (dns.jwt or sks.jwt). An
                    // issuer mapped to a null array still gets a row, with a null value.
                    keyIds.put(new CompositeDataSupport(STRING_ARRAY_MAP_ENTRY_TYPE,
                                                        MAP_ITEM_NAMES,
                                                        new Object[] {type, keyIdValue}));
                    issuersData.put(new CompositeDataSupport(STRING_ARRAY_MAP_MAP_ENTRY_TYPE,
                                                        MAP_ITEM_NAMES,
                                                        new Object[] {key, keyIds}));
                }
            }
            // The whole JwtTrustedIssuers attribute is written from this payload, so the other
            // kind of entry (sks.jwt for dns.jwt, and the reverse) is read back and sent with it.
            String otherType = DNS_JWT.equals(type) ? SKS_JWT : DNS_JWT;
            // Read before setAttribute, so the other kind is taken as currently stored. Issuers
            // whose stored inner table is empty come back with an empty array and so gain an
            // otherType row holding an empty array.
            Map<String, String[]> otherKeyIds = getJwtTrustedIssuers(otherType);
            for (String key : otherKeyIds.keySet()) {
                // Looks the issuer up by its index value; this works because the table is indexed
                // on "key" only.
                CompositeData row = issuersData.get(new Object[] {key});
                // For an issuer already in the payload, the other-type row goes into that issuer's
                // inner table; otherwise a fresh inner table is started.
                TabularData keyIds = row == null ? new TabularDataSupport(STRING_ARRAY_MAP_TYPE)
                                                 : (TabularData) row.get(MAP_ITEM_NAMES[1]);
                keyIds.put(new CompositeDataSupport(STRING_ARRAY_MAP_ENTRY_TYPE,
                                                    MAP_ITEM_NAMES,
                                                    new Object[] {otherType, otherKeyIds.get(key)}));
                // Only issuers not already in the payload get a new outer row, since putting an
                // existing key would throw KeyAlreadyExistsException.
                if (row == null) {
                    issuersData.put(new CompositeDataSupport(STRING_ARRAY_MAP_MAP_ENTRY_TYPE,
                                                        MAP_ITEM_NAMES,
                                                        new Object[] {key, keyIds}));
                }
            }
            // The attribute name is fixed; type only selects the inner row key.
            Attribute attr = new Attribute(JWT_TRUSTED_ISSUERS_TYPE, issuersData);
            mbsConnection.setAttribute(oname, attr);
            writeMessage("SET_JWT_TRUSTED_ISSUERS_SUCCESS");
            messages = this.flushMessages();
            return messages;
        }
        catch (OpenDataException ex) {
            throw new CommandLineException("WSM-15071", ex);
        }
        catch (Exception ex) {
            throw new CommandLineException("WSM-15071", ex);
        }
    }
       
       /**
        * Replaces every issuer's DN list while keeping the stored symmetric keys.
        */
       public List<String> setJwtTrustedIssuerDns(Map<String, String[]> trustedIssuers) throws CommandLineException {
           return setJwtTrustedIssuers(trustedIssuers,DNS_JWT);
       }
       
       /**
        * Replaces every issuer's symmetric key names while keeping the stored DNs.
        */
       public List<String> setJwtTrustedIssuerSks(Map<String, String[]> trustedIssuers) throws CommandLineException {
           return setJwtTrustedIssuers(trustedIssuers,SKS_JWT);
       }
       
       /**
        * Reads the whole JwtTrustedIssuers attribute and keeps, for each issuer, the array under
        * type. An issuer with an empty inner table maps to an empty array in both the dns and sks
        * views. An issuer that only has rows of the other kind is left out, and one whose inner
        * table is null is dropped by the unpacking helper.
        */
       private Map<String, String[]> getJwtTrustedIssuers(String type) throws
       CommandLineException {
           Map<String, String[]> result = new HashMap<String, String[]>();
           try {
               TabularData tdat = (TabularData)mbsConnection.getAttribute(oname, JWT_TRUSTED_ISSUERS_TYPE);
               Map<String, Map<String, String[]>> jwtIssuers = null;
               jwtIssuers = getMapToMapWithArrayForTabularData(tdat);
               for (String issuer : jwtIssuers.keySet()) {
                   Map<String, String[]> keyIds = jwtIssuers.get(issuer);
                   // An empty inner table still records the issuer, with a zero-length array.
                   if (keyIds.size() == 0) {
                       result.put(issuer, new String[0]);
                   }
                   // containsKey is used so an issuer whose row holds a null array is kept, with
                   // null as its value.
                   if (keyIds.containsKey(type)) {
                       result.put(issuer, keyIds.get(type));
                   }
               }
           }
           catch (Exception ex) {
               // The failure is rethrown from the catch, so the partly filled result is not
               // returned.
               throw new CommandLineException("WSM-15072", ex);

           }
           return result;
       }
       
       public Map<String, String[]> getJwtTrustedIssuerDns() throws CommandLineException {
           return getJwtTrustedIssuers(DNS_JWT);
       }
       
       public Map<String, String[]> getJwtTrustedIssuerSks() throws CommandLineException {
           return getJwtTrustedIssuers(SKS_JWT);
       }

   /**
    * Fills oname once, by querying for the policy accessor config MBean; later calls skip the
    * query once oname is set.
    */
   private void init() throws CommandLineException {      
      if (this.oname == null)
      {
         // Find the oname for the PolicyAccessor MBean that is used to 
         // perform operations such as get/set on the trust configurations.
         
         String queryString = 
             "oracle.j2ee.config:type=PolicyAccessorConfig,name=pap";
         try
         {
            // on WebSphere the name is queried as a pattern
            ServerPlatformSupport platform = 
                ServerPlatformSupportFactory.getInstance(); 
            // On the two platform variants checked here, the name is matched as a JMX pattern with
            // a trailing wildcard, so names carrying extra key properties still match.
            if (platform != null && 
                (platform.isWebSphereND() || platform.isWebSphereAS())) { 
               queryString = 
                   "oracle.j2ee.config:name=pap,type=PolicyAccessorConfig,*"; 
            }  
         }
         catch (PortabilityLayerException ple) {
            // If the platform cannot be determined, the exact, non-pattern name is used.
            queryString = 
                "oracle.j2ee.config:type=PolicyAccessorConfig,name=pap";
         }
         Set<ObjectName> onames = null;
         try {
             // For a non-pattern name, queryNames returns a set holding that name if it is
             // registered, and an empty set otherwise.
             onames = mbsConnection.queryNames(new ObjectName(queryString), null);
         }
         catch (Exception ex) {
             // Both a malformed name and a failed remote query are reported under the same
             // not-found key.
             throw new CommandLineException("PLATFORM_POLICY_CONFIG_MBEAN_NOT_FOUND", ex);
         }

         if (onames != null && !onames.isEmpty())
         {
            Iterator<ObjectName> onameIter = onames.iterator();
            ObjectName on;
            // use the first oname that carries no Location attribute
            while (onameIter.hasNext())
            {
               on = onameIter.next();
               // The test is a substring search on the whole canonical name, so any key or value
               // containing "Location" excludes that name. With several candidates, the first
               // acceptable one in set iteration order is used.
               if (on.getCanonicalName().indexOf("Location") < 0)
               {
                  this.oname = on;
                  break;
               }
            } 
         }
      }
      
      // Reached when the query matched nothing or every match contained "Location".
      if (this.oname == null) 
      {
         throw new CommandLineException("PLATFORM_POLICY_CONFIG_MBEAN_NOT_FOUND", this);
      }
   }
   
   /**
    * Takes a TabularData object that is considered to consist for CompositeData 
    * instance that is a Map and then produces and returns a Map object in
    * standard form from it.
    */
   private static Map<String, String[]> getMapWithArrayForTabularData(TabularData td) {
      // Converts StringArrayMap rows into a HashMap, so row order is not kept. The literals "key"
      // and "value" are the same strings as MAP_ITEM_NAMES. A null td fails at values(); every
      // caller does this inside a try.
      Map<String, String[]> result = new HashMap<String, String[]>();
      Iterator<?> valueIter = td.values().iterator();
      while (valueIter.hasNext())
      {
         CompositeData cd = (CompositeData) valueIter.next();
         result.put((String) cd.get("key"), (String[]) cd.get("value"));
      }
      return result;
   }
   
   
   
   /**
    * Takes a TabularData object that is considered to consist for CompositeData 
    * instance that is a Map of Map and then produces and returns a Map object
    * in standard form from it.
    */
   private static Map<String, Map<String, String[]>> getMapToMapWithArrayForTabularData(TabularData td) {
      // Rows whose value table is null are skipped, so their keys do not appear in the result at
      // all.
      Map<String, Map<String, String[]>> result = 
          new HashMap<String, Map<String, String[]>>();
      Iterator valueIter = td.values().iterator();
      while (valueIter.hasNext())
      {
         CompositeData cd = (CompositeData) valueIter.next();
         String key =  (String) cd.get("key");
         TabularData valueData = (TabularData) cd.get("value");
         if (valueData != null) {
           result.put(key, getMapWithArrayForTabularData(valueData));
         }
      }
      return result;
   }
   
   /**
    * Converts StringMap rows into a HashMap of String to String.
    */
   private static Map<String, String> getMapForTabularData(TabularData td) {
      Map<String, String> result =  new HashMap<String, String>();
      Iterator<?> valueIter = td.values().iterator();
      while (valueIter.hasNext())
      {
         CompositeData cd = (CompositeData) valueIter.next();
         result.put((String) cd.get("key"), (String) cd.get("value"));
      }
      return result;
   }
  
   /**
    * Unpacks attribute -> mapping tables; rows with a null value table are skipped.
    */
   private static Map<String, Map<String, String>> getMapToMapForTabularData(TabularData td) {
      Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
      Iterator valueIter = td.values().iterator();
      while (valueIter.hasNext())
      {
         CompositeData cd = (CompositeData) valueIter.next();
         String key =  (String) cd.get("key");
         TabularData valueData = (TabularData) cd.get("value");
         if (null != valueData) {
           result.put(key, getMapForTabularData(valueData));
         }
      }
      return result;
   }
   
   /**
    * Method will export all trusted issuer configurations to the file provided by trustFileLoc. All DN/SK which
    * are configured for a token issuer will be exported to file. Issuers in the excludeIssuers list are not exported.
    * 
    * All attribute filter and attribute mapping configuration will be exported for DNs present in the trust configuration.
    * 
    * @param trustFileLoc file path to write all the trust configuration.
    * @param excludeIssuers issuers which will be excluded from export.
    * @return messages
    * @throws CommandLineException
    */
    public List<String> exportTokenIssuerTrustConfigurations(String trustFileLoc, List<String> excludeIssuers) throws CommandLineException {
        // Export runs in a fixed order: SAML HOK, then SAML SV, then JWT issuers, then the
        // attribute rules that belong to the values exported in those steps.
        LOGGER.entering(CLASSNAME, "exportTokenIssuerTrustConfigurations");
        // A null exclusion list is treated as empty, so excludeIssuers.contains below is safe.
        if (excludeIssuers == null)
            excludeIssuers = new ArrayList<String>(0);
        List<String> messages = new ArrayList<String>();
        // Filled by getTokenIssuer with every exported key value, DNs and symmetric key names
        // alike; only rules keyed by these values are exported.
        Set<String> exportedDNs = new HashSet<String>();
        TokenIssuerTrust tokenIssuerTrust = new TokenIssuerTrust();
        Issuers  issuers = new Issuers();
        TokenAttributeRules attributeRules = new TokenAttributeRules();
        
        // Get SAML HOK issuers trust configuration
        issuers.getIssuer().addAll(getIssuersConfigurations(getSamlHokTrustedDns(), 
                                                            excludeIssuers,
                                                            SAML_HOK_TOKEN_TYPE, 
                                                            X509_CERTIFICATE_KEY_TYPE, 
                                                            DN_VALUE_TYPE,
                                                            exportedDNs));
        
        // Get SAML SV trust configuration
        issuers.getIssuer().addAll(getIssuersConfigurations(getSamlSvTrustedDns(), 
                                                            excludeIssuers, 
                                                            SAML_SV_TOKEN_TYPE, 
                                                            X509_CERTIFICATE_KEY_TYPE, 
                                                            DN_VALUE_TYPE,
                                                            exportedDNs));
        
        // Get JWT issuers trust configuration
        issuers.getIssuer().addAll(getJWTIssuersConfigurations(getJwtTrustedIssuerDns(), 
                                                               getJwtTrustedIssuerSks(), 
                                                               excludeIssuers,
                                                               exportedDNs));
        // An issuer name configured under more than one token type appears once per type in this
        // list.
        tokenIssuerTrust.setIssuers(issuers);
        
        // Get all attribute filter and attribute mapping configuration for trust configuration.
        attributeRules.getTokenAttributeRule().addAll(getTokenAttributeRules(getTokenAttributesFilters(), 
                                                                             getTokenAttributesMappings(),
                                                                             exportedDNs));
        // Rules are gathered after all issuers so that exportedDNs is complete.
        tokenIssuerTrust.setTokenAttributeRules(attributeRules);
        
        //Write the Trust Configuration to file in XML representation
        writeTrustConfigurationsToFile(trustFileLoc, tokenIssuerTrust);
        
        //Write export status message.
        writeMessage("EXPORT_ISSUER_TRUST_SUCCESS");
        // The message is queued only after the file has been written; a write failure throws
        // before this point.
        messages = this.flushMessages();
        LOGGER.exiting(CLASSNAME, "exportTokenIssuerTrustConfigurations");
        return messages;
    }

    /**
     * Marshals the object as XML to the given path through getTokenIssuerTrustMarshaller.
     * IOException and JAXBException both become a CommandLineException with the same key.
     */
    public void writeTrustConfigurationsToFile(String trustFileLoc,
                                               TokenIssuerTrust tokenIssuerTrust) throws
    CommandLineException {
        // write all the configurations to file in XML representation.
        // FileWriter creates the file or truncates an existing one. It writes UTF-8, the encoding
        // the marshaller declares, and is closed whether marshalling succeeds or fails.
        try (Writer writer = new BufferedWriter(new FileWriter(trustFileLoc, StandardCharsets.UTF_8))) {
            // The try-with-resources closes, and thus flushes, the writer after marshalling.
            getTokenIssuerTrustMarshaller().marshal(tokenIssuerTrust, writer);
        }
        catch (IOException e) {
            throw new CommandLineException("WSM-15075", e, this);
        }
        catch (JAXBException e) {
            throw new CommandLineException("WSM-15075", e, this);
        }

    }
    
   /**
    * 
    * Returns DN/SK configured for JWT token issuer. 
    * For single issuer there can be multiple DNs/SKs.
    * All the DNs/SKs will be added to the same issuer name.
    * 
    *
    * @param jwtTrustedIssuerDns configured DNs.
    * @param jwtTrustedIssuerSks configured SKs.
    * @param excludeIssuers list of issuer which is excluded from export.
    * @param exportedDNs list of exported DNs/SKs.
    * @return list of issuers.
    */
    private List<Issuer> getJWTIssuersConfigurations(Map<String,
                                                         String[]> jwtTrustedIssuerDns, Map<String, String[]> jwtTrustedIssuerSks,
                                                    List<String> excludeIssuers, Set<String> exportedDNs) {
        // Builds one Issuer per JWT issuer name, combining its DN keys (x509certificate/dn) with
        // its symmetric keys (symmetrickey/csfKey). For example, dns {A: [d1]} and sks {A: [k1],
        // B: [k2]} give A with d1 and k1, then B with k2 only. The sks map passed in is modified:
        // merged issuers are removed from it.
        List<Issuer> issuers = new ArrayList<Issuer>();

        if (null != jwtTrustedIssuerDns && !jwtTrustedIssuerDns.isEmpty()) {
            for (String issuer : jwtTrustedIssuerDns.keySet()) {
                // An excluded issuer is skipped here, and its symmetric keys are also skipped in
                // the later pass, which checks the same exclusion list.
                if (excludeIssuers.contains(issuer))
                    continue;
                Issuer tokenIssuer = getTokenIssuer(jwtTrustedIssuerDns.get(issuer), 
                                                    issuer, JWT_TOKEN_TYPE, 
                                                    X509_CERTIFICATE_KEY_TYPE,
                                                    DN_VALUE_TYPE,exportedDNs);
                // The sks map is expected to be non-null here; the callers in this class pass the
                // result of getJwtTrustedIssuers, which starts from a new HashMap.
                if (jwtTrustedIssuerSks.containsKey(issuer)) {
                    Issuer jwtSkIssuer = getTokenIssuer(jwtTrustedIssuerSks.get(issuer), issuer, JWT_TOKEN_TYPE,
                                                        SYMMETRIC_KEY_TYPE,
                                                        JWT_SKS_VALUE_TYPE,exportedDNs);
                    // The symmetric key identifiers are appended after the DN identifiers in the
                    // same trustedKeys element.
                    tokenIssuer.getTrustedKeys().getKeyIdentifier().addAll(jwtSkIssuer.getTrustedKeys().getKeyIdentifier());
                    // Removing the issuer keeps the pass below from emitting a second Issuer with
                    // the same name.
                    jwtTrustedIssuerSks.remove(issuer);
                }
                issuers.add(tokenIssuer);
            }
            // Issuers that have symmetric keys but no DN entry are emitted as key-only issuers.
            issuers.addAll(getIssuersConfigurations(jwtTrustedIssuerSks, 
                                                    excludeIssuers, 
                                                    JWT_TOKEN_TYPE, 
                                                    SYMMETRIC_KEY_TYPE, 
                                                    JWT_SKS_VALUE_TYPE,
                                                    exportedDNs));
        } else {
            // With no DN issuers, every remaining symmetric-key issuer is exported on its own.
            return getIssuersConfigurations(jwtTrustedIssuerSks, 
                                            excludeIssuers, 
                                            JWT_TOKEN_TYPE, 
                                            SYMMETRIC_KEY_TYPE, 
                                            JWT_SKS_VALUE_TYPE,
                                            exportedDNs);

        }

        return issuers;
    }

    /**
     * Creates one TokenAttributeRule for each exported value that has filters, mappings or both.
     * For example, CN=a with filter name-id [x] and mapping mail gives a rule whose nameId holds
     * filter x and whose attribute list holds mail with only a mapping. The mappings map is
     * dereferenced without a null check, so callers must pass a non-null map.
     */
    private List<TokenAttributeRule> getTokenAttributeRules(Map<String,
                                                            Map<String, String[]>> tokenAttributesFilters,
                                                            Map<String,
                                                                Map<String, Map<String, String>>> tokenAttributeMapping,
                                                            Set<String> exportedDNs) {
        List<TokenAttributeRule> attributeRules = new ArrayList<TokenAttributeRule>();
        // With no filters map at all, no rules are exported, even if mappings exist.
        if (tokenAttributesFilters == null)
            return attributeRules; // return empty list if there is no attribute filter configured.

        // For all the exported DNs get the attribute filters and attribute mapping configured.
        for (String dn : exportedDNs) {
            // Values with neither a filter nor a mapping get no rule element.
            if (!tokenAttributesFilters.containsKey(dn) && !tokenAttributeMapping.containsKey(dn))
                continue;
            if(LOGGER.isLoggable(Level.FINE))
                LOGGER.log(Level.FINE,"Exporting token attribute rules for dn : " + dn);
            Map<String, String[]> attributeFilters = tokenAttributesFilters.get(dn);
            Map<String, Map<String, String>> attributeMapping = tokenAttributeMapping.get(dn);
            TokenAttributeRule attributeRule = new TokenAttributeRule();
            attributeRule.setIdentifier(dn);
            AttributesType attributes = new AttributesType();
            // Records the attributes whose mapping was already attached in the filter pass, so the
            // mapping pass below does not add them twice.
            ArrayList<String> mappingAdded = new ArrayList<String>();
            if (attributeFilters != null) {
                for (String attributeName : attributeFilters.keySet()) {
                    AttributeType attribute = new AttributeType();
                    attribute.setName(attributeName);

                    //set filters in attribute object.
                    FilterType filters = new FilterType();
                    String[] filtersArray = attributeFilters.get(attributeName);
                    if (filtersArray != null) {
                        for (String filter : filtersArray) {
                            filters.getValue().add(filter);
                        }
                    }

                    // get attribute mapping for current attribute filter.
                    MappingType mapping = getMappingType(attributeMapping, attributeName);
                    // An attribute with both a filter and a mapping is emitted once, carrying
                    // both.
                    if (mapping != null) {
                        attribute.setMapping(mapping);
                        mappingAdded.add(attributeName); // update mapping added to attribute list.
                    }
                    attribute.setFilter(filters);
                    
                    // The name-id attribute fills the dedicated nameId slot; all other names go
                    // into the attribute list.
                    if(attributeName.equals(NAME_ID_ATTRIBUTE)){
                        attributeRule.setNameId(attribute);
                    }else{
                        attributes.getAttribute().add(attribute);
                    }
                }
            }

            // If attribute mapping has attribute not yet added then add it to remaining 
            // configured attribute list.
            if (attributeMapping != null) {
                // Attributes that have a mapping but no filter are added here; they carry no
                // filter element.
                for (String attributeName : attributeMapping.keySet()) {
                    if (!mappingAdded.contains(attributeName)) {
                        AttributeType attribute = new AttributeType();
                        attribute.setName(attributeName);
                        MappingType mapping = getMappingType(attributeMapping, attributeName);
                        if (mapping != null) {
                            attribute.setMapping(mapping);
                        }
                        attributes.getAttribute().add(attribute);
                    }
                }
            }
            
            // The attribute list is set even when empty, for example for a rule that only has a
            // name-id filter.
            attributeRule.setAttributes(attributes);
            attributeRules.add(attributeRule);
        }

        return attributeRules;
    }
    
    /**
     * Returns a MappingType built from the two known keys of the attribute's mapping map, or null
     * when there is no mapping map or no entry for the attribute. Keys other than those two are
     * not exported.
     */
    private MappingType getMappingType(Map<String, Map<String, String>> attributeMapping, 
                               String attributeName) {
        Map<String, String> attrMapping = attributeMapping == null ? null : attributeMapping.get(attributeName);
        if (attrMapping != null) {
            MappingType mappingType = new MappingType();
            mappingType.setUserAttribute(attrMapping.get(USER_ATTRIBUTE));
            mappingType.setUserMappingAttribute(attrMapping.get(USER_MAPPING_ATTRIBUTE));
            return mappingType;
        }
        return null;
    }
    
    
   /**
    * 
    * Returns list of token issuer from trusted DNs configuration.
    * For particular token type all the DNs belonging to one issuer
    * name will be clubbed into one entry for issuer, e.g.
    * 
    * issuer1 -> dn1,dn2,dn3
    * issuer2 -> dn4
    */
    private List<Issuer> getIssuersConfigurations(Map<String, String[]> trustedDns,
                                                  List<String> excludeIssuers,
                                                  String tokenType, String keyType,
                                                  String valueType, Set<String> exportedDNs) {
        // Makes one Issuer per non-excluded name, with every value in its array as a key
        // identifier of the given key and value types. A null map yields an empty list.
        List<Issuer> issuers = new ArrayList<Issuer>();
        if (trustedDns != null) {
            for (String issuer : trustedDns.keySet()) {
                if (!excludeIssuers.contains(issuer)) {
                    if(LOGGER.isLoggable(Level.FINE)){
                        LOGGER.log(Level.FINE,"Exporting trusted DNs/SKs for issuer : " + issuer);
                    }
                    issuers.add(getTokenIssuer(trustedDns.get(issuer), 
                                               issuer, 
                                               tokenType, 
                                               keyType, 
                                               valueType,
                                               exportedDNs));
                }
            }
        }
        return issuers;
    }
    
    /**
     * Each value becomes a KeyIdentifier with the given keytype and valuetype and is recorded in
     * exportedDNs. A null array yields an Issuer with an empty trustedKeys element.
     */
    private Issuer getTokenIssuer(String[] values,String issuerName,String tokenType,String keyType,String valueType, Set<String> exportedDNs){
        Issuer tokenIssuer = new Issuer();
        tokenIssuer.setTokentype(tokenType);
        tokenIssuer.setName(issuerName);
        TrustedKeysType trustedKeys = new TrustedKeysType();
        if (values != null) {
            for (String value : values) {
                KeyIdentifierType trustedKey = new KeyIdentifierType();
                trustedKey.setKeytype(keyType);
                trustedKey.setValuetype(valueType);
                trustedKey.setValue(value);
                trustedKeys.getKeyIdentifier().add(trustedKey);
                exportedDNs.add(value);
            }
        }
        tokenIssuer.setTrustedKeys(trustedKeys);
        return tokenIssuer;
    }
    
    /**
     * Method will read trust configuration file and store the configurations to server.
     * 
     * While importing it will merge configuration, it won't override any existing trust configuration.
     * 
     * @param trustFileLoc
     * @return success or failure message
     * @throws CommandLineException
     */
    public List<String> importTokenIssuerTrustConfigurations(String trustFileLoc)throws CommandLineException {
        
        // Import merges into the server state: issuer trust first, then the attribute rules, with
        // each step writing its attributes as it finishes.
        LOGGER.entering(CLASSNAME,"importTokenIssuerTrustConfigurations",new Object[]{trustFileLoc});
        List<String> messages = new ArrayList<String>();
        // readTokenIssuerConfigurationsFromFile throws instead of returning null, so a bad or
        // empty file stops the import before anything is written.
        TokenIssuerTrust tokenIssuerTrust = readTokenIssuerConfigurationsFromFile(trustFileLoc);
        // Import issuers first, then the attribute filters/mappings.
        if (tokenIssuerTrust != null) {
            // A failure while importing rules leaves the issuer changes already written.
            importIssuerConfigurations(tokenIssuerTrust.getIssuers());
            importTokenAttributeRules(tokenIssuerTrust.getTokenAttributeRules());
        }
        
        //Write import status message.
        writeMessage("IMPORT_ISSUER_TRUST_SUCCESS");
        messages = this.flushMessages();
        LOGGER.exiting(CLASSNAME,"importTokenIssuerTrustConfigurations");
        return messages;
    }

    /**
     * Opens the path as a file URL, unmarshals it, and closes the stream through
     * try-with-resources. Read and parse errors and a null result are all reported under the same
     * key.
     */
    public TokenIssuerTrust readTokenIssuerConfigurationsFromFile(String trustFileLoc) throws
    CommandLineException {
        File trustFile = new File(trustFileLoc);
        TokenIssuerTrust tokenIssuerTrust = null;
        try {
            URL url = trustFile.toURI().toURL();
            try (InputStream is = url.openStream()) {
                tokenIssuerTrust = getTokenIssuerTrustMarshaller().unmarshal(is);
            }
        }
        catch (MalformedURLException e) {
            throw new CommandLineException("WSM-15074", e, this);
        }
        catch (IOException e) {
            throw new CommandLineException("WSM-15074", e, this);
        }
        catch (JAXBException e) {
            throw new CommandLineException("WSM-15074", e, this);
        }
        if (null == tokenIssuerTrust){
            // Covers the case where unmarshalling returns without error but produces no object.
            throw new CommandLineException("WSM-15074", this);
        }
        return tokenIssuerTrust;
    }
    
    /**
     * Method will import token attribute rules in server by merging it with current
     * configurations.
     * @param tokenAttributeRules
     */
    private void importTokenAttributeRules(TokenAttributeRules tokenAttributeRules) throws CommandLineException{
        //Get existing attribute filter configurations.
        Map<String, Map<String, String[]>> existingAttributeFilters = getTokenAttributesFilters();
        Map<String, Map<String, Map<String, String>>> existingAttributeMappings = getTokenAttributesMappings();
                
        if(existingAttributeFilters == null)
            existingAttributeFilters = new HashMap<String, Map<String, String[]>>();
        
        if(existingAttributeMappings == null)
            existingAttributeMappings = new HashMap<String, Map<String,Map<String,String>>>();

        // Both attributes are written only when at least one rule was imported.
        if (tokenAttributeRules != null && !tokenAttributeRules.getTokenAttributeRule().isEmpty()) {
            // For each imported attribute rule merge it to existing configurations.
            for (TokenAttributeRule tokenAttributeRule : tokenAttributeRules.getTokenAttributeRule()) {
                Map<String, String[]> newAttributeFilters = new HashMap<String, String[]>();
                Map<String, Map<String, String>> newAttributeMapping = new HashMap<String,Map<String,String>>();
                
                AttributeType nameIdAttribute = tokenAttributeRule.getNameId();
                // Name-id data is taken only when a filter element with a value list exists. Its
                // mapping is read inside that branch, so a name-id that has a mapping but no
                // filter adds nothing.
                if(nameIdAttribute != null){
                    // set name id filter configuration.
                    FilterType filters = nameIdAttribute.getFilter();
                    if(filters != null && filters.getValue() != null){
                        // The filter list is copied into an array because the MBean maps hold
                        // String[] values.
                        String[] filterValues = new String[filters.getValue().size()];
                        filters.getValue().toArray(filterValues);
                        newAttributeFilters.put(NAME_ID_ATTRIBUTE, filterValues);
                        //set name id mapping configuration.
                        Map<String,String> map = getAttributeMappingMap(nameIdAttribute);
                        if(map != null) {
                            newAttributeMapping.put(NAME_ID_ATTRIBUTE, map);
                        }
                    }
                }
                // Add attribute type object from attributes for imported configuration.
                AttributesType attributes = tokenAttributeRule.getAttributes();
                if(attributes != null){
                    for(AttributeType attribute:attributes.getAttribute()){
                        if(attribute != null){
                            
                            //set attribute filter configuration.
                            FilterType filters = attribute.getFilter();
                            if(filters != null && filters.getValue() != null){
                                String[] filterValues = new String[filters.getValue().size()];
                                filters.getValue().toArray(filterValues);
                                // Attributes are keyed by name, so a later attribute with the same
                                // name replaces an earlier one in this rule.
                                newAttributeFilters.put(attribute.getName(), filterValues);
                            }
                            //set attribute mapping configuration.
                            Map<String,String> map = getAttributeMappingMap(attribute);
                            if(map != null) {
                                newAttributeMapping.put(attribute.getName(), map);
                            }
                        }
                    }
                    
                }

                // merge new imported configurations to old one.
                mergeAttributeRules(existingAttributeFilters,existingAttributeMappings,
                                            tokenAttributeRule.getIdentifier(),
                                            newAttributeFilters,newAttributeMapping);
            }

            //Update configuration which are merged based on the imported ones.
            setTokenAttributesFilters(existingAttributeFilters);
            // Filters are written before mappings, and each call replaces its whole attribute with
            // the merged map.
            setTokenAttributesMappings(existingAttributeMappings);
        }
    }

    /**
     * Returns null when the attribute has no mapping; otherwise a two-entry map whose values may
     * be null when the file omits them.
     */
    private Map<String, String> getAttributeMappingMap(AttributeType attributeType) {
        MappingType mapping = attributeType.getMapping();
        Map<String,String> map = null;
        if(mapping != null){
            map = new HashMap<String,String>();
            map.put(USER_ATTRIBUTE, mapping.getUserAttribute());
            map.put(USER_MAPPING_ATTRIBUTE, mapping.getUserMappingAttribute());
        }
        return map;
    }

    /**
     * Merges the imported filters and mappings of one DN into the existing maps, which are changed
     * in place and written back later by the caller.
     */
    private void mergeAttributeRules(Map<String, Map<String, String[]>> existingAttributeFilters,
                                     Map<String, Map<String, Map<String, String>>> existingAttributeMappings,
                                     String identifier,
                                     Map<String, String[]> newAttributeFilters,
                                     Map<String, Map<String, String>> newAttributeMapping) {
        // The DN is passed to both merges, so a rule with only filters still adds an empty mapping
        // entry for a DN that had none.
        mergeTokenAttributeFilter(existingAttributeFilters,identifier,newAttributeFilters);
        mergeTokenAttributeMapping(existingAttributeMappings,identifier,newAttributeMapping);
    }
    
    /**Method will update attribute filter configurations.
     * If there is no configuration present then it will create as it is.
     * Else the filters of each attribute are merged with the existing ones.
     * @param existingAttributeFilters
     * @param identifier
     * @param newAttributeFilters
     */
    private void mergeTokenAttributeFilter(Map<String,
                                                   Map<String, String[]>> existingAttributeFilters,
                                           String identifier,
                                           Map<String, String[]> newAttributeFilters) {
        // A DN not yet configured takes the imported map as is, even when it is empty. For an
        // existing DN, filter values are united per attribute: existing name-id [x, y] and
        // imported [y, z] give {x, y, z} in HashSet order, with duplicates removed.
        if(!existingAttributeFilters.containsKey(identifier)){
            if(LOGGER.isLoggable(Level.FINE))
                LOGGER.log(Level.FINE,"Importing new token attribute rule for dn : " + identifier);
            existingAttributeFilters.put(identifier, newAttributeFilters);
        }else{
            Map<String,String[]> existingAttributeFilter = existingAttributeFilters.get(identifier);
            if(existingAttributeFilter == null)
                existingAttributeFilter = new HashMap<String,String[]>();
            
            for(String attributeName:newAttributeFilters.keySet()){
                if(!existingAttributeFilter.containsKey(attributeName)){
                    if(LOGGER.isLoggable(Level.FINE)){
                        LOGGER.log(Level.FINE,"Adding attribute-filter for dn : " + identifier + " and attribute : " + attributeName);
                    }
                    // Attributes new to this DN are added with the imported array unchanged,
                    // duplicates included.
                    existingAttributeFilter.put(attributeName, newAttributeFilters.get(attributeName));
                }else{
                    if(LOGGER.isLoggable(Level.FINE)){
                        LOGGER.log(Level.FINE,"Merging attribute-filter for dn : " + identifier + " and attribute : " + attributeName);
                    }
                    Set<String> mergedFilter = new HashSet<String>();
                    String[] filters = existingAttributeFilter.get(attributeName);
                    if(filters != null){
                        for(String filter:filters){
                            mergedFilter.add(filter);
                        }
                    }
                    // When the imported filters for an attribute are null, the existing array is
                    // left untouched.
                    filters = newAttributeFilters.get(attributeName);
                    if(filters != null){
                        for(String filter:filters){
                            mergedFilter.add(filter);
                        }
                        filters = new String[mergedFilter.size()];
                        mergedFilter.toArray(filters);
                        existingAttributeFilter.put(attributeName, filters);
                    }
                }
            }
        }
    }

   /**Method will update attribute mapping configurations.
    * If there is no configuration present then it will create as it is.
    * Else the mapping of each attribute replaces the existing one.
    * @param existingAttributeMappings
    * @param identifier
    * @param newAttributeMapping
    */
    private void mergeTokenAttributeMapping(Map<String,
                                                    Map<String, Map<String, String>>> existingAttributeMappings,
                                            String identifier,
                                            Map<String, Map<String, String>> newAttributeMapping) {
        // A DN not yet configured takes the imported mappings as is. For an existing DN, each
        // imported attribute mapping replaces the old one whole, so an old user-attribute with a
        // new user-mapping-attribute does not survive. Existing attributes that the import does
        // not name are kept.
        if(!existingAttributeMappings.containsKey(identifier)){
            if(LOGGER.isLoggable(Level.FINE)){
                LOGGER.log(Level.FINE,"Importing new token attribute mapping for dn : " + identifier);
            }
            existingAttributeMappings.put(identifier, newAttributeMapping);
        }else{
            Map<String,Map<String,String>> existingAttributeMapping = existingAttributeMappings.get(identifier);
            if(existingAttributeMapping == null)
                existingAttributeMapping = new HashMap<String,Map<String,String>>();
            for(String attributeName:newAttributeMapping.keySet()){
                if(LOGGER.isLoggable(Level.FINE)){
                    LOGGER.log(Level.FINE,"Updating attribute-mapping for dn : " + identifier + " and attribute : " + attributeName);
                }
                // A null imported mapping value is also stored, replacing the old mapping.
                existingAttributeMapping.put(attributeName, newAttributeMapping.get(attributeName));
            }
        }
    }

    /**
     * Method will import trust configuration by merging it with exiting configurations.
     * It will not override any existing configurations.
     * It will merge configurations for existing DNs/SKs.
     * 
     * @param issuers
     */
    private void importIssuerConfigurations(Issuers  issuers) throws CommandLineException {
       // Sorts imported issuers into three buckets by tokentype; issuers with any other token type
       // are ignored.
       Map<String,List<Issuer>> tokenSpecificIssuer = new HashMap<String,List<Issuer>>();
        tokenSpecificIssuer.put(SAML_HOK_TOKEN_TYPE, new ArrayList<Issuer>());
        tokenSpecificIssuer.put(SAML_SV_TOKEN_TYPE, new ArrayList<Issuer>());
        tokenSpecificIssuer.put(JWT_DNS_TOKEN_TYPE, new ArrayList<Issuer>());
            // Reused for each token type's merged result before it is written.
            Map<String, String[]> mergedTrustedDns;
        
        // get all issuers
        if(issuers != null && !issuers.getIssuer().isEmpty()){
            for(Issuer issuer:issuers.getIssuer()){
                String tokenType = issuer.getTokentype();
                if(SAML_HOK_TOKEN_TYPE.equals(tokenType)){
                    tokenSpecificIssuer.get(SAML_HOK_TOKEN_TYPE).add(issuer);
                }else if(SAML_SV_TOKEN_TYPE.equals(tokenType)){
                    tokenSpecificIssuer.get(SAML_SV_TOKEN_TYPE).add(issuer);
                }else if(JWT_TOKEN_TYPE.equals(tokenType)){
                    //for JWT trust configuration both DNs and SKs can be present.
                    tokenSpecificIssuer.get(JWT_DNS_TOKEN_TYPE).add(issuer);
                }
            }
        }
        
        //merge issuers type based on token type.
        if (!tokenSpecificIssuer.get(SAML_HOK_TOKEN_TYPE).isEmpty()) {
            // A null keyType takes every key of the SAML issuers, whatever its keytype.
            mergedTrustedDns = mergeIssuerConfigurations(getSamlHokTrustedDns(),tokenSpecificIssuer.get(SAML_HOK_TOKEN_TYPE), null);
            setSamlHokTrustedDns(mergedTrustedDns);
        }

        // Each token type is merged and written only when the file contains issuers of that type,
        // so other types on the server are left unchanged.
        if (!tokenSpecificIssuer.get(SAML_SV_TOKEN_TYPE).isEmpty()) {
            mergedTrustedDns = mergeIssuerConfigurations(getSamlSvTrustedDns(),tokenSpecificIssuer.get(SAML_SV_TOKEN_TYPE), null);
            setSamlSvTrustedDns(mergedTrustedDns);
        }
        if (!tokenSpecificIssuer.get(JWT_DNS_TOKEN_TYPE).isEmpty()) {
            // The DNs and the symmetric keys of the JWT issuers are kept apart, by key type.
            mergedTrustedDns = mergeIssuerConfigurations(getJwtTrustedIssuerDns(), tokenSpecificIssuer.get(JWT_DNS_TOKEN_TYPE), X509_CERTIFICATE_KEY_TYPE);
            // The DN write carries the stored symmetric keys along. The symmetric keys are then
            // re-read and merged after that write, so the second write starts from the state the
            // first one left.
            setJwtTrustedIssuerDns(mergedTrustedDns);
            mergedTrustedDns = mergeIssuerConfigurations(getJwtTrustedIssuerSks(), tokenSpecificIssuer.get(JWT_DNS_TOKEN_TYPE), SYMMETRIC_KEY_TYPE);
            setJwtTrustedIssuerSks(mergedTrustedDns);
        }
    }

    /**
     * Merges imported issuers into issuer -> key array. A new issuer gets its matching key values
     * in file order, duplicates kept. An existing issuer gets the union of old and new values. For
     * example, existing {A: [d1]} plus imported A(d1, d2) and B(d3) gives A: {d1, d2} and B: [d3].
     * With keyType symmetrickey, an issuer holding only x509certificate keys adds nothing.
     */
    private Map<String, String[]> mergeIssuerConfigurations(Map<String, String[]> issuerMetadata, 
                                                            List<Issuer> issuers, String keyType) {

       // A null current map is treated as empty, so the whole import becomes the new content.
       if(issuerMetadata == null) {
           issuerMetadata = new HashMap<String,String[]>();
       }
        for (Issuer issuer : issuers) {
            // Issuer names are compared exactly, so names differing only in case are kept as
            // separate issuers.
            if(!issuerMetadata.containsKey(issuer.getName())){
                if(LOGGER.isLoggable(Level.FINE)){
                    LOGGER.log(Level.FINE,"Adding trust configurations for issuer : " + issuer.getName());
                }
                TrustedKeysType trustedKeys = issuer.getTrustedKeys();
                // A new issuer with no trustedKeys element, or with no key of the given key type, is
                // not added at all. An existing issuer with no trustedKeys element keeps its
                // current array.
                if (trustedKeys != null) {
                    List<String> dns = new ArrayList<String>();
                    // Only the key value is taken, of every key when keyType is null and else of
                    // the keys of that keytype. The valuetype is not consulted.
                    for (KeyIdentifierType keyIdentifier : trustedKeys.getKeyIdentifier()) {
                        if (keyType == null || keyType.equals(keyIdentifier.getKeytype()))
                            dns.add(keyIdentifier.getValue());
                    }
                    // With a key type, a new issuer is added only if it has at least one key of
                    // that type. With no key type, it is added even with an empty array.
                    if (keyType == null || !dns.isEmpty())
                        issuerMetadata.put(issuer.getName(), dns.toArray(new String[dns.size()]));
                }
            }else{
                if(LOGGER.isLoggable(Level.FINE)){
                    LOGGER.log(Level.FINE,"Merging trust configurations for issuer : " + issuer.getName());
                }
                // A HashSet removes duplicates but does not keep the order of the existing values.
                Set<String> dns = new HashSet<String>();
                String[] dnArray = issuerMetadata.get(issuer.getName());
                if(dnArray != null){
                    for(String dn:dnArray){
                        dns.add(dn);
                    }
                }
                TrustedKeysType trustedKeys = issuer.getTrustedKeys();
                // Without a trustedKeys element the existing array stays as it was.
                if (trustedKeys != null) {
                    for (KeyIdentifierType keyIdentifier : trustedKeys.getKeyIdentifier()) {
                        if (keyType == null || keyType.equals(keyIdentifier.getKeytype()))
                            dns.add(keyIdentifier.getValue());
                    }
                    dnArray = new String[dns.size()];
                    dns.toArray(dnArray);
                    issuerMetadata.put(issuer.getName(),dnArray);
                }
            }
        }

        return issuerMetadata;
    }
    
    
    /**
     *
     * Invoke MBean method to remove all the token issuer trust configurations in the server. <br>
     * The issuer names that are added to the <tt>excludeIssuers</tt> will not be removed.
     *
     * @param excludeIssuers List of issuer names whose trust
     * configurations should not be removed.
     * @return message describing outcome of the method
     * @throws CommandLineException
     */
    public List<String> revokeTokenIssuerTrust(List<String> excludeIssuers) throws CommandLineException {
        // Builds the same issuer list as export, only to check whether anything outside
        // excludeIssuers is configured. If nothing is, it reports that and returns without calling
        // the server. Otherwise it invokes the revoke operation with the excluded names, and the
        // MBean decides what is removed.
        LOGGER.entering(CLASSNAME, "revokeTokenIssuerTrust");
        List<String> messages = new ArrayList<String>();

        if (excludeIssuers == null) {
            excludeIssuers = new ArrayList<String>(0);
        }

        // Only the four JMX and IO exceptions below are caught; a CommandLineException thrown by
        // the getters passes through unchanged.
        try {
            if(LOGGER.isLoggable(Level.FINE))
            {
                if (!excludeIssuers.isEmpty()) {
                    LOGGER.log(Level.FINE, "Trust configurations for following issuer will not be removed : {0}", new Object[] { excludeIssuers.toString() });
                } else {
                    LOGGER.log(Level.FINE, "Trust configurations for all issuer will be removed");
                }
            }
            Set<String> exportedDNs = new HashSet<String>();
             Issuers  issuers = new Issuers();
             
             // Get SAML HOK issuers trust configuration
             issuers.getIssuer().addAll(getIssuersConfigurations(getSamlHokTrustedDns(), 
                                                                 excludeIssuers, 
                                                                 SAML_HOK_TOKEN_TYPE, 
                                                                 X509_CERTIFICATE_KEY_TYPE, 
                                                                 DN_VALUE_TYPE,
                                                                 exportedDNs));
             // Get SAML SV trust configuration
             issuers.getIssuer().addAll(getIssuersConfigurations(getSamlSvTrustedDns(), 
                                                                 excludeIssuers, 
                                                                 SAML_SV_TOKEN_TYPE, 
                                                                 X509_CERTIFICATE_KEY_TYPE, 
                                                                 DN_VALUE_TYPE,
                                                                 exportedDNs));
        
             // Get JWT issuers trust configuration
             issuers.getIssuer().addAll(getJWTIssuersConfigurations(getJwtTrustedIssuerDns(), 
                                                                    getJwtTrustedIssuerSks(), 
                                                                    excludeIssuers, exportedDNs));

            // An exclusion list that covers every configured issuer leads to this early return.
            if (issuers.getIssuer().size() == 0) {
                writeMessage("REVOKE_ISSUERS_TRUST_NO_ISSUER_FOUND");
                messages = this.flushMessages();
                return messages;
            }

            // The signature array names String[] so the server resolves the operation that takes
            // one array argument; a null exclusion list was turned into an empty array earlier.
            mbsConnection.invoke(oname, REVOKE_TRUST_OPERATION_NAME, new Object[] { excludeIssuers.toArray(new String[0]) }, new String[] { String[].class.getName() });
            writeMessage("REVOKE_ISSUER_TRUST_SUCCESS");
            messages = this.flushMessages();

        } catch (InstanceNotFoundException e) {
            throw new CommandLineException("WSM-15073", e, this);
        } catch (MBeanException e) {
            throw new CommandLineException("WSM-15073", e, this);
        } catch (ReflectionException e) {
            throw new CommandLineException("WSM-15073", e, this);
        } catch (IOException e) {
            throw new CommandLineException("WSM-15073", e, this);
        } 
        LOGGER.exiting(CLASSNAME, "revokeTokenIssuerTrust");
        return messages;
    }
    
    /**
     * Finds token issuer trust document names through the base client's document search. A null
     * name matches every such document, a name without "*" is matched exactly, and a name with "*"
     * becomes a case-insensitive LIKE on the trust name attribute, combined by AND with the type
     * criterion.
     */
    Set<String> getTokenIssuerTrustDocuments(String name) throws CommandLineException {

        SearchExpression searchExpr = new SearchExpression();
        if (null == name) {
            searchExpr.add(new SearchCriterion("tokenissuertrust", true, null, null));
        } else if (!name.contains("*")) {
            searchExpr.add(new SearchCriterion("tokenissuertrust", name));
        } else {
            String searchableName = getTerm(name);

            // A new AND expression replaces the default one, so the type criterion and the name
            // pattern must both hold.
            searchExpr = new SearchExpression(SearchExpression.Operator.AND);
            searchExpr.add(new SearchCriterion("tokenissuertrust", true, null, null));
            searchExpr.add(new SearchCriterion(PolicyConstants.QNames.TOKEN_ISSUER_TRUST_NAME_ATTR_QNAME, SearchCriterion.Comparator.LIKE_NOCASE,
                                               searchableName));
            
        }
        // retrieveDocumentNames is inherited, and the search runs through the document manager
        // given to the base client.
        return retrieveDocumentNames(searchExpr);
    }
         
    /**
     * Turns "*" wildcards into the "%" used by LIKE, for example "my*trust" into "my%trust". The
     * [*] class makes the asterisk literal in the regex, and a null term is returned unchanged.
     */
    private String getTerm(String term) {
        if ((term != null) && term.contains("*"))
            term = term.replaceAll("[*]", "%");
        return term;
    }
}
