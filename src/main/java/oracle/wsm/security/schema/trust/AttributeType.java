package oracle.wsm.security.schema.trust;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One token attribute of a rule ({@code attribute}, or {@code nameId}): its name (attribute
 * {@code name}, optional on {@code nameId}), its filter and its mapping, each optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType", propOrder = { "filter", "mapping" })
public class AttributeType {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "filter")
  private FilterType filter;

  @XmlElement(name = "mapping")
  private MappingType mapping;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FilterType getFilter() {
    return filter;
  }

  public void setFilter(FilterType filter) {
    this.filter = filter;
  }

  public MappingType getMapping() {
    return mapping;
  }

  public void setMapping(MappingType mapping) {
    this.mapping = mapping;
  }
}
