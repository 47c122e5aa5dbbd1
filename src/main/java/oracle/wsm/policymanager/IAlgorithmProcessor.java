package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Computes the policies in effect on a policy subject.
 */
public interface IAlgorithmProcessor {

  /**
   * @param subject the policy subject
   * @param directAttachments the subject's direct attachments: policy URI to its configuration
   *          overrides
   * @return the effective policies, keyed {@code <policy URI>#direct} for a direct attachment and
   *         {@code <policy URI>#global/<policy set name>} for one from a global policy set; callers
   *         read only the keys
   * @throws RemoteException when the server cannot be reached
   * @throws IOException when the repository cannot be read
   * @throws URISyntaxException when an attached URI is invalid
   */
  Map<String, String> calculateEffectivePolicies(String subject,
      Map<String, Map<String, String>> directAttachments)
      throws RemoteException, IOException, URISyntaxException;
}
