// Stand-in for the server runtime's platform-support interface, which tells a client which
// application server family it runs on. Only the two questions the command clients ask are here.
package oracle.jrf;

/**
 * Answers which application server family the current server belongs to.
 */
public interface ServerPlatformSupport {

  /**
   * @return whether the server is of the network-deployment edition of that server family
   */
  boolean isWebSphereND();

  /**
   * @return whether the server is of the single-server edition of that server family
   */
  boolean isWebSphereAS();
}
