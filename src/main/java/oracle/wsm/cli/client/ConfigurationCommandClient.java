/*
 * Reads and edits the configuration properties stored for a domain context, and checks them
 * against the property definitions of the enterprise default seed instance. displayConfiguration
 * and setConfiguration both first load those definitions through getEnterpriseSeedProperties. Each
 * then finds the context's document with a "configuration" search criterion built from the
 * ResourcePattern of the context. setConfiguration validates the request against the matching
 * definition and merges it into the document through makeProperties; it then writes the result, or
 * deletes the document when no property is left. Outcomes are queued with writeMessage and handed
 * back by flushMessages as the returned list, while isPropertyConfigured reads the same document
 * through getConfigurationProperty without using the definitions.
 */
package oracle.wsm.cli.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.wsm.cli.CommandLineClient;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.resmgmt.ResourceMarshaller;
import oracle.wsm.resmgmt.ResourceModel;
import oracle.wsm.resmgmt.constants.ResourceConstants;
import oracle.wsm.resmgmt.schema.Properties;
import oracle.wsm.resmgmt.schema.PropertiesType;
import oracle.wsm.resmgmt.schema.Property;
import oracle.wsm.resmgmt.schema.PropertyDefinition;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.resmgmt.schema.ValueType;
import oracle.wsm.resmgmt.schema.Values;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

public class ConfigurationCommandClient extends CommandLineClient {

  /**
   * Used both as the logger name and as the source class in the entering and exiting trace
   * records.
   */
  private static final String  CLASSNAME     = ConfigurationCommandClient.class.getName();

  /**
   * The logger for writing log messages for ConfigurationCommandClient.
   */
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

  public ConfigurationCommandClient(IDocumentManager manager) 
  {
	  super(manager);
  }

  /**
   * Displays configuration at the specified context
   * @param context
   * @return List of messages
   * @throws CommandLineException
   */
  public List<String> displayConfiguration (String context) throws CommandLineException {
	  // Trace records carry the context on entry and the returned message list on exit; the
	  // finally block logs the exit even when an exception leaves messages null.
	  LOGGER.entering(CLASSNAME, "displayConfiguration", new Object[]{context});
	  List<String> messages = null;
	  try {
		  	// Context validation
	      if (context == null) {
	    	  throw new CommandLineException("CONTEXT_INVALID", context);
	      }
	      
	      // Enterprise Property Definitions
	      Resource seedInstanceReturn = new Resource(); 
	      // seedInstanceReturn is an out-parameter: getEnterpriseSeedProperties sets its name,
	      // which is later shown as the context of every default definition.
	      List<PropertyDefinition> enterprisePropertyDefinitionList = getEnterpriseSeedProperties(seedInstanceReturn);
	      // A null list means the seed instance could not be read and its error message is already
	      // queued, so only the queued messages are returned.
	      if(enterprisePropertyDefinitionList == null)
	       	return flushMessages();
	      
	      ResourceMarshaller marshaller = getResourceMarshaller();
	
	      String propertiesDocument = null;	      
	      // The root context "/" has no document of its own and goes straight to showing the
	      // defaults alone.
	      if(! context.trim().equals("/")) {    
		      // Explicit properties
		      validateContext(context);
			  // The preceding validateContext call throws unless the context splits into exactly
			  // three terms, such as /WLS/base_domain giving "", WLS and base_domain.
			  ResourcePattern pattern = new ResourcePattern(context);
		      SearchCriterion propertiesSearchCriterion = new SearchCriterion("configuration", pattern.getAbsolutePortableExpression());
		      // retrieveDocument yields the document text, or null when none matches the context.
		      propertiesDocument = retrieveDocument(propertiesSearchCriterion);
		      if(propertiesDocument == null) {
		    	  // With no document this message is queued, and the defaults are then shown by
		    	  // the block after this branch.
		    	  writeMessage("PROPERTY_DOCUMENT_NOT_FOUND", context);
		      } else {
			      Properties properties = null;
			      try {
			        properties = marshaller.unmarshal(propertiesDocument, Properties.class); 
			      } catch(JAXBException e) {
			    	  // A document that does not unmarshal aborts the whole display with error
			    	  // WSM-15022.
			    	  throw new CommandLineException("WSM-15022", e);
			      }
	    	      // Match up Enterprise Definitions to document entry
			      boolean propertyMatch = false;
			      Property propertyMatchProperty = null;
			      // Only definitions are iterated, so a stored property with no matching
			      // definition is never displayed. Each definition shows either the stored
			      // property, matched by exact name and category, with the caller's context, or
			      // the default definition with the seed instance name.
			      for(PropertyDefinition propertyDefinition : enterprisePropertyDefinitionList) { 
			    	  for(Property property : properties.getProperty() ) {
			    		  if(propertyDefinition.getName().equals(property.getName()) && propertyDefinition.getCategory().equals(property.getCategory())) {
			    			  propertyMatch = true;
			    			  propertyMatchProperty = property;
			    			  break;
			    		  }
			    	  }
			    	  if(propertyMatch) {
			    		  displayProperty(propertyMatchProperty, context);
			    	  } else {
			    		  displayProperty(propertyDefinition, seedInstanceReturn.getName());
			    	  }
			    	  // The flag must be reset, or after the first match every later definition
			    	  // would redisplay the stale matched property.
			    	  propertyMatch = false;
			      }
		      }
	      }
    	  // Just display Enterprise Definitions because there are no explicit properties to display
    	  if(context.trim().equals("/") || propertiesDocument == null) {
			  // Reached for the root context or when the document is missing; a document that
			  // exists but has no matching entries does not come here, since its definitions were
			  // already shown as defaults above.
			  for(PropertyDefinition propertyDefinition : enterprisePropertyDefinitionList) { 
				  displayProperty(propertyDefinition, seedInstanceReturn.getName());
			  }
    	  }
	      messages = flushMessages();
	  } finally {
		  LOGGER.exiting(CLASSNAME, "displayConfiguration", messages);
	  }
	  return messages;
  }
  
