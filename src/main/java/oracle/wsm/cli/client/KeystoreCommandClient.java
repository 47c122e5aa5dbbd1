package oracle.wsm.cli.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;
import oracle.wsm.cli.CommandLineClient;
import oracle.wsm.cli.CommandLineException;

/**
 * Client class containing logic to perform keystore operations related to certificate store in JKS keystore.
 * This class acts as proxy to the corresponding JKS keystore MBean operations.
 */
public class KeystoreCommandClient extends CommandLineClient
{
  private static final String CLASSNAME = KeystoreCommandClient.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  /**
   * Each instance keeps its own connection, with the oname it looked up through it.
   */
  private MBeanServerConnection mbsConnection = null;
  private ObjectName oname = null;
  private static final String EXPORT_CERTIFICATE_OPERATION_NAME = "exportCertificate";
  private static final String IMPORT_CERTIFICATE_OPERATION_NAME = "importCertificate";
  private static final String DISPLAY_CERTIFICATE_OPERATION_NAME = "displayCertificate";
  private static final String LIST_CERTIFICATES_OPERATION_NAME = "listKeystoreAliases";
  private static final String DELETE_CERTIFICATE_OPERATION_NAME = "deleteCertificate";
  private static final String DELETE_CERTIFICATES_OPERATION_NAME = "deleteCertificates";
  private static final String STR_NAME = String.class.getName();
  private static final String STRING_ARRAY_NAME = String[].class.getName();
  private static final String CHAR_ARRAY_NAME = char[].class.getName();

  public KeystoreCommandClient(MBeanServerConnection connection) throws CommandLineException
  {
    super(null);
    // Must run before init(), because the MBean lookup queries through this connection.
    setMBeanServerConnection(connection);
    init();
  }

  protected void setMBeanServerConnection(MBeanServerConnection connection)
  {
    // Reassigns only when the connection differs by equals(). A null argument also replaces the
    // stored connection, and the lookup in init() then fails with
    // JKS_KEYSTORE_CONFIG_MBEAN_NOT_FOUND.
    if (mbsConnection == null || !mbsConnection.equals(connection)) {
      mbsConnection = connection;
    }
  }

  /**
   * Looks up the JKS keystore MBean, skipping names that contain "Location".
   */
  private void init() throws CommandLineException
  {
    // oname is always null when called from the constructor, so each new instance performs its own
    // lookup.
    if (oname == null) {
      String queryString = "oracle.wsm:type=security,name=JKSKeystoreMBean";
      try
      {
        ServerPlatformSupport platform = ServerPlatformSupportFactory.getInstance();
        // On WebSphere ND or AS the pattern ends in ",*" so names carrying extra key properties
        // still match. Elsewhere the exact name matches at most one MBean. If the platform lookup
        // throws, the exact name is used.
        if ((platform != null) && ((platform.isWebSphereND()) || (platform.isWebSphereAS())))
        {
          queryString = "oracle.wsm:name=JKSKeystoreMBean,type=security,*";
        }
      }
      catch (PortabilityLayerException ex)
      {
          //In case of exception do not attempt to query the other mbeans Explicitly
          queryString = "oracle.wsm:type=security,name=JKSKeystoreMBean";
        }
        Set<ObjectName> onames = null;
        try
        {
          // Any failure here, including a malformed pattern or a broken or null connection, is
          // reported as the MBean not being found.
          onames = mbsConnection.queryNames(new ObjectName(queryString), null);
        }
        catch (Exception ex)
        {
          throw new CommandLineException("JKS_KEYSTORE_CONFIG_MBEAN_NOT_FOUND", ex);
        }
        if ((onames != null) && !onames.isEmpty())
        {
          for (ObjectName on : onames)
          {
            String canonicalName = on.getCanonicalName();
            
            // This is a plain substring test on the whole canonical name, so "Location" in the
            // domain or any key value also excludes it. The Set has no defined order, so if
            // several names pass, which one is chosen is not fixed.
            if (canonicalName.indexOf("Location") < 0)
            {
              oname = on;
              //Just need one name
              break;
            }
          }
        }
      }
      // Also reached when the query returns nothing or every match contains "Location". The client
      // is never left with a null oname.
      if (oname == null) {
      throw new CommandLineException("JKS_KEYSTORE_CONFIG_MBEAN_NOT_FOUND", this);
    }
  }
  
  /**
   * Exports the certificate of the specified alias from the JKS keystore.
   * Certificate is exported to file.
   * 
   * @param alias the name of the alias
   * @param certFileLoc path of the location to export file
   * @param type type of the certificate
   * @throws CommandLineException thrown when export fails or when there are any 
   * exceptions during the process and if the file path is not found
   * @return a list of strings of all the messages.
   */
  
