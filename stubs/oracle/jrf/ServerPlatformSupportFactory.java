// Stand-in for the server runtime's factory of platform-support objects. It always answers a
// platform that is neither of the two editions the command clients ask about.
package oracle.jrf;

/**
 * Gives the {@link ServerPlatformSupport} of the current server.
 */
public final class ServerPlatformSupportFactory {

  private static final ServerPlatformSupport PLATFORM = new ServerPlatformSupport() {
    @Override
    public boolean isWebSphereND() {
      return false;
    }

    @Override
    public boolean isWebSphereAS() {
      return false;
    }
  };

  private ServerPlatformSupportFactory() {
  }

  /**
   * @return the platform support of the current server, which here is never one of the two asked
   *     editions
   * @throws PortabilityLayerException never here; the real factory throws it when the platform
   *     cannot be determined
   */
  public static ServerPlatformSupport getInstance() throws PortabilityLayerException {
    return PLATFORM;
  }
}