  /**
   * Writes one identity line, then a line per ungrouped value, then each group's name followed by
   * its values, and finally an empty message that separates this property from the next.
   */
  private void displayProperty(Property property, String context) {
	  writeMessage("PROPERTY_IDENTITY", property.getName(), property.getCategory(), context);
	  if(! property.getValue().isEmpty()) {
		  for(String value : property.getValue()) {
			  writeMessage("PROPERTY_VALUE", value);
	  	  }
	  }
      if(! property.getValues().isEmpty()) {
    	  for(Values values : property.getValues()) {
    		  writeMessage("PROPERTY_GROUP", values.getGroup());
    		  for(String value : values.getValue()) {
    			  writeMessage("PROPERTY_VALUE",value);
    		  }
    	  }
      }
      writeMessage("");
  }

  /**
   * Loads the enterprise default seed instance by its model and instance name and returns its
   * property definitions, or null after queueing ENTERPRISE_SEED_INSTANCE_RETRIEVAL_ERROR when no
   * document is found.
   */
  private List<PropertyDefinition> getEnterpriseSeedProperties(Resource seedInstanceReturn) throws CommandLineException {
	  ResourceMarshaller marshaller = getResourceMarshaller();
	  ResourceModel model = retrieveModel(ResourceConstants.SeedInstance.ENTERPRISE_DEFAULT[0]);
      Map<String,String> instances = new HashMap<String,String>(1);
      // The empty key carries the instance name, the same convention the domain lookups below use
      // for the domain name.
      instances.put("", ResourceConstants.SeedInstance.ENTERPRISE_DEFAULT[1]);
      SearchCriterion seedInstanceSearchCriterion = model.instances(instances, true /*case sensitive names*/);
      Map<String,String> seedInstanceDocuments = retrieveDocuments(new SearchExpression().add(seedInstanceSearchCriterion));
      // retrieveDocuments returns a map keyed by criterion string, so the document is looked up
      // with the string of the same criterion.
      String defaultSeedInstanceDocumentString =  seedInstanceDocuments.get(seedInstanceSearchCriterion.getString());
      if(defaultSeedInstanceDocumentString == null) {
    	  writeMessage("ENTERPRISE_SEED_INSTANCE_RETRIEVAL_ERROR");
    	  return null;
      }
      
      
	  Resource defaultSeedInstance = null;
      try { 
	    defaultSeedInstance = marshaller.unmarshal(defaultSeedInstanceDocumentString, Resource.class); 
      } catch(JAXBException e) {
    	  // Unmarshal failures are raised as WSM-15022, the same code the callers use for their
    	  // own documents.
    	  throw new CommandLineException("WSM-15022", e);
      }
      // Only the name is copied into the caller's Resource; the definitions come back as the
      // return value.
      seedInstanceReturn.setName(defaultSeedInstance.getName());
      return defaultSeedInstance.getDefinitions().getDefinition();        
	  
  }
  
