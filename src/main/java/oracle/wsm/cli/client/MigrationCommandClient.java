/*
 * Migrates custom role memberships from a WebLogic deployment plan into the jazn-data.xml policy
 * store packed inside an application archive, and upgrades an OWSM domain's configuration. For a
 * migration, migrateCustomRolesAndPolicies reads the plan through a disconnected SessionHelper and
 * turns its variable assignments into role:principal keys, each mapped to an operation name. It
 * applies each key to the archive's wsm-pm application policy and rezips the archive in place.
 * upgradeOwsm runs a fixed sequence: path checks, a version check, config merging, file copies,
 * the migration and a credential grant. Every step reports through one shared message buffer that
 * callers empty with flushMessages.
 */
package oracle.wsm.cli.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.internal.api.policystore.PolicyServiceUtils;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.security.jps.service.policystore.info.BasicCodeSourceEntry;
import oracle.security.jps.service.policystore.info.CodeSourceEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.cli.util.Formatter;
import oracle.wsm.common.util.ArchiveUtil;
import oracle.wsm.xml.XMLException;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.deploy.api.spi.WebLogicDeploymentConfiguration;
import weblogic.deploy.api.tools.SessionHelper;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.j2ee.descriptor.wl.ModuleDescriptorBean;
import weblogic.j2ee.descriptor.wl.ModuleOverrideBean;
import weblogic.j2ee.descriptor.wl.VariableAssignmentBean;
import weblogic.j2ee.descriptor.wl.VariableBean;
import weblogic.j2ee.descriptor.wl.VariableDefinitionBean;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/** Java client for MigrationCommand. */
public class MigrationCommandClient
{

    /**
     * JPS configuration file property; grantPermissions points it at the domain's
     * jps-config-jse.xml before building a context and clears it again afterwards.
     */
    private static final String ORACLE_SECURITY_JPS_CONFIG =
        "oracle.security.jps.config"; // //$NON-NLS-1$
    
    /** Qualified class name for use by the logger. */
    private static final String CLASSNAME = MigrationCommandClient.class.getName();

    /** Logger for tracing. */
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
        
    /** Standard directory name within an archive. */
    private static final String META_INF = "META-INF"; // //$NON-NLS-1$
    
    /** Name of the jazn file within the META_INF directory. */
    private static final String JAZN_DATA_XML = "jazn-data.xml"; // //$NON-NLS-1$
    
    /** Policy prefix for policy.Accessor. */
    private static final String POLICY_ACCESSOR = "policy.Accessor"; // //$NON-NLS-1$
    
    /** Policy prefix for policy.Updater. */
    private static final String POLICY_UPDATER = "policy.Updater"; // //$NON-NLS-1$
    
    /** Policy prefix for policy.User. */
    private static final String POLICY_USER = "policy.User"; // //$NON-NLS-1$
    
    /** Name of the application to be accessed by OWSM policy store. */
    private static final String APPLICATION_NAME = "wsm-pm"; // //$NON-NLS-1$
    
    /**
     * Standard JVM property naming the temporary directory; UNZIP_DIR below reads it once, when
     * the class loads.
     */
    private static final String TEMP_DIR_PROP = "java.io.tmpdir"; // //$NON-NLS-1$
    
    /** Output directory to contain unzipped contents of archive. */
    private static final String UNZIP_DIR =  
        System.getProperty(TEMP_DIR_PROP) + File.separator + 
        "unzip"; // //$NON-NLS-1$ 
    
    /**
     * Read once when the class loads and null when the property is unset; it is only used as an
     * argument to MIGRATION_NOT_REQUIRED messages.
     */
    private static final String DOMAIN_HOME = System.getProperty("domain.home");
    
    /**
     * Operation names carried by deployment plan variable assignments; updateArchive sends each
     * one to processReplacement, processAdd or processRemove.
     */
    public static enum Operation
    {

        /**
         * Swaps the role's WebLogic group and user members for the plan's principal.
         */
        REPLACE("replace"),

        /**
         * Adds the plan's principal to the role as both a group and a user.
         */
        ADD("add"),

        /**
         * Drops group and user members whose name equals the plan's principal.
         */
        REMOVE("remove");

        /**
         * Exact text that getOperationByValue compares against, e.g. "replace".
         */
        private final String operationName;

        /**
         * This method returns an enum given it's string value. Search the enum
         * with given name, if match found returns matching enum else returns
         * null. Here match is case sensitive.
         *
         * @param operationName operation name
         * @return the matching operation, or null
         */
        public static Operation getOperationByValue(String operationName)
        {
            // Starts as null so that an unknown or null name yields null; the names are distinct,
            // so at most one constant matches even though the loop has no break.
            Operation returnValue = null;
            for (Operation element : EnumSet.allOf(Operation.class))
            {
                // Case-sensitive: "add" matches ADD while "Add" leaves null; a null argument
                // compares false against every constant.
                if (element.getOperationName().equals(operationName))
                {
                    returnValue = element;
                }
            }
            return returnValue;
        }

        Operation(String operationName)
        {
            this.operationName = operationName;
        }

        public String getOperationName()
        {
            return this.operationName;
        }
    };

    /**
     * Buffer of formatted messages shared by every method on this instance; flushMessages hands it
     * out and starts a new one, so messages pile up across calls until something flushes them.
     */
    private List<String> messages = new ArrayList<String>();

