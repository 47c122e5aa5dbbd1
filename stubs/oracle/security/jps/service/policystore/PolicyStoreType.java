// Stand-in for the security platform's kinds of policy store; only the XML file store is offered.
package oracle.security.jps.service.policystore;

/** Kinds of policy store. */
public enum PolicyStoreType {
  /** A policy store kept in an XML (jazn-data) file. */
  XML
}