  /**
   * Accepts true or false in any letter case and the strings 0 and 1; anything else, null
   * included, returns false. For example TRUE and 1 pass while yes and 01 fail.
   */
  private boolean isValidateBooleanValue(String value) {
	 if((! Boolean.FALSE.toString().equalsIgnoreCase(value)) && (! Boolean.TRUE.toString().equalsIgnoreCase(value)) && 
			! "0".equals(value) && ! "1".equals(value)) {
		 return false;
	 } else {
		 return true;
	 }
  }
  
  /**
   * parseInt accepts an optional sign and decimal digits within int range, so -5 passes, while
   * 2147483648 overflows and fails, as do 1.5 and null.
   */
  private boolean isValidateIntegerValue(String value) {
	 try {
		 Integer.parseInt(value);
		 return true;
	 } catch(NumberFormatException nfe) {
		 return false;	 
	 }	  
  }
  
  /**
   * URI.create throws IllegalArgumentException on a syntax error, so a value containing a space
   * such as a b fails, while both relative and absolute references pass.
   */
  private boolean isValidateUriValue(String value) {
	 try {
		 URI.create(value);
		 return true;
	 } catch(IllegalArgumentException ex) {
		 return false;	 
	 }	  
  }

  /**
   * Merges one set or delete request into the configuration document and returns the document to
   * write, or null when no property remains and the document should be deleted. A null value array
   * means delete: with a group only that group goes, without one all values are cleared and the
   * emptied property is dropped. A non-null array adds: a named group is replaced, ungrouped
   * values are appended.
   */
  private Properties makeProperties(Properties properties, String context, String propertyName, String category, String group, String[] value) 
   throws CommandLineException {

	    // valueList copies the values only for the messages queued below.
	    List<String> valueList = new ArrayList<String>();
		if(value != null) {
			// No value is passed when user deletes a property value but value is returned if user sets a property.
			for(String val : value)
				valueList.add(val);
		}
	  	Properties newProperties;
	  	// When no document exists yet, a new CONFIGURATION document is created for the context's
	  	// resource expression.
	  	if(null == properties) 
	    {
	    	properties = new Properties();
	    	properties.setType(PropertiesType.CONFIGURATION);
	    	ResourcePattern pattern = new ResourcePattern(context);
	    	properties.setResource(pattern.getAbsolutePortableExpression());
	    }
	    
	  	newProperties = properties;
	  	boolean found = false;
	  	Property foundProperty = null;
	  	
	    // attempt to update the property name and category pair if already configured
	  	for(Property property : newProperties.getProperty()) {
	  		// Matching is case-sensitive on the caller's name and category, as in the document
	  		// scan in setConfiguration.
	  		if(property.getName().equals(propertyName) && property.getCategory().equals(category)) {
			    found = true; 
			    foundProperty = property;
			    break;
			}
	    }
	  	
	  	if(found) {
			if(value == null) {
				// The property is removed and re-added after editing, so an edited property ends
				// up last in the list unless it is dropped further down.
				newProperties.getProperty().remove(foundProperty);
				if(null != group ) 
			    {		
			    	Values valuesToRemove = null;
			    	for(Values values : foundProperty.getValues())
			    	{
			    		// Only the first group with the given name is removed.
			    		if(values.getGroup().equals(group)) 
			    		{
			    			valuesToRemove = values;
			    			break;
			    		}
			    	}
			    	if(null != valuesToRemove)
			    	{
			    		foundProperty.getValues().remove(valuesToRemove);
			    		writeMessage("PROPERTY_GROUP_REMOVED", group, propertyName, category);
			    	} 
			    	else 
			    	{
			    		writeMessage("PROPERTY_GROUP_NOT_FOUND", group, propertyName, category);
			    	}
			    	newProperties.getProperty().add(foundProperty);
			    } 
			    else
			    {
			    	// Without a group, a delete clears both the ungrouped values and every group
			    	// of the property.
			    	foundProperty.getValue().clear();
			    	foundProperty.getValues().clear();
			    	writeMessage("PROPERTY_VALUE_REMOVED", propertyName, category);
			    	newProperties.getProperty().add(foundProperty);
			    	
			    } 
				
				
				if(newProperties.getProperty().isEmpty())
				{
					return null;
				}
				else
				{
					// A property left without any value or group is dropped with PROPERTY_REMOVED
					// queued; if it was the only property, null is returned so the caller deletes
					// the document.
					if(  (foundProperty.getValue() == null || foundProperty.getValue().isEmpty() ) && ( foundProperty.getValues() == null || foundProperty.getValues().isEmpty()))
					{
						newProperties.getProperty().remove(foundProperty);
						writeMessage("PROPERTY_REMOVED", foundProperty.getName(), foundProperty.getCategory());
						
					}
					return newProperties.getProperty().isEmpty() ? null : newProperties;
				}
			}
			else
			{
				    newProperties.getProperty().remove(foundProperty);
				    if(group != null)
				    {
				    	Values valuesToRemove = null;
				    	for(Values values : foundProperty.getValues())
				    	{
				    		// An existing group of the same name is dropped and rebuilt from the
				    		// new values, so setting a group replaces its values rather than
				    		// merging them.
				    		if(values.getGroup().equals(group)) 
				    		{
				    			valuesToRemove = values;
				    			break;
				    		}
				    	}
				    	if(null != valuesToRemove)
				    	{
				    		foundProperty.getValues().remove(valuesToRemove);
				    	}
				    	
				    	Values values = new Values();
				    	values.setGroup(group);
				    	
				    	for(String val : value)
				    		values.getValue().add(val);
						
						foundProperty.getValues().add(values);
				    	
				    	
				    	writeMessage("PROPERTY_GROUP_ADDED", valueList, group, propertyName, category);
				    }
				    else
				    {
				    	// Ungrouped values are appended to whatever the property still holds after
				    	// setConfiguration's clearing step.
				    	for(String val : value)
							  foundProperty.getValue().add(val);
				    	writeMessage("PROPERTY_VALUE_ADDED", valueList, propertyName, category);
				    }
					newProperties.getProperty().add(foundProperty);
	  			}
		} 
	  	else 
	    {	        
	    	// Deleting a property that is not configured leaves the document unchanged, and it is
	    	// returned as is, so the caller rewrites the same content.
	    	if(value == null) {
	    		return newProperties;
	    	} else {	    		
				// A new property gets PROPERTY_ADDED plus one message for either its ungrouped
				// values or its single group.
				Property property = new Property();
				property.setName(propertyName);
				property.setCategory(category);
				writeMessage("PROPERTY_ADDED", propertyName, category);
				if(null == group) 
				{
					// Not Group
					for(String val : value)
						property.getValue().add(val);
					
					writeMessage("PROPERTY_VALUE_ADDED", valueList, propertyName,category);
				} 
				else 
				{
					Values values = new Values();
					values.setGroup(group);
					
					for(String val : value)
						values.getValue().add(val);
					
					property.getValues().add(values);
					
					// Group
					writeMessage("PROPERTY_GROUP_ADDED", valueList, group, propertyName, category);
				}
				newProperties.getProperty().add(property);
	    	}
	    }
	    return newProperties;
  }
  