    /**
     * @param archiveFile earfile path
     * @param planFile earfile plan document
     * @param flushMessages whether to return and clear the buffered messages
     * @return list of messages
     * @throws CommandLineException
     */
    public List<String> migrateCustomRolesAndPolicies(String archiveFile, String planFile, boolean flushMessages)
        throws CommandLineException
    {
        LOGGER.entering(CLASSNAME, "migrateCustomRolesAndPoliciesToArchive", new Object[] { archiveFile, planFile }); // //$NON-NLS-1$
        SessionHelper sessionHelper = null;
        List<String> result = null;
        try
        {
            // With no plan there is nothing to migrate, so a message is buffered instead of
            // throwing; with flushMessages false the method returns null and leaves the message
            // for the caller, as upgradeOwsm does.
            if (null == planFile || planFile.isEmpty())
            {
                writeMessage("MIGRATION_NOT_REQUIRED", DOMAIN_HOME);
                return flushMessages ? flushMessages() : result;
            }
            File application = new File(archiveFile);
            File plan = new File(planFile);

            // Loads the plan against the archive; on failure initializeSessionHelper has already
            // closed the helper and throws MIGRATION_FAILED, so sessionHelper stays null here.
            sessionHelper = initializeSessionHelper(application, plan);

            DeploymentPlanBean deploymentPlanBean = null;
            // Either the helper's configuration or its plan may be absent; then the map stays
            // empty and the check below throws.
            if (null != sessionHelper)
            {
                WebLogicDeploymentConfiguration dConfig =
                    sessionHelper.getConfiguration();
                if (null != dConfig)
                {
                    deploymentPlanBean = dConfig.getPlan();
                }
            }

            Map<String, String> rolesAndPolicies = new HashMap<String, String>();
            if (null != deploymentPlanBean)
            {
                rolesAndPolicies = extractRolesAndPolicies(deploymentPlanBean);
            }

            // A plan without usable assignments is reported as an exception, unlike the
            // missing-plan case above; inside upgradeOwsm this becomes
            // MIGRATING_CUSTOM_ROLES_FAILED.
            if (rolesAndPolicies.isEmpty())
            {
                throw new CommandLineException("MIGRATION_NOT_REQUIRED", DOMAIN_HOME);
            }

            // updateArchive returns true whenever it gets to the end and signals every failure by
            // throwing, so the success message is buffered only after the archive has been
            // rewritten.
            if(updateArchive(application, rolesAndPolicies)){
                 writeMessage("MIGRATION_SUCCESSFUL", planFile);
            }
            
            // result stays null when the caller wants the messages left in the buffer.
            if (flushMessages)
            {
                result = flushMessages();
            }
        }
        finally
        {
            // The helper was opened for this call and is closed on every path, exceptions
            // included.
            if (null != sessionHelper)
            {
                sessionHelper.close();
            }
            LOGGER.exiting(CLASSNAME,
                           "migrateCustomRolesAndPoliciesToArchive", result); // //$NON-NLS-1$
        }
        return result;
    }

    /**
     * @param rolesAndPolicies
     * @throws CommandLineException
     */
    private boolean updateArchive(File archive, Map<String, String> rolesAndPolicies)
        throws CommandLineException
    {
        // The absolute path names the .bak backup, the .mod scratch zip and the final copy target,
        // all next to the archive.
        String archivePath = archive.getAbsolutePath();
        try
        {
            // create backup for original archive
            ArchiveUtil.copyFile(archive, new File(archivePath + ".bak"));

            // unzip archive
            ArchiveUtil.unzipArchive(archivePath, UNZIP_DIR);

            // UNZIP_DIR is one fixed path for all calls, and whatever sits in it is what gets
            // zipped back into the archive below.
            File unzippedArchive = new File(UNZIP_DIR);

            // Only META-INF/jazn-data.xml at the top level of the unpacked archive is looked for;
            // when it is absent, both this file and the policy store are null.
            File jaznFile = retrieveJaznDataFile(unzippedArchive);
            PolicyStore xmlPolicyStore = retrievePolicyStore(jaznFile);
            // get the application policies from PolicyStore
            ApplicationPolicy appPolicies = null;
            try
            {
                // Only the wsm-pm application's policy is edited; any failure while fetching it,
                // including a null store, becomes MIGRATION_FAILED.
                appPolicies = xmlPolicyStore.getApplicationPolicy(APPLICATION_NAME);
            }
            catch (Exception e)
            {
                throw new CommandLineException("MIGRATION_FAILED", e);
            }

            // HashMap iteration order, not plan order, decides the order of the operations.
            // Example: key "policy.Updater:grpA" with value "remove" yields role policy.Updater,
            // principal grpA and processRemove.
            for (Map.Entry<String, String> entry : rolesAndPolicies.entrySet())
            {
                String rolePrincipalExpression = entry.getKey();
                Operation operation = Operation.getOperationByValue(entry.getValue());
                // An assignment with no operation, or one not named below, changes nothing.
                if (null == operation)
                    continue;
                // Keys are built by extractRolesAndPolicies as role + ":" + principal, so element
                // 0 is the role; for a principal written "a:b" only "a" reaches the handlers.
                String[] rolePrincipalExpressionArray =
                    rolePrincipalExpression.split(":");
                String roleName = rolePrincipalExpressionArray[0];
                String principalName = rolePrincipalExpressionArray[1];

                switch (operation)
                {

                case REPLACE:
                    processReplacement(appPolicies, roleName, principalName);
                    break;
                case ADD:
                    processAdd(appPolicies, roleName, principalName);
                    break;
                case REMOVE:
                    processRemove(appPolicies, roleName, principalName);
                    break;
                }
            }
            // zip and copy back modified earfile at original earfile archive location
            ArchiveUtil.zipArchive(archivePath + ".mod", UNZIP_DIR);
            // The rezipped tree overwrites the original archive; the .bak copy made first keeps
            // the old content.
            ArchiveUtil.copyFile(new File(archivePath + ".mod"), new File(archivePath));
            // Removes the scratch zip once its content sits at the original path.
            File modifiedArchive = new File(archive + ".mod");
            modifiedArchive.delete();
            return true;

        }
        catch (IOException e)
        {
            // I/O failures from the backup, unzip, zip or copy all map to MIGRATION_FAILED with
            // the cause attached.
            throw new CommandLineException("MIGRATION_FAILED", e);
        }
    }

    /**
     * Removes each member of the role whose name equals principalName and whose class is exactly
     * WLSGroupImpl or WLSUserImpl, so both the group and the user of that name go while subclasses
     * and other principal kinds stay. A role not in the store is skipped without a message; store
     * errors become MIGRATION_FAILED.
     */
    private void processRemove(ApplicationPolicy appPolicies, String roleName,
                               String principalName) throws CommandLineException
    {
        try
        {
            if (appPolicies.containsAppRole(roleName))
            {
                for (Principal member : appPolicies.getAppRolesMembers(roleName))
                {
                    if ((principalName.equals(member.getName())) && 
                        (member.getClass().equals(WLSGroupImpl.class) || 
                         member.getClass().equals(WLSUserImpl.class)))
                    {
                        appPolicies.removePrincipalFromAppRole(member, roleName);
                    }
                }
            }
        }
        catch (PolicyStoreException e)
        {
            throw new CommandLineException("MIGRATION_FAILED", e);
        }
    }

