// Stand-in for the security platform's code source of a grant.
package oracle.security.jps.service.policystore.info;

/** The code source a grant applies to. */
public interface CodeSourceEntry {

  /** @return the code source URL, as written */
  String getURL();
}
