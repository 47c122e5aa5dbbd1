package oracle.wsm.policy.parser.impl;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * DOM helpers for the policy parsers.
 */
public final class DeSerializerUtil {

  private DeSerializerUtil() {
  }

  /**
   * The element's qualified name; without a namespace (or from a parser that is not namespace
   * aware) the namespace is "" and the local part is the node name.
   */
  public static QName getQName(Element element) {
    String namespace = element.getNamespaceURI();
    String localName = element.getLocalName();
    return new QName(null == namespace ? "" : namespace, null == localName ? element.getNodeName() : localName);
  }
}