    /**
     * Adds principalName to an existing role as both a WebLogic group principal and a user
     * principal; a role not in the store is skipped without a message, and store errors become
     * MIGRATION_FAILED.
     */
    private void processAdd(ApplicationPolicy appPolicies, String roleName,
                            String principalName) throws CommandLineException
    {
        try
        {
            if (appPolicies.containsAppRole(roleName))
            {
                Principal wlsGrpImpl = new WLSGroupImpl(principalName);
                Principal wlsUserImpl = new WLSUserImpl(principalName);
                appPolicies.addPrincipalToAppRole(wlsGrpImpl, roleName);
                appPolicies.addPrincipalToAppRole(wlsUserImpl, roleName);
            }
        }
        catch (PolicyStoreException e)
        {
            throw new CommandLineException("MIGRATION_FAILED", e);
        }
    }

    /**
     * Replaces the whole WebLogic membership of the role with one name. The new group and user
     * principals are added first; then every member in the list fetched above whose class is
     * exactly WLSGroupImpl or WLSUserImpl and whose name is not the new one is removed (so a rerun
     * keeps the replacement). Subclasses and other principal types stay. A
     * role not in the store is skipped without any message.
     */
    private void processReplacement(ApplicationPolicy appPolicies, String roleName,
                                    String principalName) throws CommandLineException
    {
        try
        {
            if (appPolicies.containsAppRole(roleName))
            {
                // Fetched before the additions, so the new principals are not in this list; the
                // name check below also spares an existing member with the same name.
                List<Principal> members = appPolicies.getAppRolesMembers(roleName);

                Principal wlsGrpImpl = new WLSGroupImpl(principalName);
                Principal wlsUserImpl = new WLSUserImpl(principalName);
                appPolicies.addPrincipalToAppRole(wlsGrpImpl, roleName);
                appPolicies.addPrincipalToAppRole(wlsUserImpl, roleName);

                for (Principal principal : members)
                {
                    if ((principal.getClass().equals(WLSGroupImpl.class) || 
                        principal.getClass().equals(WLSUserImpl.class))
                        && !principalName.equals(principal.getName()))
                    {
                        appPolicies.removePrincipalFromAppRole(principal, roleName);
                    }
                }
            }
        }
        catch (PolicyStoreException e)
        {
            throw new CommandLineException("MIGRATION_FAILED", e);
        }
    }

    /**
     * Opens jazn-data.xml as an XML policy store and does not create it when it is missing.
     * Returns null for a null file, and also when JPS fails; in that case the failure is only
     * buffered as a message and the caller sees a null store.
     */
    private PolicyStore retrievePolicyStore(File jaznFile)
    {
        PolicyStore policyStore = null;
        try
        {
            if (null != jaznFile)
            {
                HashMap<String, String> props = new HashMap<String, String>();
                // do not create the store, if it does not exist
                props.put("create", String.valueOf(false)); // //$NON-NLS-1$
                props.put("location", jaznFile.getAbsolutePath()); // //$NON-NLS-1$
                policyStore = PolicyServiceUtils.getPolicyStore(PolicyStoreType.XML,
                                                                props, null);
            }
        }
        catch (JpsException e)
        {
            // no point throwing exception since the purpose is just to read policy store
            writeMessage("failed to retrieve policy store", e);
        }
        return policyStore;
    }

    /**
     * Searches only the direct children of the unpacked directory for a META-INF directory that
     * holds a regular file named jazn-data.xml, comparing names case-sensitively. The break leaves
     * only the inner loop; the result is null when nothing matches.
     */
    private File retrieveJaznDataFile(File unzippedDir)
    {
        File jaznData = null;
        File[] listOfFiles = unzippedDir.listFiles();
        for (File file : listOfFiles)
        {
            if (file.isDirectory() && file.getName().equals(META_INF))
            {
                for (File innerFile : file.listFiles())
                {
                    if (innerFile.isFile() && innerFile.getName().equals(JAZN_DATA_XML))
                    {
                        jaznData = innerFile.getAbsoluteFile();
                        break;
                    }
                }
            }
        }
        return jaznData;
    }

    /**
     * Constructs a validation set based on the given deploymentPlanBean.
     *
     * @return an map containing the principal of role name and value is the operation
     */
    private Map<String, String>
        extractRolesAndPolicies(DeploymentPlanBean deploymentPlanBean)
    {
        // Maps plan variable names to their values, the principal names that assignments refer to;
        // a repeated variable name keeps the last value.
        Map<String, String> securityRoleAssignmentMap = new HashMap<String, String>();
        // Result map: key role:principal, value the assignment's operation text.
        Map<String, String> rolesAndPoliciesMap = new HashMap<String, String>();

        if (null != deploymentPlanBean)
        {
            VariableDefinitionBean variableDefBean =
                deploymentPlanBean.getVariableDefinition();
            for (VariableBean variableBean : variableDefBean.getVariables())
            {
                securityRoleAssignmentMap.put(variableBean.getName(),
                                              variableBean.getValue());
            }

            // Walks every assignment of every descriptor of every module override; an assignment
            // whose variable is unknown or has an empty value is skipped.
            for (ModuleOverrideBean moBean : deploymentPlanBean.getModuleOverrides())
            {
                for (ModuleDescriptorBean mdBean : moBean.getModuleDescriptors())
                {
                    for (VariableAssignmentBean vaBean : mdBean.getVariableAssignments())
                    {
                        String newPrincipalName =
                            securityRoleAssignmentMap.get(vaBean.getName());
                        if (null != newPrincipalName && !newPrincipalName.isEmpty())
                        {
                            String mapKey = null;
                            String xpath = vaBean.getXpath();
                            if (null != xpath && !xpath.isEmpty())
                            {
                                // The first prefix found in the xpath wins, checked in the order
                                // accessor, updater, user; an xpath with none of them yields no
                                // key. Example: an xpath containing policy.User with variable
                                // value grpA gives the key "policy.User:grpA".
                                if (xpath.contains(POLICY_ACCESSOR))
                                {
                                    mapKey =
                                        POLICY_ACCESSOR + ":" + newPrincipalName; // //$NON-NLS-1$
                                }
                                else if (xpath.contains(POLICY_UPDATER))
                                {
                                    mapKey =
                                        POLICY_UPDATER + ":" + newPrincipalName; // //$NON-NLS-1$
                                }
                                else if (xpath.contains(POLICY_USER))
                                {
                                    mapKey =
                                        POLICY_USER + ":" + newPrincipalName; // //$NON-NLS-1$
                                }
                            }
                            // A repeated key keeps the operation of the last assignment visited;
                            // the operation may be null, and updateArchive skips such entries.
                            if (null != mapKey)
                            {
                                // get the operation of the vsBean and set as string value
                                rolesAndPoliciesMap.put(mapKey, vaBean.getOperation());
                            }
                        }
                    }
                }
            }
        }
        return rolesAndPoliciesMap;
    }

