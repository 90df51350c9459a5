package research.ch.cern.unicos.plugins.extendedconfig.services;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * The allowed elements of a device type, found by their name (e.g. '.ProcessInput.PosSt') or by their short name, the
 * text after the last '.' (e.g. 'PosSt').
 * 
 * @param <T> the type of the allowed element definition.
 */
public abstract class AllowedElements<T> {

  private final Map<String, T> elementsByName = new LinkedHashMap<>();
  private final Map<String, T> elementsByShortName = new LinkedHashMap<>();

  /**
   * Adds an allowed element definition, reporting it when its name is wrong.
   * 
   * @param element the allowed element definition.
   */
  public abstract void addAllowedElement(T element);

  /**
   * Adds an element under its name and its short name.
   * 
   * @param elementName the element name.
   * @param element the allowed element definition.
   * @return false if the element name has no short name, the element is then not added.
   */
  public boolean addElement(String elementName, T element) {
    String shortName = getShortName(elementName);
    if (StringUtils.isEmpty(shortName)) {
      return false;
    }
    elementsByName.put(elementName, element);
    elementsByShortName.put(shortName, element);
    return true;
  }

  /**
   * Gets the short name of an element name: the text after its last '.'.
   * 
   * @param elementName the element name.
   * @return the short name, null for a null name.
   */
  public String getShortName(String elementName) {
    return elementName == null ? null : elementName.substring(elementName.lastIndexOf('.') + 1);
  }

  public boolean containsElementByName(String elementName) {
    return elementsByName.containsKey(elementName);
  }

  public T getElementByName(String elementName) {
    return elementsByName.get(elementName);
  }

  public boolean containsElementByShortName(String shortName) {
    return elementsByShortName.containsKey(shortName);
  }

  public T getElementByShortName(String shortName) {
    return elementsByShortName.get(shortName);
  }

  public Collection<T> getAllowedElements() {
    return elementsByName.values();
  }

  /**
   * Gets the short names of the allowed elements, for the user messages.
   * 
   * @return the short names separated by commas.
   */
  public String getAllowedElementsByShortNameString() {
    return String.join(", ", elementsByShortName.keySet());
  }
}
