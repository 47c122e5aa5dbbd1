package oracle.wsm.resmgmt;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.wsm.resmgmt.schema.Field;
import oracle.wsm.resmgmt.schema.Instance;
import oracle.wsm.resmgmt.schema.Kind;
import oracle.wsm.resmgmt.schema.Resource;
import oracle.wsm.resmgmt.schema.SubInstance;
import oracle.wsm.resmgmt.schema.SubModelDefinition;
import oracle.wsm.search.SearchCriterion;

/**
 * A resource together with its model: it knows its criterion, its kind, and walks the paths of
 * sub-resources. It is itself the resource to store ({@link #getMetadata()}).
 * <p>
 * A path is a map from sub-model name to sub-resource name, e.g. {@code {webModule=m1,
 * service=s1, port=p1}}; it is followed from the resource down through the sub-models of the
 * model, and the entries that were followed are removed from the map, so entries left over name
 * the part of the path that did not resolve.
 */
public class ResourceInstance extends Resource {

  private final ResourceModel resourceModel;

  /**
   * A copy of the resource (sharing its fields and sub-resources) as an instance of the model.
   */
  ResourceInstance(ResourceModel resourceModel, Resource resource) {
    this.resourceModel = resourceModel;
    setName(resource.getName());
    setModel(resource.getModel());
    setDescriptions(resource.getDescriptions());
    setDefinitions(resource.getDefinitions());
    getField().addAll(resource.getField());
    getPolicyReference().addAll(resource.getPolicyReference());
    getResource().addAll(resource.getResource());
  }

  /**
   * The exact criterion of this resource, whose string is its repository key.
   */
  public SearchCriterion getCriterion() {
    Map<String, String> fields = new HashMap<String, String>();
    for (String field : resourceModel.getIdentityFields()) {
      fields.put(field, getField(this, field));
    }
    fields.put("", getName());
    return resourceModel.instances(fields, true);
  }

  /**
   * The kind of resource of the model.
   */
  public Kind getSupportedKind() {
    return resourceModel.getKind();
  }

  /**
   * The resource to store, with every change made through this instance.
   */
  public Resource getMetadata() {
    return this;
  }

  /**
   * Follows the path; returns the sub-resource at its end, this resource for an empty path, or
   * null when the path does not resolve (the unresolved entries stay in the map).
   */
  public Instance getSubInstance(Map<String, String> path) {
    Instance current = this;
    List<SubModelDefinition> models = resourceModel.getModel();
    while (!path.isEmpty()) {
      SubModelDefinition model = next(models, path);
      SubInstance child = null == model ? null : find(current, model.getName(), path.get(model.getName()));
      if (null == child) {
        return null;
      }
      path.remove(model.getName());
      current = child;
      models = model.getModel();
    }
    return current;
  }

  /**
   * Follows the path, adding the sub-resources that are missing. Entries left in the map are
   * those no sub-model of the path takes.
   */
  public void addSubInstance(Map<String, String> path) {
    Instance current = this;
    List<SubModelDefinition> models = resourceModel.getModel();
    SubModelDefinition model;
    while (null != (model = next(models, path))) {
      String name = path.remove(model.getName());
      SubInstance child = find(current, model.getName(), name);
      if (null == child) {
        child = new SubInstance();
        child.setModel(model.getName());
        child.setName(name);
        current.getResource().add(child);
      }
      current = child;
      models = model.getModel();
    }
  }

  /**
   * Removes the sub-resource at the end of the path, then each sub-resource above it that is left
   * empty. Nothing is removed when the path does not resolve (its entries stay in the map).
   */
  public void deleteSubInstance(Map<String, String> path) {
    Map<String, String> rest = new HashMap<String, String>(path);
    Deque<Instance> parents = new ArrayDeque<Instance>();
    Instance current = this;
    List<SubModelDefinition> models = resourceModel.getModel();
    while (!rest.isEmpty()) {
      SubModelDefinition model = next(models, rest);
      SubInstance child = null == model ? null : find(current, model.getName(), rest.get(model.getName()));
      if (null == child) {
        return;
      }
      rest.remove(model.getName());
      parents.push(current);
      current = child;
      models = model.getModel();
    }
    path.clear();
    while (!parents.isEmpty()) {
      Instance parent = parents.pop();
      parent.getResource().remove(current);
      if (parent == this || !parent.getResource().isEmpty()) {
        return;
      }
      current = parent;
    }
  }

  /**
   * The values of a field joined by single spaces; null when the instance has no such field.
   */
  public static String getField(Instance instance, String name) {
    for (Field field : instance.getField()) {
      if (field.getName().equals(name)) {
        return String.join(" ", field.getValue());
      }
    }
    return null;
  }

  /**
   * Sets a field to one value; a null value removes the field.
   */
  public static void setField(Instance instance, String name, String value) {
    Field field = null;
    for (Field candidate : instance.getField()) {
      if (candidate.getName().equals(name)) {
        field = candidate;
      }
    }
    if (null == value) {
      instance.getField().remove(field);
      return;
    }
    if (null == field) {
      field = new Field();
      field.setName(name);
      instance.getField().add(field);
    }
    field.getValue().clear();
    field.getValue().add(value);
  }

  private static SubModelDefinition next(List<SubModelDefinition> models, Map<String, String> path) {
    for (SubModelDefinition model : models) {
      if (path.containsKey(model.getName())) {
        return model;
      }
    }
    return null;
  }

  private static SubInstance find(Instance parent, String model, String name) {
    for (SubInstance child : parent.getResource()) {
      if (model.equals(child.getModel()) && null != name && name.equals(child.getName())) {
        return child;
      }
    }
    return null;
  }
}