    public List<String> exportJKSCertificate(String alias, String certFileLoc, String type) throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "exportJKSCertificate");
      List<String> messages = new ArrayList();
      
      String exportedCertificate = null;
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Exporting certificate of alias '" + alias + "' of type '" + type + "' to the file " + 
            certFileLoc);
        }      
        // Each signature entry must match the MBean operation's declared parameter types, or the
        // invoke fails.
        exportedCertificate = 
          (String)mbsConnection.invoke(oname, EXPORT_CERTIFICATE_OPERATION_NAME, new Object[] { alias, type }, 
          new String[] { STR_NAME, STR_NAME });
        
        // Queued as soon as the invoke returns, including when it returns null.
        writeMessage("EXPORT_JKS_CERTIFICATE_SUCCESS", alias, type);
      }
      catch (InstanceNotFoundException e)
      {
        // Every failure of the remote call is reported under one code with the alias as its
        // argument. The same pattern, with a different code, is used in each operation below.
        throw new CommandLineException("WSM-15077", e, this, alias);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15077", e, this, alias);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15077", e, this, alias);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15077", e, this, alias);
      }
      
      // A null result queues a message instead of throwing. No file is created, and any existing
      // file is left untouched.
      if (exportedCertificate == null) {
          writeMessage("WSM-15077", alias, type);
      } else {
        Writer writer = null;
        try
        {
          // FileWriter overwrites an existing file and uses the platform default charset.
          writer = new BufferedWriter(new FileWriter(certFileLoc));
          writer.append(exportedCertificate);
          
          writeMessage("EXPORTING_JKS_CERTIFICATE_TO_FILE_SUCCESS", alias, certFileLoc, type);
        }
        catch (IOException e)
        {
          throw new CommandLineException("WSM-15078", e, this, alias, certFileLoc);
        }
        finally
        {
          // Buffered content only reaches the file on close. A close failure is reported as
          // WSM-15078 as well, and it replaces any exception already thrown from the try block.
          try
          {
            if (writer != null) {
              writer.close();
            }
          }
          catch (IOException e)
          {
            throw new CommandLineException("WSM-15078", e, this, alias, certFileLoc);
          }
        }
      }
      // Returns everything queued by writeMessage during this call. The list created above is
      // discarded.
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "exportJKSCertificate");
      return messages;
    }
    
    /**
     * Imports the certificate from the specified certificate file to a JKS keystore entry
     * @param alias the name of the alias
     * @param certFileLoc path of the certificate file to import
     * @param type type of the certificate
     * @param password the password passed to the import operation
     * @throws CommandLineException will be thrown if the certificate file cannot be read
     * or if the import operation fails
     * @return a list of strings of all the messages.
     */
    
    public List<String> importJKSCertificate(String alias, String certFileLoc, String type, String password) throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "importJKSCertificate");
      List<String> messages = new ArrayList();
      
      String sCertificate = null;
      try
      {
        // The file is read completely before the MBean is called, so an unreadable file never
        // reaches the keystore.
        sCertificate = readCertificate(certFileLoc);
        writeMessage("IMPORT_JKS_CERTIFICATE_FROM_FILE_SUCCESS", alias, certFileLoc);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15079", e, this, alias, certFileLoc);
      }
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "importing certificate of alias '" + alias + "' of type '" + type + "' from the file " + 
            certFileLoc);
        }
        // Converted only to match the char[] parameter of the import operation. A null password is
        // passed as null.
        char[] cPassword = password != null ? password.toCharArray() : null;
        mbsConnection.invoke(oname, IMPORT_CERTIFICATE_OPERATION_NAME, new Object[] { alias, sCertificate, type, cPassword }, 
          new String[] { STR_NAME, STR_NAME, STR_NAME, CHAR_ARRAY_NAME });
        
        writeMessage("IMPORT_JKS_CERTIFICATE_SUCCESS", alias, type);
      }
      catch (InstanceNotFoundException e)
      {
        throw new CommandLineException("WSM-15080", e, this, alias);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15080", e, this, alias);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15080", e, this, alias);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15080", e, this, alias);
      }
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "importJKSCertificate");
      return messages;
    }
    
    /**
     * List all aliases in the JKS keystore.
     * @throws CommandLineException will be thrown if there are any problems in retrieving the alias list
     * @return a list of strings of all the messages.
     */
    public List<String> listJKSKeystoreAliases() throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "listJKSKeystoreAliases");
      List<String> messages = new ArrayList<String>();
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "List JKS keystore aliases");
        }       
        String[] aliases = (String[]) mbsConnection.invoke(oname, LIST_CERTIFICATES_OPERATION_NAME, new Object[0], new String[0]);
           
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "JKS keystore aliases list:" + Arrays.toString(aliases));
        }
        // A null result and an empty array both produce the empty-keystore message.
        if ((aliases == null) || (aliases.length == 0))
        {
          writeMessage("LIST_JKS_CERTIFICATE_EMPTY_KEYSTORE");
        }
        else
        {       
          // Each alias is queued as its own message, in the order the MBean returned them.
          for (String alias : aliases) {
              writeMessage(alias);
          }
        }
      }
      catch (InstanceNotFoundException e)
      {
        throw new CommandLineException("WSM-15081", e, this);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15081", e, this);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15081", e, this);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15081", e, this);
      }
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "listJKSKeystoreAliases");
      return messages;
    }
    
    /**
     * Display the certificate of the specified alias
     * @param alias the name of the alias
     * @throws CommandLineException will be thrown if there are any problems or if the certificate does not exist
     * @return a list of strings of all the messages.
     */
    
    public List<String> displayJKSCertificate(String alias) throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "displayJKSCertificate");
      List<String> messages = new ArrayList<String>();
      String certificate = null;
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Display JKS certificate");
        }
        certificate = 
          (String)mbsConnection.invoke(oname, DISPLAY_CERTIFICATE_OPERATION_NAME, new Object[] { alias }, 
          new String[] { STR_NAME });
        
        writeMessage(certificate);
      }
      catch (InstanceNotFoundException e)
      {
        throw new CommandLineException("WSM-15082", e, this, alias);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15082", e, this, alias);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15082", e, this, alias);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15082", e, this, alias);
      }
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "displayJKSCertificate");
      return messages;
    }
    
    
    /**
     * Deletes the keystore entry for a single alias through the deleteCertificate operation. Any
     * failure is reported as WSM-15083 with the alias as its argument.
     */
    public List<String> deleteJKSKeyStoreEntry(String alias) throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "deleteJKSKeyStoreEntry");
      List<String> messages = new ArrayList<String>();
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Delete keystore entry for alias " + alias);
        }
        mbsConnection.invoke(oname, DELETE_CERTIFICATE_OPERATION_NAME, new Object[] { alias }, new String[] { STR_NAME });
        
        writeMessage("DELETE_JKS_CERTIFICATE_SUCCESS", alias);
      }
      catch (InstanceNotFoundException e)
      {
        throw new CommandLineException("WSM-15083", e, this, alias);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15083", e, this, alias);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15083", e, this, alias);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15083", e, this, alias);
      }
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "deleteJKSKeyStoreEntry");
      return messages;
    }
    
    /**
     * Deletes the entries of the keystore,
     * excluding the certificate entries specified in excludeAliases
     * @param excludeAliases list of alias entries to be excluded from deletion
     * @throws CommandLineException will be thrown if the delete operation fails
     * @return a list of strings of all the messages.
     */
  
    public List<String> deleteJKSKeyStoreEntries(List<String> excludeAliases) throws CommandLineException
    {
      LOGGER.entering(CLASSNAME, "deleteJKSKeyStoreEntries");
      List<String> messages = new ArrayList<String>();
      try
      {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Delete keystore entries with exclusion list " + excludeAliases);
        }
        String[] exclusionList = null;
        // The typed array is needed because the operation's signature declares String[].
        if (excludeAliases != null) {
          exclusionList = excludeAliases.toArray(new String[excludeAliases.size()]);
        } else {
          // A null list becomes an empty array, so the MBean never receives null and no alias is
          // excluded.
          exclusionList = new String[0];
        }
        mbsConnection.invoke(oname, DELETE_CERTIFICATES_OPERATION_NAME, new Object[] { exclusionList }, new String[] { STRING_ARRAY_NAME });
        
        writeMessage("DELETE_JKS_CERTIFICATES_SUCCESS");
      }
      catch (InstanceNotFoundException e)
      {
        throw new CommandLineException("WSM-15084", e, this);
      }
      catch (MBeanException e)
      {
        throw new CommandLineException("WSM-15084", e, this);
      }
      catch (ReflectionException e)
      {
        throw new CommandLineException("WSM-15084", e, this);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15084", e, this);
      }
      messages = flushMessages();
      LOGGER.exiting(CLASSNAME, "deleteJKSKeyStoreEntries");
      return messages;      
    }
    /**
     * Reads the certificate from the specified certificate file
     * @param certFileLoc path of the certificate file
     * @return string containing content of the certificate file
     * @throws IOException will be thrown if there are any problems in reading certificate file
     */
    public String readCertificate(String certFileLoc) throws IOException
    {
      StringBuilder sBuilder = new StringBuilder();
      BufferedReader br = null;
      try
      {
        br = new BufferedReader(new FileReader(certFileLoc));
        
        String sCurrentLine;
        boolean isFirstLine = true;
        // Lines are rejoined with the platform line separator, and the final line ending is
        // dropped. For example, "A\nB\n" read on Windows becomes "A\r\nB". An empty file yields
        // "". The file is read in the platform default charset.
        while ((sCurrentLine = br.readLine()) != null)
        {
          if (!isFirstLine) {
            sBuilder.append(System.getProperty("line.separator"));
          }
          sBuilder.append(sCurrentLine);
          isFirstLine = false;
        }
        return sBuilder.toString();
      }
      finally
      {
        if (br != null) {
          // A failure to close propagates as IOException even after a successful read, and it
          // replaces any earlier exception.
          br.close();
        }
      }
    }
    
}