    /**
     * @param application
     * @param plan
     */
    private SessionHelper initializeSessionHelper(File application, File plan)
        throws CommandLineException
    {
        // On any failure a helper that was already created is closed, and the migration fails.
        SessionHelper helper = null;
        // Set just before rethrowing so the finally block closes only a helper that failed
        // part-way; on success the caller owns the helper and closes it.
        boolean exceptionCaught = false;
        try
        {
            // A disconnected deployment manager works on local files, with no connection to a
            // running server.
            helper =
                SessionHelper.getInstance(SessionHelper.getDisconnectedDeploymentManager());
            // The archive's parent directory serves as the application root; for a bare file name
            // getParent returns null, the File constructor throws, and the catch turns that into
            // MIGRATION_FAILED.
            File applicationRoot = new File(application.getParent());
            helper.setApplication(application);
            helper.setApplicationRoot(applicationRoot);
            helper.setPlan(plan);
            // Called after the setters so the configuration is built from the application, root
            // and plan they set.
            helper.initializeConfiguration();
        }
        catch (Exception e)
        {
            exceptionCaught = true;
            throw new CommandLineException("MIGRATION_FAILED", e);
        }
        finally
        {
            if (exceptionCaught && null != helper)
            {
                helper.close();
            }
        }
        return helper;
    }

    /**
     * Formats a message with the given pattern and arguments and buffers it.
     *
     * @param pattern message pattern.
     * @param arguments optional message arguments.
     * @return the formatted message.
     */
    protected String writeMessage(String pattern, Object... arguments)
    {
        String message = Formatter.formatMessage(pattern, arguments);
        // Buffered, not printed: the text reaches a caller only through flushMessages or as the
        // return value here.
        messages.add(message);
        return message;
    }

    /**
     * Returns the buffered messages and clears the buffer.
     *
     * @return list of formatted messages.
     */
    protected List<String> flushMessages()
    {
        // Swaps in a new list instead of clearing the old one, so the returned list belongs to the
        // caller and later messages do not land in it.
        List<String> bufferedMessages = messages;
        messages = new ArrayList<String>();
        return bufferedMessages;
    }

    /**
     * Path fragments relative to either the common component home or a domain directory, joined
     * with the platform separator; on Unix DOMAIN_CONFIG_PATH is
     * modules/oracle.webservices_11.1.1/domain_config.
     */
    public interface ConfigPathProperties
    {

        public static final String MODULES = "modules";

        public static final String TEMPLATE_APPLICATION =
            "common" + File.separator + "templates" + File.separator + "applications";

        public static final String ORACLE_WEBSERVICES = "oracle.webservices_11.1.1";

        public static final String OWSM_COMMON_DIRECTORY = "oracle.wsm.common_11.1.1";

        /** Destination directory for Oracle common domain configuration files. */
        public static final String ORACLE_COMMON_DOMAIN_CONFIG = "domain_config";

        /** Directory name for MBean configuration files. */
        public static final String MBEANS_DIR = "mbeans";

        /** Name of the WSM client MBeans file. */
        public static final String JKS_MBEAN_FILE = "wsm-client-mbeans.xml";

        /** Name of the rest template jar. */
        public static final String OPSS_REST_TEMPLATE_FILE =
            "oracle.opss.rest_template_11.1.1.jar";

        /** Name of the Java SE security config file. */
        public static final String JPS_CONFIG_JSE_XML = "jps-config-jse.xml";

        /** OPSS REST template path. */
        public static final String OPSS_REST_TEMPLATE_PATH =
            TEMPLATE_APPLICATION + File.separator +
            OPSS_REST_TEMPLATE_FILE;

        /** Web services domain_config folder path */
        public static final String DOMAIN_CONFIG_PATH =
            MODULES + File.separator +
            ORACLE_WEBSERVICES + File.separator +
            ORACLE_COMMON_DOMAIN_CONFIG;

        /** OWSM domain_config folder path */
        public static final String OWSM_DOMAIN_CONFIG_PATH =
            MODULES + File.separator +
            OWSM_COMMON_DIRECTORY + File.separator +
            ORACLE_COMMON_DOMAIN_CONFIG;

        /** mbeans folder path */
        public static final String MBEANS_DIR_PATH =
            OWSM_DOMAIN_CONFIG_PATH + File.separator+MBEANS_DIR;

        /** wsm-config file path */
        public static final String WSM_CONFIG_DOMAIN_CONFIG_FILE_PATH =
            OWSM_DOMAIN_CONFIG_PATH + File.separator+"wsm-config.xml";

        /** JKS client MBeans file path */
        public static final String JKS_MBEAN_DOMAIN_CONFIG_FILE_PATH =
            MBEANS_DIR_PATH + File.separator+JKS_MBEAN_FILE;
        
        /**
         * Fragments under a domain directory; on Unix FMWCONFIG_PATH is config/fmwconfig, the
         * directory getFMWDomainConfigPath checks for.
         */
        public static final String DOMAIN_CONFIG = "config";

        public static final String FMW_DOMAIN_CONFIG = "fmwconfig";

        public static final String FMWCONFIG_PATH =
            DOMAIN_CONFIG + File.separator +
            FMW_DOMAIN_CONFIG;

        /**
         * config/fmwconfig/mbeans on Unix; JKS_MBEAN_FMWCONFIG_FILE_PATH names the client MBeans
         * file inside it as a copy target.
         */
        public static final String FMWCONFIG_MBEANS_PATH = FMWCONFIG_PATH + File.separator + MBEANS_DIR;
        
        /** This is used to store the domain version information. */
        public static final String UPGRADE_FILE_PATH =
            FMWCONFIG_PATH + File.separator + "domain.properties";

