package oracle.wsm.security.schema.trust;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One trusted key, {@code keyIdentifier}: the value (element text: a DN, an alias or a CSF key
 * name) with its key type and value type (attributes {@code keytype} and {@code valuetype}).
 *
 * <p>Two key identifiers are equal when key type, value type and value are all equal, so merging
 * key lists drops the keys already present.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyIdentifierType")
public class KeyIdentifierType {

  @XmlValue
  private String value;

  @XmlAttribute(name = "keytype")
  private String keytype;

  @XmlAttribute(name = "valuetype")
  private String valuetype;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getKeytype() {
    return keytype;
  }

  public void setKeytype(String keytype) {
    this.keytype = keytype;
  }

  public String getValuetype() {
    return valuetype;
  }

  public void setValuetype(String valuetype) {
    this.valuetype = valuetype;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof KeyIdentifierType)) {
      return false;
    }
    KeyIdentifierType key = (KeyIdentifierType) other;
    return Objects.equals(keytype, key.keytype) && Objects.equals(valuetype, key.valuetype)
        && Objects.equals(value, key.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(keytype, valuetype, value);
  }
}
