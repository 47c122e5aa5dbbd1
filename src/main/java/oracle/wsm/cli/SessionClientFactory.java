/*
 * Eagerly created singleton that holds one settable ISessionClient; getSessionClient returns null
 * until setSessionClient is called, and each later set replaces the held client.
 */
package oracle.wsm.cli;

public class SessionClientFactory {

  private ISessionClient sessionClient = null;
  private static final SessionClientFactory INSTANCE = new SessionClientFactory();
  
  private SessionClientFactory() {
  }

  public static SessionClientFactory getInstance() {
    return INSTANCE;
  }

  public ISessionClient getSessionClient() {
    return sessionClient;
  }
  
  public void setSessionClient(ISessionClient sessionClient) {
    this.sessionClient = sessionClient;
  }

}