  /**
   * Set the configuration property in the specified context
   * 
   * @param context
   * @param category
   * @param propertyName
   * @param group
   * @param value
   * @return List of messages
   * @throws CommandLineException
   */
  public List<String> setConfiguration (String context, String category,
		  String propertyName, String group, String[] value) throws CommandLineException 
  {
	  // The context is checked first, and validateOrCreateContext may create the domain before any
	  // of the other arguments are checked.
	  LOGGER.entering(CLASSNAME, "setConfiguration", new Object[]{context, category, propertyName, group, value});
	  List<String> messages = null;
	  try {
	      if(context != null && validateOrCreateContext(context)) {
	    	  ResourcePattern pattern = new ResourcePattern(context);
		      SearchCriterion propertiesSearchCriterion = new SearchCriterion("configuration", pattern.getAbsolutePortableExpression());
	    	  // Category, name and group all null with no values (null or an empty array) means
	    	  // delete the context's whole document. If none exists the request falls through, and
	    	  // the null name and category then fail the definition checks below with both invalid
	    	  // messages.
	    	  if(null == category && null == propertyName && null == group && (null == value || value.length == 0)) {
	    		  // Delete document if any
				  Set<String> propertyDocumentNames = retrieveDocumentNames(new SearchExpression().add(propertiesSearchCriterion));
	    		  if(!propertyDocumentNames.isEmpty()) {
	    			  try {	  
	    				  // Deletion failures of any kind are raised as WSM-15023.
	    				  getManager().deleteDocuments(propertiesSearchCriterion.getString());
	    				  writeMessage("PROPERTY_DOCUMENT_DELETED", context);
	    				  return flushMessages();
	    			  } catch(Exception ex) {
	    				  throw new CommandLineException("WSM-15023", ex);
	    			  }
	    		  }
	    	  }
	    	  // Enterprise Property Definitions
		      Resource seedInstanceReturn = new Resource(); 
		      List<PropertyDefinition> enterprisePropertyDefinitionList = getEnterpriseSeedProperties(seedInstanceReturn);
		      if(enterprisePropertyDefinitionList == null)
		       	return flushMessages();
	    	  List<String> matchingCategoriesForName = new ArrayList<String>();
	    	  List<String> matchingNamesForCategory = new ArrayList<String>();
	    	  PropertyDefinition matchingPropertyDefinition = null;
	    	  // The two lists record exact-case matches only, so the failure messages can tell
	    	  // which part is wrong. The definition itself is matched ignoring case, and the loop
	    	  // stops at the first such match.
	    	  for(PropertyDefinition propertyDefinition : enterprisePropertyDefinitionList) {
	    		  if(propertyDefinition.getName().equals(propertyName))
	    			  matchingCategoriesForName.add(propertyDefinition.getCategory().toLowerCase());
	    		  if(propertyDefinition.getCategory().equals(category))
	    			  matchingNamesForCategory.add(propertyDefinition.getName().toLowerCase());
	    		  if(propertyDefinition.getName().equalsIgnoreCase(propertyName) && propertyDefinition.getCategory().equalsIgnoreCase(category)) {
	    			  matchingPropertyDefinition = propertyDefinition;
	    			  break;
	    		  }
	    	  }
	    	  if(null == matchingPropertyDefinition) 
	    	  {
	    		  // For example, a known name paired with a known category it does not belong to
	    		  // leaves both lists non-empty and yields only the combination message.
	    		  if(matchingCategoriesForName.isEmpty())
	    			  writeMessage("PROPERTY_NAME_INVALID", propertyName);
	    		  if(matchingNamesForCategory.isEmpty())
	    			  writeMessage("PROPERTY_CATEGORY_INVALID", category);
	    		  if(!matchingCategoriesForName.isEmpty() && !matchingNamesForCategory.isEmpty())
	    			  writeMessage("INVALID_PROPERTY_NAME_CATEGORY_COMBINATION", propertyName, category);
	    		  return flushMessages();
	    	  } 
	    	  // A group is allowed only when the definition is grouped, and more than one value
	    	  // only when it is multiple.
	    	  if(group != null && ! matchingPropertyDefinition.isGroup()) 
	    	  {
	    		  writeMessage("GROUPED_VALUES_NOT_ALLOWED", matchingPropertyDefinition.getName(), matchingPropertyDefinition.getCategory());
	    		  return flushMessages();
	    	  }
	    	  if(value != null && value.length > 1 && ! matchingPropertyDefinition.isMultiple() ) 
	    	  {
	    		  writeMessage("MULTIPLE_VALUES_NOT_ALLOWED", matchingPropertyDefinition.getName(), matchingPropertyDefinition.getCategory());
	    		  return flushMessages();
	    	  }
	    	  
	    	  // Validate the values
	    	  List<String> invalidValues = validatePropertyValues(value, matchingPropertyDefinition.getType());
	    	  // Every value that fails the definition's type check is listed in one message, and
	    	  // nothing is written.
	    	  if(! invalidValues.isEmpty()) 
	    	  {
	    		  writeMessage("VALUES_FORMAT_NOT_ALLOWED", invalidValues, matchingPropertyDefinition.getType());
	    		  return flushMessages();
	    	  }
	    	  
      	      
	    	  // The document is read only after all checks pass, so a rejected request never
	    	  // touches it.
	    	  String propertiesDocumentString = retrieveDocument(propertiesSearchCriterion);
	    	  Properties propertiesDocument = null;
		      // A delete with no existing document has nothing to act on.
		      if(null == propertiesDocumentString && null == value)
		      {
		    	  writeMessage("NO_OPERATION_PERFORMED", context);
		    	  return flushMessages();
		      }
		      if(null != propertiesDocumentString) // unmarshall configuration if it exists
		      {
		    	  try {
		    		  propertiesDocument = getResourceMarshaller().unmarshal(propertiesDocumentString, Properties.class);
		    	  } catch(JAXBException e) {
		    		  throw new CommandLineException("WSM-15022", e);
		    	  } 
		      }
		      if(null != propertiesDocument) 
		      {
		    	  for(Property property : propertiesDocument.getProperty()) {
		    		  if(property.getName().equals(propertyName) && property.getCategory().equals(category)) {
		    			  //same property already exist			  			  
    				      // Already present - property does not support multiple value
		    			  if ( (! property.getValue().isEmpty()) && !matchingPropertyDefinition.isMultiple()) 
		    			  {
		    				    // For a definition that is not multiple, the old ungrouped value
		    				    // is cleared here so that makeProperties, which appends, ends up
		    				    // replacing it: setting 5 over 3 leaves only 5.
		    				    property.getValue().clear();		    		    								    				     
				    	  }
		    			  break;
	    			  }
	    		  }
	    	  }
	    	  // The unmarshalled document is edited in place; a null result means no property is
	    	  // left.
	    	  Properties newProperties = makeProperties(propertiesDocument, context, propertyName, category, group, value);
			  if(newProperties == null) {
				  // Empty set: Delete document
				  SearchExpression expression = new SearchExpression();
				  expression.add(propertiesSearchCriterion);
				  try {	  
    				  // The document is deleted through the expression string of the same
    				  // configuration criterion.
    				  getManager().deleteDocuments(expression.getString());
    				  writeMessage("PROPERTY_DOCUMENT_DELETED", context);
   				  } catch(Exception ex) {
   					  throw new CommandLineException("WSM-15023", ex);
   				  }
			  } else {
	    		  // Marshal and write document
	    		  List<String> toBeWritten = new ArrayList<String>();
	    		  try {	  
	    			  toBeWritten.add(getResourceMarshaller().marshal(newProperties));
	    		  } catch(JAXBException e) {
	    			  throw new CommandLineException("WSM-15021", e);
	    		  }
	    		  try {	  
					// WRITE_ALWAYS overwrites the stored document; the message then depends on
					// whether a document existed before this call.
					getManager().writeDocuments(null, toBeWritten, "WRITE_ALWAYS");
					if(null != propertiesDocumentString) 
					{
						writeMessage("PROPERTY_DOCUMENT_UPDATED", context);
					} 
					else 
					{
						writeMessage("PROPERTY_DOCUMENT_CREATED", context);
					}
	    		  } catch(Exception ex) {
	    			  throw new CommandLineException("WSM-15026", ex);
	    		  }
			  }
	    	  messages = flushMessages();
	      } else {
	    	  throw new CommandLineException("CONTEXT_INVALID", context);
	      }
	  } finally {
		  LOGGER.exiting(CLASSNAME, "setConfiguration", messages);
	  }
	  return messages;
  }
  
