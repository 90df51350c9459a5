package research.ch.cern.unicos.plugins.extendedconfig.services;

import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Namespace prefixes of the marshalled service files: the service namespaces are written as the default namespace and
 * the 'xsi' namespace is declared on the root element.
 */
public class ServiceNamespacePrefixMapper extends NamespacePrefixMapper {

  private final List<Object> namespaces;

  /**
   * @param namespaces the service namespaces, written without prefix.
   */
  public ServiceNamespacePrefixMapper(Object... namespaces) {
    this.namespaces = Arrays.asList(namespaces);
  }

  @Override
  public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
    if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespaceUri)) {
      return "xsi";
    }
    if (!requirePrefix && namespaces.contains(namespaceUri)) {
      return "";
    }
    return suggestion;
  }

  @Override
  public String[] getPreDeclaredNamespaceUris() {
    return new String[] { XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI };
  }
}
