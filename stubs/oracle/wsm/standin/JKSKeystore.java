// Stand-in for the server's keystore MBean, registered as
// oracle.wsm:type=security,name=JKSKeystoreMBean. It works on a real JKS file, read before and
// written after every change.
package oracle.wsm.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keystore MBean over a JKS file. Types: {@link #TRUSTED_CERTIFICATE} is a trusted certificate
 * entry; {@link #CERTIFICATE} is the certificate chain of a key entry, whose key the import
 * recovers and stores again with the given password.
 */
public class JKSKeystore implements JKSKeystoreMBean {

  /** The name the command clients look up. */
  public static final String OBJECT_NAME = "oracle.wsm:type=security,name=JKSKeystoreMBean";
  /** Type of a trusted certificate entry. */
  public static final String TRUSTED_CERTIFICATE = "TrustedCertificate";
  /** Type of the certificate chain of a key entry. */
  public static final String CERTIFICATE = "Certificate";

  private final File file;
  private final char[] password;

  /**
   * @param keystore the JKS file, created empty when missing
   * @param password the keystore password
   * @throws GeneralSecurityException if the file is no keystore of that password
   * @throws IOException if the file cannot be read or created
   */
  public JKSKeystore(File keystore, char[] password) throws GeneralSecurityException, IOException {
    this.file = keystore;
    this.password = password.clone();
    if (keystore.exists()) {
      load();
    } else {
      File parent = keystore.getAbsoluteFile().getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      KeyStore store = KeyStore.getInstance("JKS");
      store.load(null, null);
      save(store);
    }
  }

  @Override
  public synchronized String exportCertificate(String alias, String type)
      throws GeneralSecurityException, IOException {
    KeyStore store = load();
    boolean trusted = isTrusted(type);
    existing(store, alias);
    if (trusted != store.isCertificateEntry(alias)) {
      throw new KeyStoreException("Alias " + alias + " is no entry of type " + type);
    }
    Certificate[] chain = trusted ? new Certificate[] {store.getCertificate(alias)}
        : store.getCertificateChain(alias);
    StringBuilder pem = new StringBuilder();
    Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
    for (Certificate certificate : chain) {
      pem.append("-----BEGIN CERTIFICATE-----\n")
          .append(encoder.encodeToString(certificate.getEncoded()))
          .append("\n-----END CERTIFICATE-----\n");
    }
    return pem.toString();
  }

  @Override
  public synchronized void importCertificate(String alias, String certificate, String type,
      char[] keyPassword) throws GeneralSecurityException, IOException {
    KeyStore store = load();
    boolean trusted = isTrusted(type);
    Collection<? extends Certificate> parsed = CertificateFactory.getInstance("X.509")
        .generateCertificates(new ByteArrayInputStream(
            String.valueOf(certificate).getBytes(StandardCharsets.US_ASCII)));
    if (parsed.isEmpty()) {
      throw new KeyStoreException("No certificate given for alias " + alias);
    }
    Certificate[] chain = parsed.toArray(new Certificate[0]);
    if (trusted) {
      if (store.isKeyEntry(alias)) {
        throw new KeyStoreException("Alias " + alias + " is a key entry");
      }
      store.setCertificateEntry(alias, chain[0]);
    } else {
      if (!store.isKeyEntry(alias)) {
        throw new KeyStoreException("Alias " + alias + " is no key entry");
      }
      Key key = store.getKey(alias, keyPassword);
      if (!chain[0].getPublicKey().equals(store.getCertificate(alias).getPublicKey())) {
        throw new KeyStoreException("The certificate does not match the key of alias " + alias);
      }
      store.setKeyEntry(alias, key, keyPassword, chain);
    }
    save(store);
  }

  @Override
  public synchronized String displayCertificate(String alias)
      throws GeneralSecurityException, IOException {
    KeyStore store = load();
    existing(store, alias);
    return store.getCertificate(alias).toString();
  }

  @Override
  public synchronized String[] listKeystoreAliases() throws GeneralSecurityException, IOException {
    List<String> aliases = Collections.list(load().aliases());
    Collections.sort(aliases);
    return aliases.toArray(new String[0]);
  }

  @Override
  public synchronized void deleteCertificate(String alias)
      throws GeneralSecurityException, IOException {
    KeyStore store = load();
    existing(store, alias);
    store.deleteEntry(alias);
    save(store);
  }

  @Override
  public synchronized void deleteCertificates(String[] aliasesToKeep)
      throws GeneralSecurityException, IOException {
    KeyStore store = load();
    Set<String> kept = new HashSet<String>();
    for (String alias : aliasesToKeep == null ? new String[0] : aliasesToKeep) {
      kept.add(alias.toLowerCase(Locale.ROOT));
    }
    for (String alias : Collections.list(store.aliases())) {
      if (!kept.contains(alias.toLowerCase(Locale.ROOT))) {
        store.deleteEntry(alias);
      }
    }
    save(store);
  }

  private static boolean isTrusted(String type) throws KeyStoreException {
    if (TRUSTED_CERTIFICATE.equalsIgnoreCase(type)) {
      return true;
    }
    if (CERTIFICATE.equalsIgnoreCase(type)) {
      return false;
    }
    throw new KeyStoreException("Unknown certificate type " + type + "; expected one of "
        + Arrays.asList(TRUSTED_CERTIFICATE, CERTIFICATE));
  }

  private static void existing(KeyStore store, String alias) throws KeyStoreException {
    if (alias == null || !store.containsAlias(alias)) {
      throw new KeyStoreException("Alias " + alias + " is not in the keystore");
    }
  }

  private KeyStore load() throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, password);
    }
    return store;
  }

  private void save(KeyStore store) throws GeneralSecurityException, IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      store.store(out, password);
    }
  }
}