        /** WSM configuration file path */
        public static final String WSM_CONFIG_FILE_PATH =
            FMWCONFIG_PATH+File.separator+"wsm-config.xml";

        /** Domain policy accesor config path */
        public static final String DOMAIN_POLICY_ACCESSOR_CONFIG_PATH =
            FMWCONFIG_PATH+File.separator +"policy-accessor-config.xml";
        
        /** JKS client MBeans file path */
        public static final String JKS_MBEAN_FMWCONFIG_FILE_PATH =
            FMWCONFIG_MBEANS_PATH + File.separator+JKS_MBEAN_FILE;

        /** Temporary backup file to replace PAC file with owsm properties */
        public static final String TEMP_FILE_POSTFIX = ".orig";

        /** Java SE security config file */
        public static final String JPS_CONFIG_JSE_XML_PATH =
            FMWCONFIG_PATH+File.separator+"jps-config-jse.xml";
    }

    /**
     * Runs a migration only when both paths are non-null, and wraps every failure,
     * CommandLineException included, in WSM_ERROR_IN_MIGRATE_CUSTOM_ROLES_POLICIES. Passing true
     * empties the message buffer, and the returned list is not passed on to this method's caller.
     */
    public void migrateCustomRoles(String appPath, String planPath)
        throws CommandLineException
    {
        String methodName = "migrateCustomRoles";
        LOGGER.entering(CLASSNAME, methodName);
        try
        {
            if (LOGGER.isLoggable(Level.FINEST))
            {
                LOGGER.log(Level.FINEST, "Found application path: " + 
                            appPath + ", deployment plan path:" +
                           planPath);
            }
            // An empty planPath still goes through and ends as a buffered MIGRATION_NOT_REQUIRED
            // inside the call.
            if (null != planPath && null != appPath)
            {
                migrateCustomRolesAndPolicies(appPath, planPath, true);
            }
        }
        catch (Exception e)
        {
            // throw the exception
            throw new CommandLineException("WSM_ERROR_IN_MIGRATE_CUSTOM_ROLES_POLICIES", e);
        }
        finally
        {
            LOGGER.exiting(CLASSNAME, methodName);
        }
    }

    /**
     * Upgrades the OWSM, copy the WSM configurations and migrate the custom roles
     * and policies.
     *
     * @param sourceDomain - Path to the domain.
     * @param commonComponentHome - Path to the root folder where the common component is installed
     * @throws CommandLineException
     */
    public List<String> upgradeOwsm(String sourceDomain, 
                                    String commonComponentHome, 
                                    String srcPath, 
                                    String planPath) throws CommandLineException
    {
        final String methodName = "upgradeOwsm";
        LOGGER.entering(CLASSNAME, methodName);
        try
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Upgrading OWSM in domain:" + sourceDomain);
            }

            // Both paths are checked before any message is buffered; a missing directory throws,
            // and the outer catch then adds UPGRADE_OWSM_FAILED.
            String fmwDomainConfigPath = getFMWDomainConfigPath(sourceDomain);
            String domainConfigPath = getDomainConfigPath(commonComponentHome);

            // As a side effect, the version check creates an empty domain.properties when none
            // exists, so writeUpgradedConfigurationVersion can load it later.
            if (isWsmAlreadyUpgraded(sourceDomain))
            {
                writeMessage("ALREADY_UPGRADED", UpgradePluginProperty.PRODUCT_VERSION);
                // The early return also carries any messages buffered earlier on this instance.
                return flushMessages();
            }

            writeMessage("COPY_CONFIGURATION_STARTED");
            try
            {
                // Each step buffers its own FAILED message and rethrows, and the outer catch adds
                // UPGRADE_OWSM_FAILED after it; nothing is flushed on failure, so these messages
                // stay buffered for a later flush.
                upgradeConfiguration(fmwDomainConfigPath, domainConfigPath);
            }
            catch (CommandLineException cmdException)
            {
                writeMessage("COPY_CONFIGURATION_FAILED");
                throw cmdException;
            }

            writeMessage("COPY_CONFIGURATION_FILES_STARTED");
            try
            {
                copyWSMConfigurationFiles(sourceDomain, commonComponentHome);
                writeMessage("COPY_CONFIGURATION_FILES_COMPLETED");
            }
            catch (CommandLineException cmdException)
            {
                writeMessage("COPY_CONFIGURATION_FILES_FAILED");
                throw cmdException;
            }

