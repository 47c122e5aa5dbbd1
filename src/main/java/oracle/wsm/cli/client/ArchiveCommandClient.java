/*
 * Moves policy documents between the document manager and a ZIP archive, and builds an override
 * map from an archive. Export fetches documents from the manager and writes each under META-INF
 * into a temporary ZIP. It then copies over the other entries of an existing archive and copies
 * the temporary file onto the archive path. Import parses every META-INF entry as XML, can rewrite
 * the attachTo attribute of policy-set elements from a name=value map file, and hands all
 * documents to the manager in one write. Map generation writes name=attachTo lines that
 * getOverrideMap reads back, and each public method returns its collected messages through
 * flushMessages.
 */
package oracle.wsm.cli.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import oracle.wsm.cli.CommandLineClient;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.cli.util.Formatter;
import oracle.wsm.common.logging.CallLogger;
import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.impl.DeSerializerUtil;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Command Line Client class for WS-Policy documents archive. The methods in this class export
 * and import policy documents into/from a deployment archive and generate an override file.
 */
public class ArchiveCommandClient
  extends CommandLineClient
{
  /**
   * Capacity of every direct buffer passed to fastCopy, 16 KiB; copyOrigArchive allocates a fresh
   * one per entry.
   */
  private static final int BUFFER_SIZE = 16384;

  private static final String CLASSNAME = ArchiveCommandClient.class.getName();
  /**
   * Logger handed to the CallLogger instance that brackets manager calls; LOGGER below serves
   * entering/exiting and FINE tracing.
   */
  private static final Logger CALLLOGGER = CallLogger.getLogger(CLASSNAME);
  /**
   * Platform line separator; getZipEntryData ends every line with it and HEADER uses it, so
   * generated text follows the local convention.
   */
  private static final String TERMCHAR = System.getProperty("line.separator");

  /**
   * Heading at the top of every generated map file: a localized message, a blank line, then a
   * section line starting with '[', which getOverrideMap skips when the file is read back.
   */
  private static final String HEADER = Formatter.formatMessage("OVERIDE_MAP_FILE_HEADER") +
                                       TERMCHAR + TERMCHAR +
                                       "[Resource Scope Mappings]" +
                                       TERMCHAR;

  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  /**
   * Charset name getZipEntryData decodes entries with, matching the UTF-8 bytes exportDocuments
   * writes.
   */
  private static final String UTF8_CHARSET = "utf-8";
  /**
   * Attribute names read from a policy-set root element; together they form each name=attachTo
   * line of the map file.
   */
  private static final String NAME = "name";
  private static final String ATTACHTO = "attachTo";

  /**
   * One CallLogger per client; start() and finish() bracket each retrieveDocuments or
   * writeDocuments call, with finish in a finally block so failed calls are logged too.
   */
  private final CallLogger callLogger;

  public ArchiveCommandClient(IDocumentManager mgr)
  {
    super(mgr);
    this.callLogger = new CallLogger(CALLLOGGER);
  }

  /**
   * Copies input to output through NIO channels. After each read the buffer is flipped for
   * writing, then compacted, so bytes a write left behind move to the front for the next round;
   * after end of stream the rest is drained. The input is closed but the output only flushed, so a
   * ZipOutputStream stays usable for the next entry, and the dest channel is left open because
   * closing it would close the stream.
   */
  private static void fastCopy(InputStream input, OutputStream output, ByteBuffer buffer)
    throws IOException
  {
    ReadableByteChannel src = null;
    try
    {
      src = Channels.newChannel(input);
      WritableByteChannel dest = Channels.newChannel(output);
      // Resets position and limit so the copy starts with an empty buffer.
      buffer.clear();

      while (src.read(buffer) != -1)
      {
        buffer.flip();
        dest.write(buffer);
        buffer.compact();
      }

      buffer.flip();
      while (buffer.hasRemaining())
        dest.write(buffer);

    }
    finally
    {
      if (null != src)
        src.close();

      input.close();
      output.flush();
    }

  }

  /**
   * Parses the override map file into policy name to attachTo value, returning null when no file
   * is given, which importArchive takes as no overrides. Blank lines, lines starting with '#' or
   * '[', and lines without '=' are skipped. Example: "p1 = X" maps p1 to "X"; "p1=" splits into
   * one part and maps p1 to ""; "p1=x=y" splits into three parts and is dropped. A later line for
   * the same name replaces an earlier one.
   */
  private static Map<String, String> getOverrideMap(File mapFile)
    throws IOException
  {
    if (mapFile == null)
      return null;

    Map<String, String> entries = new HashMap<String, String>();

    String line = null;

    try (BufferedReader in = new BufferedReader(new FileReader(mapFile)))
    {
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("["))
          if (line.indexOf("=") != -1)
          {
            String[] mapping = line.split("=");
            switch (mapping.length)
            {
            case 1:
              entries.put(mapping[0].trim(), "");
              break;
            case 2:
              entries.put(mapping[0].trim(), mapping[1].trim());
              break;
            default:
            }
          }	
      }
    }
    return entries;

  }

  /**
   * Parses a document string into a DOM, returning null instead of throwing when parsing fails;
   * both callers treat null as an entry to skip.
   */
  private static Document unmarshall(String documentString)
  {
    InputSource inputSource = new InputSource(new StringReader(documentString));
    Document document = null;
    try
    {
      document = XMLUtils.getDocFromInputSource(inputSource, true);
    }
    catch (PolicyParseFailedException e)
    {
      // returns null
    }
    return document;
  }

  /**
   * Copies the entries of the existing archive into the new ZIP that exportDocuments is building.
   * Entries outside META-INF are copied as they are; a META-INF entry is copied only when its name
   * after the "META-INF" prefix is not in docNames. Example: with docNames holding "/oracle/p1",
   * entry "META-INF/oracle/p1" is skipped and "META-INF/oracle/p2" is kept.
   */
  private void copyOrigArchive(File archiveFile, ZipOutputStream tempZip, List<String> docNames)
    throws IOException
  {
    // Closing the archive also closes every entry stream opened on it.
    try (ZipFile archiveZip = new ZipFile(archiveFile))
    {
      for (Enumeration<? extends ZipEntry> entries =
           archiveZip.entries(); entries.hasMoreElements();)
      {
        ZipEntry entry = entries.nextElement();

        // Skipping directories keeps the "META-INF/" entry that exportDocuments already wrote from
        // being added twice; ZipOutputStream rejects a duplicate entry name with a ZipException.
        if (entry.isDirectory())
        {
          continue;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        // An archive exported on Windows names its entries with '\', as importArchive accepts.
        String entryName = entry.getName().replace('\\', '/');

        if (!entryName.startsWith("META-INF/"))
        {
          tempZip.putNextEntry(entry);
          fastCopy(archiveZip.getInputStream(entry), tempZip, buffer);
          archiveZip.getInputStream(entry);
          tempZip.closeEntry();
        }
        else
        {
          // Skip documents that were already written to the new archive by the export.
          if (!docNames.contains(entryName.substring("META-INF".length()))) //$NON-NLS-1$
          {
            tempZip.putNextEntry(entry);
            fastCopy(archiveZip.getInputStream(entry), tempZip, buffer);
            tempZip.closeEntry();
          }
        }
      }
    }
  }

  /**
   * Export all documents that match the search expression into the specified archive file.
   * @param archiveFile archive file name
   * @param documents search expression
   * @param expandReferences expand references flag
   * @return a list of issued messages
   * @throws CommandLineException if an error occurs during the export
   */
  public List<String> exportDocuments(File archiveFile, String[] documents,
                            boolean expandReferences)
    throws CommandLineException
  {
    final String METHOD = "exportDocuments";
    LOGGER.entering(CLASSNAME, METHOD, new Object[]
                    { archiveFile, documents, expandReferences });
    ZipOutputStream out = null;
    File outFile = null;

    // The new archive is always built in a temporary file; the target archive is replaced only at
    // the end, after the entries worth keeping have been copied out of it.
    try
    {
      outFile = File.createTempFile("owsm", ".zip");
      out = new ZipOutputStream(new FileOutputStream(outFile));
      // The META-INF directory entry goes in first, ahead of every document entry.
      out.putNextEntry(new ZipEntry("META-INF/"));
      out.closeEntry();
    }
    catch (IOException e)
    {
      // A partial temporary file is removed before the error is raised.
      if (outFile != null && outFile.exists()) outFile.delete();

      throw new CommandLineException("WSM-15030", e, this, e);
    }

    SearchExpression searchExpr = null;

    // Each argument becomes one criterion of a single search expression. With no arguments
    // searchExpr stays null and the manager is asked with no expression and no flags. A parse
    // failure closes and deletes the temporary archive before raising WSM-15035.
    if ((documents != null) && (documents.length != 0))
    {
      searchExpr = new SearchExpression();

      for (String document : documents)
        try
        {
          searchExpr.add(new SearchCriterion(SearchExpression.fromString(document)));
        }
        catch (ParseException e)
        {
          try
          {
            out.close();
          }
          catch (IOException io)
          {
            writeMessage("WSM-15031", io);
          }

          outFile.delete();
          throw new CommandLineException("WSM-15035", e, this, e);
        }
    }

    Map<String, String> documentMap = null;
    Map<String, String> flags = new HashMap<String, String>();

    try
    {
      if (searchExpr == null)
        try
        {
          callLogger.start();
          documentMap = getManager().retrieveDocuments(null, null);
        }
        finally
        {
          callLogger.finish(documentMap, getManager(), "retrieveDocuments",
                            new Object[]
                            { null, null });
        }
      else
      {
        // Flags go only with a search expression, carrying expandReferences as the string "true"
        // or "false".
        flags.put("expand-references", Boolean.toString(expandReferences));
        try
        {
          callLogger.start();
          documentMap =
              getManager().retrieveDocuments(searchExpr.getString(), flags);
        }
        finally
        {
          callLogger.finish(documentMap, getManager(), "retrieveDocuments",
                            new Object[]
                            { searchExpr.getString(), flags });
        }
      }
    }
    catch (Throwable e)
    {
      try
      {
        out.close();
      }
      catch (IOException io)
      {
        writeMessage("WSM-15031", io);
      }

      outFile.delete();
      throw new CommandLineException("WSM-15027", e, this, e);
    }

    if (LOGGER.isLoggable(Level.FINE))
    {
      LOGGER.log(Level.FINE, "Documents names retrieved : " +
                 documentMap.keySet());
    }

    // Sorting gives entries a stable alphabetical order; the loop walks a copy because names
    // without content are removed from docNames while it runs.
    List<String> docNames = new ArrayList<String>(documentMap.keySet());
    Collections.sort(docNames);
    int notFound = 0;

    try
    {
      Charset utf8 = Charset.forName("utf-8");
      // The encoded form of '/' is computed once so that, after a name is URL-encoded, its slashes
      // can be turned back into path separators while other characters stay encoded. Example:
      // "/oracle/p 1" encodes to "%2Foracle%2Fp+1" and becomes entry "META-INF/oracle/p+1" where
      // the separator is '/'.
      String slash = URLEncoder.encode("/", "utf-8");

      for (String docname : new ArrayList<String>(docNames))
      {
        // A name mapped to null counts as not found and is reported, not written.
        if (documentMap.get(docname) == null)
        {
          notFound++;
          docNames.remove(docname); // not written, so a merged archive keeps its copy
          writeMessage("DOCUEMENT_NOT_FOUND", docname);
        }
        else
        {
          if (LOGGER.isLoggable(Level.FINE))
          {
            LOGGER.log(Level.FINE, "Adding document: " + docname);
          }
          String utfname = URLEncoder.encode(docname, "utf-8");
          String name = utfname.replace(slash, File.separator);

          ZipEntry entry = new ZipEntry("META-INF" + name);
          writeMessage("ADDING_DOCUMENT", name);
          String document = documentMap.get(docname);

          // Charset.encode returns a buffer whose backing array can be longer than its limit, so
          // decoding the whole array can leave trailing NUL characters; trim() strips them, along
          // with leading or trailing whitespace of the document, before the final bytes are taken.
          byte[] content = utf8.encode(document).array();
          document = new String(content, utf8).trim();
          content = document.getBytes(utf8);
          // The size is set from the exact byte count before the entry is opened and written.
          entry.setSize(content.length);
          out.putNextEntry(entry);
          out.write(content);
          out.closeEntry();
        }
      }
    }
    catch (IOException e)
    {
      try
      {
        out.close();
      }
      catch (IOException io)
      {
        writeMessage("WSM-15031", io);
      }

      outFile.delete();
      throw new CommandLineException("WSM-15032", e, this, e);
    }


    try
    {
      // When the target archive exists, its other entries are merged in and the old file is
      // deleted. The finally block closes the ZIP in every case, writing its central directory
      // before the copy below reads it.
      if (archiveFile.exists())
      {
        copyOrigArchive(archiveFile, out, docNames);
        archiveFile.delete();
      }
    }
    catch (IOException io)
    {
      throw new CommandLineException("WSM-15033", io, this, archiveFile);
    }
    finally
    {
      try
      {
        out.close();
      }
      catch (IOException io)
      {
        writeMessage("WSM-15031", io);
      }
    }

    FileInputStream outIn = null;
    FileOutputStream archiveOut = null;
    try
    {
      // The finished temporary ZIP is copied byte for byte onto the archive path; the temporary
      // file is deleted only after the copy succeeds.
      outIn = new FileInputStream(outFile);
      archiveOut = new FileOutputStream(archiveFile);
      fastCopy(outIn, archiveOut, ByteBuffer.allocateDirect(BUFFER_SIZE));
      outFile.delete();
    }
    catch (IOException e)
    {
      throw new CommandLineException("WSM-15034", this, e, outFile, archiveFile);
    }
    finally
    {
      try
      {
        if (outIn != null)
          outIn.close();
      }
      catch (IOException ex)
      {
        // Ignore exception
      }
      try
      {
        if (archiveOut != null)
          archiveOut.close();
      }
      catch (IOException ex)
      {
        // Ignore exception
      }
    }

    // Example: if a search returned 5 names of which 2 had no content, the message reports 3
    // exported and 2 not found. Without search arguments the count of all retrieved names is
    // reported.
    if ((documents != null) && (notFound != 0))
      writeMessage("FINISHED_EXPORT_OF_FEW_DOCUMENTS",
                   documentMap.size() - notFound,
                   notFound);
    else
      writeMessage("FINISHED_EXPORT_DOCUMENTS", documentMap.size());

    LOGGER.exiting(CLASSNAME, METHOD, this);
    return flushMessages();
  }

  /**
   * Generate policy override map file from the specified archive file.
   * @param archiveFile ZIP or JAR file
   * @param mapFile policy override map file
   * @return a list of issued messages
   * @throws CommandLineException if an error occurs while generating the map file
   */
  public List<String> generateMapFile(File archiveFile, File mapFile)
    throws CommandLineException
  {
    final String METHOD = "generateMapFile";
    LOGGER.entering(CLASSNAME, METHOD, new Object[]
                    { archiveFile, mapFile });

    // A directory path can't be written as a file, so it is refused before anything else.
    if (mapFile.isDirectory())
    {
      throw new CommandLineException("WSM-15029", this, mapFile);
    }

    // The absolute form is used because a bare name such as "map.txt" has no parent in its
    // relative form; the map is written only when that parent exists as a directory and is
    // writable.
    File parentFile = mapFile.getAbsoluteFile().getParentFile();
    if (parentFile.isDirectory() && parentFile.canWrite())
    {
      FileOutputStream mapStream = null;
      ZipFile zipfile = null;
      try
      {
        // The whole map is built in memory, so the map file is created or truncated only after the
        // archive has been read without an IOException.
        ByteArrayOutputStream psArrayStream = new ByteArrayOutputStream();
        PrintStream psStream = new PrintStream(psArrayStream);
        psStream.println(HEADER);
        zipfile = new ZipFile(archiveFile);
        for (Enumeration<? extends ZipEntry> e =
             zipfile.entries(); e.hasMoreElements();)
        {
          ZipEntry entry = e.nextElement();
          if (entry.isDirectory())
            continue;
          // Only '/'-separated META-INF entries are read here, whereas importArchive also accepts
          // '\'.
          if (entry.getName().startsWith("META-INF/"))
          {
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.log(Level.FINE, "Processing: " + entry);
            }
            String document = getZipEntryData(zipfile, entry);
            Document domDocument = unmarshall(document);
            // Entries that are not XML documents have no policy set to map
            if (domDocument == null)
              continue;
            Element domElement = domDocument.getDocumentElement();

            QName nodeName = DeSerializerUtil.getQName(domElement);
            if (LOGGER.isLoggable(Level.FINEST))
            {
              LOGGER.log(Level.FINEST, "nodeName : " + nodeName);
            }

            // Each policy-set root element adds one line; other documents add nothing. Example: a
            // set with name p1 and attachTo X adds the line "p1=X".
            if (nodeName.equals(PolicyConstants.QNames.SCA_POLICY_SET_QNAME))
            {
              psStream.print(domElement.getAttribute(NAME));
              psStream.print("=");
              psStream.println(domElement.getAttribute(ATTACHTO));
            }
          }
        }
        psStream.flush();
        mapStream = new FileOutputStream(mapFile);
        psArrayStream.writeTo(mapStream);
      }
      catch (IOException e)
      {
        throw new CommandLineException("WSM-15038", e, this, e);
      }
      finally
      {
        // Close errors become messages rather than exceptions, so they don't replace an exception
        // raised in the try block.
        if (mapStream != null)
          try
          {
            mapStream.flush();
            mapStream.close();
          }
          catch (IOException e)
          {
            writeMessage(e);
          }
        if (zipfile != null)
          try
          {
            zipfile.close();
          }
          catch (IOException e)
          {
            writeMessage(e);
          }
      }

      writeMessage("FINISHED_GENERATING_MAPFILE", mapFile);
    }
    else
    {
      throw new CommandLineException("WSM-15028", this, mapFile.getParentFile());
    }
    LOGGER.exiting(CLASSNAME, METHOD, this);
    return flushMessages();
  }

  private String getZipEntryData(ZipFile zipfile, ZipEntry entry)
    throws IOException
  {
    BufferedReader in = null;
    try
    {
      in =
          new BufferedReader(new InputStreamReader(zipfile.getInputStream(entry), UTF8_CHARSET));
      // Capacity starts at the entry's recorded size, or 100 characters when the size is unknown
      // (-1); the builder grows as needed, and every line, the last included, ends with TERMCHAR.
      StringBuilder buffer =
        new StringBuilder((int)(entry.getSize() == -1L ? 100L : entry.getSize()));

      // Read the entry line by line, ending each line with the platform line separator.
      String line = null;
      // Line endings are normalised to the platform separator. The entry is read as UTF-8, the
      // encoding export writes.
      while ((line = in.readLine()) != null)
      {
        buffer.append(line);
        buffer.append(TERMCHAR);
      }
      return buffer.toString();
    }
    finally
    {
      if (in != null)
        in.close();
    }
  }

  /**
   * Import policy documents from the specified archive file. Optionally, modify the attachTo
   * expression for one or more policies using the entries in the map file.
   * @param archiveFile archive file name
   * @param mapFile optional map file that maps policies to new attachTo expressions
   * @return a list of issued messages
   * @throws CommandLineException if an error occurs during the import
   */
  public List<String> importArchive(File archiveFile, File mapFile)
    throws CommandLineException
  {
    final String METHOD = "importArchive";
    LOGGER.entering(CLASSNAME, METHOD, new Object[]
                    { archiveFile, mapFile });
    final List<String> names = null;

    // A map file that is named but absent ends the import with WSM-15039 before the archive is
    // opened, so nothing is written.
    if ((mapFile != null) && (!mapFile.exists()))
    {
      writeMessage("WSM-15039", mapFile);
      return flushMessages();
    }

    List<String> documentList = new ArrayList<String>();
    List<String> invalidDocumentNameList = new ArrayList<String>();
    // The archive is read fully before anything goes to the manager, so an IOException while
    // reading imports no documents.
    try (ZipFile zipfile = new ZipFile(archiveFile))
    {
      Map<String, String> overrideMap = getOverrideMap(mapFile);
      for (Enumeration<? extends ZipEntry> entries =
           zipfile.entries(); entries.hasMoreElements();)
      {
        ZipEntry entry = entries.nextElement();
        if (entry.isDirectory())
          continue;
        // Both separators are accepted because exportDocuments builds entry names with
        // File.separator.
        if ((entry.getName().startsWith("META-INF/")) ||
            (entry.getName().startsWith("META-INF\\")))
        {
          String document = getZipEntryData(zipfile, entry);
          Document domDocument = unmarshall(document);
          // An entry that doesn't parse as XML is reported and skipped; the remaining entries
          // still import.
          if (null == domDocument)
          {
            writeMessage("UNPARSABLE_DOCUMENT_FOR_REPOSITORY", entry.getName());
            continue;
          }
          Element domElement = domDocument.getDocumentElement();
          QName nodeName = DeSerializerUtil.getQName(domElement);

          // Without a map file, and for any document that isn't a policy set, the parsed document
          // is serialized again unchanged.
          if ((overrideMap == null) ||
              (!nodeName.equals(PolicyConstants.QNames.SCA_POLICY_SET_QNAME)))
          {
            documentList.add(ManagedDocument.marshall(domElement.getOwnerDocument()));

            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.log(Level.FINE, "Extracting: " + entry);
            }

            writeMessage("EXTRACTING_DOCUMENT", entry);
          }
          else
          {
            if (nodeName.equals(PolicyConstants.QNames.SCA_POLICY_SET_QNAME))
            {
              String name = domElement.getAttribute(NAME);
              String attachTo = domElement.getAttribute(ATTACHTO);

              // The attachTo attribute is replaced only when the map holds the set's name with a
              // different value. Example: map line p1=X and a set p1 with attachTo Y imports with
              // X; with attachTo X it imports as is.
              if ((overrideMap.containsKey(name)) &&
                  (!overrideMap.get(name).equals(attachTo)))
              {
                domElement.setAttribute(ATTACHTO, overrideMap.get(name));
                writeMessage("OVERRIDE_ATTACHTO", entry, overrideMap.get(name));

                // An override that ResourcePattern can't disassemble is reported as
                // INVALID_ATTACHTO, but the document is still imported with that value.
                if (ResourcePattern.disassembleAttachToExpression(overrideMap.get(name),
                                                                  null) == null)
                {
                  writeMessage("INVALID_ATTACHTO", entry, overrideMap.get(name));
                }
              }
              else
              {
                writeMessage("EXTRACTING_DOCUMENT", entry);
              }
              documentList.add(ManagedDocument.marshall(domElement.getOwnerDocument()));
            }
          }
        }
      }

      if (!invalidDocumentNameList.isEmpty())
      {
        for (String invalidDocumentName : invalidDocumentNameList)
        {
          writeMessage("INVALID_DOCUMENT_FOR_REPOSITORY", invalidDocumentName);
        }
        throw new CommandLineException("WSM-15041", this,
                                       invalidDocumentNameList.size());
      }
    }
    catch (IOException e)
    {
      throw new CommandLineException("WSM-15036", e, this, e);
    }

    try
    {
      try
      {
        callLogger.start();
        // All collected documents go to the manager in one writeDocuments call in WRITE_ALWAYS
        // mode; any failure, unchecked ones included, is wrapped as WSM-15037.
        getManager().writeDocuments(names, documentList, "WRITE_ALWAYS");
      }
      finally
      {
        callLogger.finish(getManager(), "writeDocuments",
                          new Object[]
                          { names, documentList, "WRITE_ALWAYS" });
      }

      writeMessage("FINISHED_IMPORT_DOCUMENTS", documentList.size());
    }
    catch (Throwable e)
    {
      throw new CommandLineException("WSM-15037", e, this, e);
    }
    LOGGER.exiting(CLASSNAME, METHOD, this);
    return flushMessages();
  }
}
