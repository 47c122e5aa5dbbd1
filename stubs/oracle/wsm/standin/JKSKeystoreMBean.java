// Stand-in for the management interface of the server's keystore MBean, which manages the
// certificates of a file-based JKS keystore.
package oracle.wsm.standin;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Management interface of {@link JKSKeystore}. A type is {@link JKSKeystore#TRUSTED_CERTIFICATE}
 * or {@link JKSKeystore#CERTIFICATE}. Every failure, an unknown alias among them, is a checked
 * exception, so a caller sees it wrapped in an MBeanException.
 */
public interface JKSKeystoreMBean {

  /**
   * @param alias the entry
   * @param type the kind of entry expected
   * @return the entry's certificate (chain) as PEM text
   */
  String exportCertificate(String alias, String type) throws GeneralSecurityException, IOException;

  /**
   * @param alias the entry
   * @param certificate PEM text of a certificate, or of a chain for a key entry
   * @param type the kind of entry to write
   * @param password the key password of a key entry; unused for a trusted certificate
   */
  void importCertificate(String alias, String certificate, String type, char[] password)
      throws GeneralSecurityException, IOException;

  /**
   * @param alias the entry
   * @return a readable description of the entry's certificate
   */
  String displayCertificate(String alias) throws GeneralSecurityException, IOException;

  /** @return every alias, sorted */
  String[] listKeystoreAliases() throws GeneralSecurityException, IOException;

  /** @param alias the entry to remove */
  void deleteCertificate(String alias) throws GeneralSecurityException, IOException;

  /** @param aliasesToKeep the entries to keep; every other entry is removed; null keeps none */
  void deleteCertificates(String[] aliasesToKeep) throws GeneralSecurityException, IOException;
}