            writeMessage("MIGRATING_CUSTOM_ROLES_STARTED");
            try
            {
                // Passing false keeps the migration's messages in this run's buffer, so they come
                // back in the single list returned below.
                if (null != planPath && null != srcPath && !planPath.isEmpty())
                {
                    migrateCustomRolesAndPolicies(srcPath, planPath, false);
                }
                else
                {
                    // A missing plan or source path is not an error here; the step still counts as
                    // completed.
                    writeMessage("MIGRATION_NOT_REQUIRED", DOMAIN_HOME);
                }
                writeMessage("MIGRATING_CUSTOM_ROLES_COMPLETED");
            }
            catch (CommandLineException cmdException)
            {
                writeMessage("MIGRATING_CUSTOM_ROLES_FAILED");
                throw cmdException;
            }

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Apply OPSS rest template on " + sourceDomain);
            }
            // The grant runs only after every earlier step has succeeded, so a failure in it
            // leaves the earlier file changes in place.
            grantPermissions(sourceDomain);
        }
        catch (CommandLineException cmdException)
        {
            writeMessage("UPGRADE_OWSM_FAILED");
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Upgrading OWSM domain failed:" + sourceDomain,
                           cmdException);
            }
            throw cmdException;
        }

        // This method does not record the product version in domain.properties;
        // writeUpgradedConfigurationVersion is a separate call.
        writeMessage("UPGRADE_OWSM_COMPLETED", UpgradePluginProperty.PRODUCT_VERSION);

        List<String> result = flushMessages();
        LOGGER.exiting(CLASSNAME, methodName);
        return result;
    }

    public String getOPSSRESTTemplateName()
    {
        // On Unix this yields /common/templates/applications/oracle.opss.rest_template_11.1.1.jar,
        // a relative path with a leading separator.
        return File.separator + ConfigPathProperties.OPSS_REST_TEMPLATE_PATH;
    }

    /**
     * Grants the JPS persmission
     *
     * @param sourceDomain path to the domain
     */
    private void grantPermissions(String sourceDomain)
        throws CommandLineException
    {
        JpsContext ctx = null;
        PolicyStore policyStore = null;
        PermissionEntry permission = null;
        
        try
        {
            // The property is JVM-wide and is set before the context is obtained, so the factory
            // reads the domain's config/fmwconfig/jps-config-jse.xml; the finally block clears it
            // on every path.
            System.setProperty(ORACLE_SECURITY_JPS_CONFIG,
                               new File(sourceDomain + File.separator +
                                        ConfigPathProperties.JPS_CONFIG_JSE_XML_PATH).getAbsolutePath());
            // get a JPS XML context
            ctx = JpsContextFactory.getContextFactory().getContext();
            // The policy store is whichever one that configuration declares.
            policyStore = (PolicyStore)ctx.getServiceInstance(PolicyStore.class);

            // store permission for granting
            List<PermissionEntry> permissionEntries = new ArrayList<PermissionEntry>();
            // Grants read, write, update and delete on every map and every key in the SYSTEM
            // credential context.
            permission = 
                getPermission("oracle.security.jps.service.credstore.CredentialAccessPermission", 
                              "context=SYSTEM,mapName=*,keyName=*", 
                              "read,write,update,delete");
            permissionEntries.add(permission);
            // The URL keeps its ${domain.home} and ${weblogic.Name} placeholders as written; the
            // trailing /- covers every file below the opss-rest directory, as in Java policy code
            // sources.
            CodeSourceEntry codeSourceEntry = 
                new BasicCodeSourceEntry(UpgradePluginProperty.CODE_SRC_URL_OPSS_REST_APP);

            policyStore.grant(null, codeSourceEntry, permissionEntries);
        }
        catch (PolicyObjectAlreadyExistsException e)
        {
            // Grant already exists ; return successfully
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Grant Already exists: " , e);
            }
            // An identical existing grant counts as success, so rerunning the upgrade does not
            // fail here; the finally block still clears the property.
            return;
        }
        catch (JpsException e)
        {
            // Any other JPS failure, including one while building the permission entry, becomes
            // ADDING_CODE_GRANTS_FAILED; in that case permission may still be null in the log
            // line.
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Unable to grant pemission: " + permission +
                           " due to : ", e);
            }
            throw new CommandLineException("ADDING_CODE_GRANTS_FAILED", e);
        }
        finally
        {
            System.clearProperty(ORACLE_SECURITY_JPS_CONFIG);
        }
    }

    /**
     * Thin wrapper over InfoFactory.newPermissionEntry; its JpsException reaches the catch blocks
     * in grantPermissions.
     */
    private PermissionEntry getPermission(String permClass, String permTarget,
                                          String actions) throws JpsException
    {
        return InfoFactory.newPermissionEntry(permClass, permTarget, actions);
    }

    /**
     * Upgrades the WSM configurations by adding missing JWT trusted issuers and
     * SAML trusted DNs
     *
     * @param fmwDomainConfigPath source path
     * @param domainConfigPath target path
     * @throws CommandLineException
     */
    private void upgradeConfiguration(String fmwDomainConfigPath,
                                      String domainConfigPath) throws CommandLineException
    {
        InputStream in = null;
        FileOutputStream out = null;
        InputStream domainConfigStream = null;
        // The domain's file is both read and rewritten, while the template under the common
        // component home is only read.
        String sourcePACFile =
            fmwDomainConfigPath + File.separator +
            "policy-accessor-config.xml";
        String targetPACFile =
            domainConfigPath + File.separator +
            "policy-accessor-config.xml";
        try
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Creating backup of :" + sourcePACFile);
            }
            // The .orig backup is made before any change and is skipped silently when a backup
            // already exists, so the first backup survives reruns.
            copyFile(sourcePACFile, sourcePACFile + ".orig", false);
            
            in = new java.io.FileInputStream(sourcePACFile);
            domainConfigStream = new java.io.FileInputStream(targetPACFile);

            if (null == in || domainConfigStream == null)
            {
                throw new CommandLineException("UNABLE_TO_READ_PAC_FILE", this,
                                               new Object[] { sourcePACFile });
            }

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Reading " + sourcePACFile + " file");
            }
            Document doc = XMLUtils.parseXMLDocument(in);
            Element rootElement = doc.getDocumentElement();
            Document dcDoc = XMLUtils.parseXMLDocument(domainConfigStream);
            Element dcRootElement = dcDoc.getDocumentElement();
            boolean hasJWTElements = false;
            boolean hasSAMLTrustedDNsElements = false;
            // checkElement is true only for exactly one element at any depth below the root, so
            // zero or several count as missing and lead to an addition.
            hasJWTElements =
                    checkElement(rootElement, UpgradePluginProperty.JWT_TRUSTED_ISSUERS);
            hasSAMLTrustedDNsElements =
                    checkElement(rootElement, UpgradePluginProperty.SAML_TRUSTED_DNS);

            boolean jwtElementAdded = false;
            boolean samlElementAdded = false;
            // Nodes are taken from the template root and appended to the domain root; addElement
            // returns false when the template lacks exactly one such element.
            if (!hasJWTElements)
            {
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.log(Level.FINE, "Adding JWT trusted issuers "+ UpgradePluginProperty.JWT_TRUSTED_ISSUERS);
                }
                jwtElementAdded =
                        addElement(doc, dcRootElement, rootElement, UpgradePluginProperty.JWT_TRUSTED_ISSUERS);
            }
            if (!hasSAMLTrustedDNsElements)
            {
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.log(Level.FINE, "Adding SAML trusted DNs "+ UpgradePluginProperty.SAML_TRUSTED_DNS);
                }
                samlElementAdded =
                        addElement(doc, dcRootElement, rootElement, UpgradePluginProperty.SAML_TRUSTED_DNS);
            }

            // The file is rewritten only when something was added, so a file that is already
            // complete keeps its bytes.
            if (jwtElementAdded || samlElementAdded)
            {
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.log(Level.FINE, "Saving changes to " + sourcePACFile);
                }
                // Overwrites the domain file in place with the merged document.
                out = new FileOutputStream(sourcePACFile);

                XMLUtils.write(doc, true, out);
                writeMessage("COPY_CONFIGURATION_COMPELETED");
            }
            else
            {
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.log(Level.FINE, "Configuration properties already present in " + 
                               sourcePACFile);
                }
                writeMessage("COPY_CONFIGURATION_ALREADY_PRESENT");
            }
        }
        catch (IOException e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Unable to read configuration file", e);
            }
            // I/O failures, including a missing template file, report the domain file's path.
            throw new CommandLineException("UNABLE_TO_READ_PAC_FILE", e, this,
                                           sourcePACFile);
        }
        catch (XMLException e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Unable to read configuration file", e);
            }
            // XML parse or write failures report the template file's path instead.
            throw new CommandLineException("UNABLE_TO_WRITE_PAC_FILE", e, this,
                                           new Object[] { targetPACFile });
        }
        finally
        {
            // The three streams are closed separately; close failures on the inputs are only
            // logged, but a failed close of the output throws UNABLE_TO_WRITE_PAC_FILE and
            // replaces any exception already in flight.
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, "Unable to close stream", e);
                    }
                }
            }
            if (null != out)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, "Unable to close output stream", e);
                    }
                    throw new CommandLineException("UNABLE_TO_WRITE_PAC_FILE", e, this,
                                                   new Object[] { targetPACFile });
                }
            }
            if (null != domainConfigStream)
            {
                try
                {
                    domainConfigStream.close();
                }
                catch (IOException e)
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, "Unable to close PS7 domain config stream", 
                                   e);
                    }
                }
            }
        }
    }

    /**
     * Copy the WSM configurations
     *
     * @param sourceDomain path to the domain
     * @param commonComponentHome path to the common component home
     * @throws CommandLineException
     */
    private void copyWSMConfigurationFiles(String sourceDomain,
                                           String commonComponentHome) throws CommandLineException
    {
        // Copies the template wsm-config.xml into config/fmwconfig, then the client MBeans file
        // into config/fmwconfig/mbeans; targets that already exist are kept and reported.
        String sourceFile =
            commonComponentHome + File.separator +
            ConfigPathProperties.WSM_CONFIG_DOMAIN_CONFIG_FILE_PATH;
        String targetFile =
            sourceDomain + File.separator +
            ConfigPathProperties.WSM_CONFIG_FILE_PATH;
        try
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Copying configuration file :" + sourceFile +
                           " to " + targetFile);
            }
            copyFile(sourceFile, targetFile, true);

            // The variables are reassigned so that the catch block logs whichever pair failed.
            sourceFile =
                    commonComponentHome + File.separator + ConfigPathProperties.JKS_MBEAN_DOMAIN_CONFIG_FILE_PATH;
            targetFile =
                    sourceDomain + File.separator + ConfigPathProperties.JKS_MBEAN_FMWCONFIG_FILE_PATH;
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Copying configuration file :" + sourceFile +
                           " to " + targetFile);
            }
            // A missing mbeans directory makes FileOutputStream fail, which copyFile reports as
            // UPGRADE_FILE_COPY_FAILED.
            copyFile(sourceFile, targetFile, true);
        }
        catch (CommandLineException cmdException)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Copying configuration file " + sourceFile +
                           " to " + targetFile + " failed.");
            }
            throw cmdException;
        }
    }

    /**
     * Copy source file to target file.
     *
     * @param sourceFilePath : source file name
     * @param targetFilePath : target file name
     * @param writeMessage : whether to report an already existing target file
     * @throws CommandLineException
     */
    private void copyFile(String sourceFilePath, String targetFilePath,
                          boolean writeMessage) throws CommandLineException
    {
        InputStream inStream = null;
        OutputStream outStream = null;
        try
        {
            File sourceFile = new File(sourceFilePath);
            File targetFile = new File(targetFilePath);
            // The source is checked first, so a missing source is an error even when the target
            // already exists.
            if (!sourceFile.exists())
            {
                throw new CommandLineException("UPGRADE_SOURCE_FILE_NOT_FOUND", sourceFilePath);
            }
            // Never overwrites: an existing target ends the copy, with an optional buffered
            // message; upgradeConfiguration passes false for its backup.
            if (targetFile.exists())
            {
                if (writeMessage)
                {
                    writeMessage("CONFIGURATION_FILE_ALREADY_EXISTS", targetFilePath);
                }
                return;
            }
            inStream = new java.io.FileInputStream(sourceFile);
            outStream = new FileOutputStream(targetFile);

            // Copies 1 KB at a time until read returns -1; a 2500-byte file is written in chunks
            // of 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int length;
            // copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0)
            {

                outStream.write(buffer, 0, length);
            }
        }
        catch (IOException e)
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.log(Level.FINE, "Unable to copy file " + sourceFilePath + " to target " + targetFilePath,
                           e);
            }
            throw new CommandLineException("UPGRADE_FILE_COPY_FAILED", e, this,
                                           new Object[] { sourceFilePath,
                                                          targetFilePath });
        }
        finally
        {
            if (null != inStream)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, "Unable to close input stream while copying file",
                                   e);
                    }
                }
            }
            // A failed close of the target throws and replaces any exception already propagating,
            // while a failed close of the source is only logged.
            if (null != outStream)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, "Unable to close output stream while copying file",
                                   e);
                    }
                    throw new CommandLineException("UPGRADE_FILE_COPY_FAILED", e, this,
                                                   new Object[] { sourceFilePath,
                                                                  targetFilePath });
                }
            }
        }
    }

    /**
     * Deep-imports the single tagName element found under the template root into the domain
     * document and appends it as the domain root's last child. Returns false and changes nothing
     * when the template has none or several; getElementsByTagName searches all descendants, not
     * only children.
     */
    private boolean addElement(Document domainDoc, Element domainConfigRootElement,
                               Element rootElement, String tagName)
    {
        NodeList nl =
            domainConfigRootElement.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() == 1)
        {
            // DOM does not allow a node from another document to be appended directly, so
            // importNode first makes a copy owned by domainDoc.
            Node firstDocImportedNode = domainDoc.importNode(nl.item(0), true);
            rootElement.appendChild(firstDocImportedNode);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True only when exactly one element with that name exists at any depth below the root.
     */
    private boolean checkElement(Element rootElement, String tagName)
    {
        NodeList nl = rootElement.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the common component home's webservices domain_config directory, or throws
     * INVALID_DOMAIN_CONFIG_LOCATION when that path is missing or is not a directory.
     */
    private String getDomainConfigPath(String commonComponentHome) throws CommandLineException
    {
        String domainConfigPath =
            commonComponentHome + File.separator +
            ConfigPathProperties.DOMAIN_CONFIG_PATH;
        File f = new File(domainConfigPath);
        if (f.exists() && f.isDirectory())
        {
            return domainConfigPath;
        }
        else
        {
            throw new CommandLineException("INVALID_DOMAIN_CONFIG_LOCATION");
        }
    }

    /**
     * Returns domain/config/fmwconfig, or throws INVALID_DOMAIN_PATH with the domain when that
     * path is missing or is not a directory.
     */
    private String getFMWDomainConfigPath(String domain) throws CommandLineException
    {
        String fmwDomainConfigPath =
            domain + File.separator +
            ConfigPathProperties.FMWCONFIG_PATH;
        File f = new File(fmwDomainConfigPath);
        if (f.exists() && f.isDirectory())
        {
            return fmwDomainConfigPath;
        }
        else
        {
            throw new CommandLineException("INVALID_DOMAIN_PATH", domain);
        }
    }

    /**
     * True only when domain.properties records exactly the current product version. Example:
     * agent.version=11.1.1.9.0 gives true; a missing file or key reads as 11x and gives false; any
     * other recorded version also gives false.
     */
    public boolean isWsmAlreadyUpgraded(String domainPath) throws CommandLineException
    {
        // Get the version of the upgraded domain
        String upgradedVersion = getSourceDomainVersion(domainPath);
        if (!UpgradePluginProperty.DEFAULT_VERSION.equals(upgradedVersion))
        {
            // if source version is not 11x compare version ,
            // if version is exact match it indicates that domain is already
            // upgraded.
            String currentVersion = getProductVersion();
            if (currentVersion.equals(upgradedVersion))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads domain.properties, sets agent.version to the product version and stores the file back
     * with its other keys; Properties.store does not keep the file's comments or key order.
     */
    public void writeUpgradedConfigurationVersion(String domain) throws CommandLineException
    {
        try
        {
            // since if the control has come to this code,
            // the configuration files has been already upgraded.File must exist
            // now.
            File domainPropertiesFile =
                    new File(domain + File.separator + ConfigPathProperties.UPGRADE_FILE_PATH);

            // Load
            java.util.Properties prop = new java.util.Properties();
            // A missing file throws FileNotFoundException here, which is reported as
            // FAILED_TO_WRITE_UPGRADED_DOMAIN_VERSION.
            try (java.io.FileInputStream in = new java.io.FileInputStream(domainPropertiesFile))
            {
                prop.load(in);
            }

            String productVersion = getProductVersion();
            prop.setProperty(UpgradePluginProperty.UPGRADE_VERSION, productVersion);

            // Store
            try (FileOutputStream out = new FileOutputStream(domainPropertiesFile))
            {
                prop.store(out, null);
            }
        }
        catch (IOException e)
        {
            throw new CommandLineException("FAILED_TO_WRITE_UPGRADED_DOMAIN_VERSION", e);
        }
    }

    /**
     * Get the source domain version
     *
     * @return String
     */
    private String getSourceDomainVersion(String domainPath) throws CommandLineException
    {
        try
        {
            // read version from domain.properties
            File domainPropertiesFile =
                    new File(domainPath + File.separator + ConfigPathProperties.UPGRADE_FILE_PATH);

            // A missing file is created empty and read as 11x; createNewFile throws an IOException
            // when config/fmwconfig does not exist, reported as
            // FAILED_TO_READ_SOURCE_DOMAIN_VERSION.
            if (!domainPropertiesFile.exists())
            {
                domainPropertiesFile.createNewFile();
                return UpgradePluginProperty.DEFAULT_VERSION;
            }
            else
            {
                java.util.Properties props = new java.util.Properties();
                try (java.io.FileInputStream in = new java.io.FileInputStream(domainPropertiesFile))
                {
                    props.load(in);
                }

                String upgradedVersion =
                    props.getProperty(UpgradePluginProperty.UPGRADE_VERSION);
                // A file without agent.version also counts as 11x.
                if (null == upgradedVersion)
                {
                    return UpgradePluginProperty.DEFAULT_VERSION;
                }
                else
                {
                    return upgradedVersion;
                }
            }
        }
        catch (IOException ioException)
        {
            throw new CommandLineException("FAILED_TO_READ_SOURCE_DOMAIN_VERSION", ioException);
        }
    }

    /**
     * @return String
     */
    private String getProductVersion()
    {
        return UpgradePluginProperty.PRODUCT_VERSION;
    }
    
    /**
     * String constants shared by the upgrade steps, naming keys and values in domain.properties,
     * elements in policy-accessor-config.xml, and the grant's code source.
     */
    public interface UpgradePluginProperty
    {

        /**
         * Key in domain.properties that holds the version written by
         * writeUpgradedConfigurationVersion.
         */
        public final static String UPGRADE_VERSION = "agent.version";

        public final static String UPGRADED_VERSION_FILE = "domain.properties";

        
        public static final String OWSM_DS_TAG_NAME = "OWSM-SCHEMA";

        /**
         * Returned for a domain with no recorded version; it differs from PRODUCT_VERSION, so such
         * a domain is never treated as already upgraded.
         */
        public static final String DEFAULT_VERSION = "11x";

        /**
         * Written to and compared against domain.properties, and passed as an argument to
         * ALREADY_UPGRADED and UPGRADE_OWSM_COMPLETED.
         */
        public static final String PRODUCT_VERSION = "11.1.1.9.0";

        public static final String START_OPSS_REST_TEMPLATE = "START_OPSS_REST_TEMPLATE";

        public static final String OPSS_REST_TEMPLATE_NAME = "OPSS_REST_TEMPLATE_NAME";
        
        /**
         * Element names that checkElement and addElement look up in policy-accessor-config.xml.
         */
        public static final String JWT_TRUSTED_ISSUERS = "jwt-trusted-issuers";

        public static final String SAML_TRUSTED_DNS = "saml-trusted-dns";
        
        /**
         * Code source URL for the grant in grantPermissions; the placeholders stay unresolved in
         * this string.
         */
        public static final String CODE_SRC_URL_OPSS_REST_APP = "file:${domain.home}/servers/${weblogic.Name}/tmp/_WL_user/opss-rest/-";
        
    }
}