  /**
   * private method to validate if specified context is correct or not
   * 
   * @param context
   * @return true if context is correct, otherwise false
   * @throws CommandLineException 
   */
  private boolean validateContext(String context) throws CommandLineException {
	  // Splitting /WLS/base_domain on / gives "", WLS and base_domain, so three terms mean one
	  // platform and one domain, while /WLS or /WLS/d/x throw CONTEXT_INVALID. split drops
	  // trailing empty strings, so /WLS/d/ still passes. Returns true only when a matching Domain
	  // instance exists.
	  boolean status = false;
	  String[] terms = context.split("/");
	  if(terms.length != 3) {
		  throw new CommandLineException("CONTEXT_INVALID", context);
	  } 
	// Domain Context
      ResourceModel model = retrieveModel("Domain");
      Map<String,String> fields = new HashMap<String,String>(2);
      // The platform term goes through getPlatformName; the empty key carries the domain name.
      fields.put("platform", getPlatformName(terms[1]));
      fields.put("", terms[2]);
      SearchCriterion criterion = model.instances(fields, true);
      Set<String> names = retrieveDocumentNames(new SearchExpression().add(criterion));
      if(! names.isEmpty()) {
    	  status = true;
      }
	  return status;
  } //end-of validateContext
  
  /* private method to validate or create the specified context
   * 
   * @param context
   * @return true if context is correct, otherwise false
   * @throws CommandLineException 
   */
  private boolean validateOrCreateContext(String context) throws CommandLineException {
	  // Same three-term check as validateContext, but a missing domain is created and true
	  // returned. Exactly one match also returns true, while more than one returns false, which
	  // setConfiguration reports as CONTEXT_INVALID.
	  boolean status = false;
	  String[] terms = context.split("/");
	  if(terms.length != 3) {
		  throw new CommandLineException("CONTEXT_INVALID", context);
	  } 
      // Domain Context (also creating, if it does not exists)
      ResourceModel model = retrieveModel("Domain");
      Map<String,String> fields = new HashMap<String,String>(2);
      fields.put("platform", getPlatformName(terms[1]));
      fields.put("", terms[2]);
      SearchCriterion criterion = model.instances(fields, true);
      Set<String> names = retrieveDocumentNames(new SearchExpression().add(criterion));
      if(names.isEmpty()) {
    	  // Not found. Create one.
    	  fields.remove("");  // The name-value is already there
    	  Resource resource = model.newResource(terms[2], fields);
		  List<String> documents = new ArrayList<String>(1);
	      try {  
	    	  documents.add(getResourceMarshaller().marshal(resource));
	      } catch(JAXBException e) {
	    	  throw new CommandLineException("WSM-15021", e);
	      }
	      if(! documents.isEmpty()) {
			  try {	  
				  // WRITE_NEW is used because the search just found no such domain.
				  getManager().writeDocuments(null, documents, "WRITE_NEW");
				  status = true;
			  } catch(Exception ex) {
				  throw new CommandLineException("WSM-15026", ex);
			  }
	      } 
      } else if (names.size() == 1) {
    	  // Existing context
    	  status = true;
      }
      return status;
  } //end-of validateOrCreateContext

