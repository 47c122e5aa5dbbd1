package oracle.wsm.resmgmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import oracle.wsm.resmgmt.schema.Field;
import oracle.wsm.resmgmt.schema.FieldDefinition;
import oracle.wsm.resmgmt.schema.Kind;
import oracle.wsm.resmgmt.schema.ModelDefinition;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.resmgmt.schema.Restriction;
import oracle.wsm.resmgmt.schema.SubModelDefinition;
import oracle.wsm.resmgmt.schema.Term;
import oracle.wsm.search.SearchCriterion;

/**
 * A resource model read from its document (type {@code resourcemodel}, uri = model name). It
 * names its instances: type {@code resource}, uri {@code <Model>/<identity field values in model
 * order>/<name>}. In a map of field values the key {@code ""} stands for the resource name.
 */
public class ResourceModel {

  /** Document type of resource models. */
  private static final String MODEL_TYPE = "resourcemodel";

  /** Document type of resource instances. */
  private static final String RESOURCE_TYPE = "resource";

  private final ModelDefinition definition;

  /**
   * Reads a model document.
   *
   * @throws JAXBException if the text is not a resource model
   */
  public ResourceModel(String document) throws JAXBException {
    definition = new ResourceMarshaller().unmarshal(document, ModelDefinition.class);
  }

  /**
   * The criterion of the model of that name, or of every model for a null name.
   */
  public static SearchCriterion criterion(String name) {
    return new SearchCriterion(MODEL_TYPE, true, null, name);
  }

  public String getName() {
    return definition.getName();
  }

  public Term getTerm() {
    return definition.getTerm();
  }

  Kind getKind() {
    return definition.getKind();
  }

  public Restriction getRestriction() {
    return definition.getRestriction();
  }

  /**
   * Returns the fields of the model.
   */
  public List<FieldDefinition> getField() {
    return definition.getField();
  }

  /**
   * Returns the sub-models of the model.
   */
  public List<SubModelDefinition> getModel() {
    return definition.getModel();
  }

  /**
   * Returns the names of the identity fields in model order.
   */
  public List<String> getIdentityFields() {
    List<String> names = new ArrayList<String>();
    for (FieldDefinition field : definition.getField()) {
      if (field.isIdentity()) {
        names.add(field.getName());
      }
    }
    return names;
  }

  /**
   * The criterion of the instances whose identity fields and name (key {@code ""}) have the given
   * values; a missing or null value, or a null map, matches any value. With every value given and
   * case sensitive it names one resource exactly.
   */
  public SearchCriterion instances(Map<String, String> fields, boolean caseSensitive) {
    StringBuilder path = new StringBuilder(getName());
    for (String field : getIdentityFields()) {
      String value = null == fields ? null : fields.get(field);
      path.append('/').append(null == value ? "*" : value);
    }
    return new SearchCriterion(RESOURCE_TYPE, caseSensitive, path.toString(),
        null == fields ? null : fields.get(""));
  }

  /**
   * A new resource of this model with the given name and the values of those of its fields that
   * the map holds (in model order; null values are left out).
   */
  public Resource newResource(String name, Map<String, String> fields) {
    Resource resource = new Resource();
    resource.setName(name);
    resource.setModel(getName());
    for (FieldDefinition definition : getField()) {
      String value = fields.get(definition.getName());
      if (null != value) {
        Field field = new Field();
        field.setName(definition.getName());
        field.getValue().add(value);
        resource.getField().add(field);
      }
    }
    return resource;
  }

  /**
   * Reads a resource document of this model.
   *
   * @throws JAXBException if the text is not a resource
   */
  public ResourceInstance resourceInstance(String document) throws JAXBException {
    return resourceInstance(new ResourceMarshaller().unmarshal(document, Resource.class));
  }

  /**
   * The resource seen as an instance of this model; a resource that already is one is returned as
   * it is.
   */
  public ResourceInstance resourceInstance(Resource resource) {
    if (resource instanceof ResourceInstance) {
      return (ResourceInstance) resource;
    }
    return new ResourceInstance(this, resource);
  }
}
