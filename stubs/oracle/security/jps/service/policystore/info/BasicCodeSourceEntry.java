// Stand-in for the security platform's plain code source entry.
package oracle.security.jps.service.policystore.info;

/** A code source given by its URL. */
public class BasicCodeSourceEntry implements CodeSourceEntry {

  private final String url;

  /** @param url the code source URL; ${...} parts are kept as they are */
  public BasicCodeSourceEntry(String url) {
    this.url = url;
  }

  @Override
  public String getURL() {
    return url;
  }
}