  /* private method to validate set of values as per specified type
   * @param values
   * @param valueType
   * @return list of values which do not meet the criteria of value type
   */
  private List<String> validatePropertyValues(String[] values, ValueType valueType) {
	  // A null array, as for a delete, yields no invalid values.
	  List<String> invalidValues = new ArrayList<String>();
	  if(null == values) {
		  return invalidValues; 
	  }		 
	  for(String propVal : values) {
		  switch(valueType) {
		    case BOOLEAN: if(!isValidateBooleanValue(propVal)) {
		    					invalidValues.add(propVal);
		    				}
		    				break;
		    case INTEGER: if(!isValidateIntegerValue(propVal)) {
								invalidValues.add(propVal);
							}
		    				break;
		    // INTERVAL values are checked as plain integers.
		    case INTERVAL: if(!isValidateIntegerValue(propVal)) {
	    						invalidValues.add(propVal);
	    					}
		    				break;
		    case URI: if(!isValidateUriValue(propVal)) {
							invalidValues.add(propVal);
						}
		    				break;  
		    // Any other type accepts every value.
		    default: break;
		  }
	  }
	  return invalidValues;
  }

  /**
   * Checks if Configuration property is configured at specified context
   * 
   * @param context
   * @param propertyDefinition;  Following is expected
   * 	propertyDefinition[0] -> Category
   *    propertyDefinition[1] -> Name
   * @return boolean 
   * 		True if property is configured else false
   * @throws CommandLineException
   */
  public boolean isPropertyConfigured (String context, String[] propertyDefinition) throws CommandLineException {
	  // True only if the property exists and has at least one ungrouped value or group; a root
	  // context or a missing document gives false.
	  boolean isPropertyConfigured = false;
	  Property property = getConfigurationProperty(context, propertyDefinition);
	  if(property != null && ( property.getValue().size() != 0 || property.getValues().size() != 0) ) {
		  isPropertyConfigured = true;
	  }
	  return isPropertyConfigured;
  }
  
