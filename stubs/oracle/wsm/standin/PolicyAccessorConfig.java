// Stand-in for the server's policy accessor configuration MBean, registered as
// oracle.j2ee.config:type=PolicyAccessorConfig,name=pap. It keeps the token issuer trust and the
// token attribute rules in memory, in the table shapes the token issuer trust command client
// builds and reads.
package oracle.wsm.standin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * In-memory policy accessor configuration. Each attribute is a table of rows with the items "key"
 * and "value", indexed by "key":
 * <ul>
 *   <li>SamlSvTrustedDns, SamlHokTrustedDns: {@link #STRING_ARRAY_MAP} (issuer to DNs)</li>
 *   <li>JwtTrustedIssuers: {@link #STRING_ARRAY_MAP_MAP} (issuer to "dns.jwt"/"sks.jwt" to
 *   values)</li>
 *   <li>TokenAttributesFilters: {@link #STRING_ARRAY_MAP_MAP} (DN to attribute to filters)</li>
 *   <li>TokenAttributesMappings: {@link #STRING_MAP_CHAIN} (DN to attribute to
 *   "user-attribute"/"user-mapping-attribute" to value)</li>
 * </ul>
 * All attributes start as empty tables; a setter replaces the whole table.
 */
public class PolicyAccessorConfig implements PolicyAccessorConfigMBean {

  /** The name the command clients look up. */
  public static final String OBJECT_NAME = "oracle.j2ee.config:type=PolicyAccessorConfig,name=pap";

  private static final String[] ITEMS = {"key", "value"};

  /** Table of String to String[]. */
  public static final TabularType STRING_ARRAY_MAP;
  /** Table of String to {@link #STRING_ARRAY_MAP}. */
  public static final TabularType STRING_ARRAY_MAP_MAP;
  /** Table of String to String to String to String. */
  public static final TabularType STRING_MAP_CHAIN;

  static {
    try {
      STRING_ARRAY_MAP = table("MapWithArray", "StringArrayMapEntry",
          ArrayType.getArrayType(SimpleType.STRING));
      STRING_ARRAY_MAP_MAP = table("StringArrayMapWithMap", "StringArrayMapToMapEntry",
          STRING_ARRAY_MAP);
      TabularType stringMap = table("StringMap", "StringMapEntry", SimpleType.STRING);
      TabularType stringMapMap = table("StringMapWithMap", "StringMapToMapEntry", stringMap);
      STRING_MAP_CHAIN = table("StringMapChain", "StringMapChainEntry", stringMapMap);
    } catch (OpenDataException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private TabularData samlSvTrustedDns = new TabularDataSupport(STRING_ARRAY_MAP);
  private TabularData samlHokTrustedDns = new TabularDataSupport(STRING_ARRAY_MAP);
  private TabularData jwtTrustedIssuers = new TabularDataSupport(STRING_ARRAY_MAP_MAP);
  private TabularData tokenAttributesFilters = new TabularDataSupport(STRING_ARRAY_MAP_MAP);
  private TabularData tokenAttributesMappings = new TabularDataSupport(STRING_MAP_CHAIN);

  /**
   * Registers a new, empty configuration under {@link #OBJECT_NAME}, replacing one already
   * registered there.
   *
   * @param server the MBean server
   * @return the registered configuration
   * @throws JMException if registering fails
   */
  public static PolicyAccessorConfig register(MBeanServer server) throws JMException {
    ObjectName name = new ObjectName(OBJECT_NAME);
    if (server.isRegistered(name)) {
      server.unregisterMBean(name);
    }
    PolicyAccessorConfig config = new PolicyAccessorConfig();
    server.registerMBean(config, name);
    return config;
  }

  private static TabularType table(String name, String rowName, OpenType<?> valueType)
      throws OpenDataException {
    CompositeType row = new CompositeType(rowName, rowName, ITEMS, ITEMS,
        new OpenType<?>[] {SimpleType.STRING, valueType});
    return new TabularType(name, name, row, new String[] {ITEMS[0]});
  }

  @Override
  public synchronized TabularData getSamlSvTrustedDns() {
    return samlSvTrustedDns;
  }

  @Override
  public synchronized void setSamlSvTrustedDns(TabularData value) {
    samlSvTrustedDns = value;
  }

  @Override
  public synchronized TabularData getSamlHokTrustedDns() {
    return samlHokTrustedDns;
  }

  @Override
  public synchronized void setSamlHokTrustedDns(TabularData value) {
    samlHokTrustedDns = value;
  }

  @Override
  public synchronized TabularData getJwtTrustedIssuers() {
    return jwtTrustedIssuers;
  }

  @Override
  public synchronized void setJwtTrustedIssuers(TabularData value) {
    jwtTrustedIssuers = value;
  }

  @Override
  public synchronized TabularData getTokenAttributesFilters() {
    return tokenAttributesFilters;
  }

  @Override
  public synchronized void setTokenAttributesFilters(TabularData value) {
    tokenAttributesFilters = value;
  }

  @Override
  public synchronized TabularData getTokenAttributesMappings() {
    return tokenAttributesMappings;
  }

  @Override
  public synchronized void setTokenAttributesMappings(TabularData value) {
    tokenAttributesMappings = value;
  }

  @Override
  public synchronized void revokeTokenIssuerTrust(String[] issuersToKeep) {
    Set<String> kept = new HashSet<String>();
    if (issuersToKeep != null) {
      kept.addAll(Arrays.asList(issuersToKeep));
    }
    Set<String> keptDns = new HashSet<String>();
    samlSvTrustedDns = retain(samlSvTrustedDns, kept);
    samlHokTrustedDns = retain(samlHokTrustedDns, kept);
    jwtTrustedIssuers = retain(jwtTrustedIssuers, kept);
    addValues(samlSvTrustedDns, keptDns);
    addValues(samlHokTrustedDns, keptDns);
    for (Object row : jwtTrustedIssuers.values()) {
      TabularData kinds = (TabularData) ((CompositeData) row).get(ITEMS[1]);
      if (kinds != null) {
        addValues(kinds, keptDns);
      }
    }
    tokenAttributesFilters = retain(tokenAttributesFilters, keptDns);
    tokenAttributesMappings = retain(tokenAttributesMappings, keptDns);
  }

  /** A new table of the same type holding the rows whose key is in the set. */
  private static TabularData retain(TabularData table, Set<String> keys) {
    TabularData result = new TabularDataSupport(table.getTabularType());
    for (Object row : table.values()) {
      if (keys.contains(((CompositeData) row).get(ITEMS[0]))) {
        result.put((CompositeData) row);
      }
    }
    return result;
  }

  /** Adds the String[] values of a {@link #STRING_ARRAY_MAP} table to the set. */
  private static void addValues(TabularData table, Set<String> values) {
    for (Object row : table.values()) {
      String[] array = (String[]) ((CompositeData) row).get(ITEMS[1]);
      if (array != null) {
        values.addAll(Arrays.asList(array));
      }
    }
  }
}
