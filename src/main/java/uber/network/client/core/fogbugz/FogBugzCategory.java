package uber.network.client.core.fogbugz;

import org.w3c.dom.Element;

import uber.prime.utils.TextUtil;
import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Category (Bug, Feature, ...).
 */
public class FogBugzCategory implements Comparable<FogBugzCategory> {

  /** Unique identifier for the Category. */
  private int ixCategory;

  /** Name of the category. */
  private String sCategory;

  /** Plural name of the category. */
  private String sPlural;

  /**
   * Creates a category from its XML element.
   * 
   * @param root XML containing category data.
   */
  FogBugzCategory (final Element root) {

    // Unknown children are ignored and a repeated one overwrites the earlier value. A missing
    // sCategory stays null, unlike sArea in FogBugzArea.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sCategory")) {
        sCategory = field.getTextContent ().trim ();
      }
      else if (field.getLocalName ().equals ("ixCategory")) {
        // A non-numeric ixCategory throws NumberFormatException out of the constructor.
        ixCategory = Integer.parseInt (field.getTextContent ().trim ());
      }
      else if (field.getLocalName ().equals ("sPlural")) {
        sPlural = field.getTextContent ().trim ();
      }
    }
  }

  @Override
  public int compareTo (final FogBugzCategory other) {

    // Categories sort by identifier, not by name.
    return Integer.compare (ixCategory, other.getIxCategory ());
  }

  public int getIxCategory () {

    return ixCategory;
  }

  public String getSCategory () {

    return sCategory;
  }

  public String getSPlural () {

    return sPlural;
  }

  @Override
  public String toString () {

    return TextUtil.format ("%s (%s)", sCategory, ixCategory);
  }

}