  /**
   * private method that return property if property is set for specified context otherwise null
   * @param context
   * @param propertyDefinition
   * @return the configured property, or null
   * @throws CommandLineException
   */
  private Property getConfigurationProperty (String context, String[] propertyDefinition) throws CommandLineException {
	  // propertyDefinition[0] is compared to the category and propertyDefinition[1] to the name,
	  // both case-sensitively.
	  LOGGER.entering(CLASSNAME, "getConfigurationProperty", new Object[]{context, propertyDefinition});
	  Property configuredProperty = null;
	  try {
		  	// Context validation
	      if (context == null) {
	    	  throw new CommandLineException("CONTEXT_INVALID", context);
	      }
	      
	      ResourceMarshaller marshaller = getResourceMarshaller();
	
	      String propertiesDocument = null;	      
	      // The root context has no document, so null is returned for it without a lookup.
	      if(! context.trim().equals("/")) {    
		      // Explicit properties
		      validateContext(context);
			  ResourcePattern pattern = new ResourcePattern(context);
		      SearchCriterion propertiesSearchCriterion = new SearchCriterion("configuration", pattern.getAbsolutePortableExpression());
		      propertiesDocument = retrieveDocument(propertiesSearchCriterion);
		      if(propertiesDocument != null) {
			      Properties properties = null;
			      try {
			        properties = marshaller.unmarshal(propertiesDocument, Properties.class); 
			      } catch(JAXBException e) {
			    	  throw new CommandLineException("WSM-15022", e);
			      }
	    	      // Find the requested category and name in the document
				  for(Property property : properties.getProperty() ) {
			    		  if(propertyDefinition[1].equals(property.getName()) && propertyDefinition[0].equals(property.getCategory())) {
			    			  configuredProperty =  property;
			    			  break;
			    		  }
			      }
		      } else {
		    	  if(LOGGER.isLoggable(Level.FINEST)) {
		    		  LOGGER.log(Level.FINEST, "No property document found. Return null for property");
		    	  }
		    	  configuredProperty = null;
		      }
	      }
	  } finally {
		  LOGGER.exiting(CLASSNAME, "getConfigurationProperty", configuredProperty);
	  }
	  return configuredProperty;	  
  }
  
}
