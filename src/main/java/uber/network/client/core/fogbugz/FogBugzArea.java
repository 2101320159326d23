package uber.network.client.core.fogbugz;

import org.w3c.dom.Element;

import uber.prime.utils.TextUtil;
import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Area of a project.
 */
public class FogBugzArea implements Comparable<FogBugzArea> {

  /** Unique identifier for the Area. */
  private int ixArea;

  /** Name of the area. */
  private String sArea;

  /** Identifier of the project the area belongs to. */
  private int ixProject;

  /** Name of the project the area belongs to. */
  private String sProject;

  /**
   * Creates an area from its XML element.
   * 
   * @param root Contains area specific data.
   * @throws FogBugzApiException Thrown when an identifier is not a number.
   */
  FogBugzArea (final Element root) throws FogBugzApiException {

    // Only child elements are read. They are matched by local name, so the namespace prefix does
    // not matter. Unknown ones are ignored, and a repeated one overwrites the earlier value.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sArea")) {
        sArea = field.getTextContent ().trim ();
      }
      else if (field.getLocalName ().equals ("ixArea")) {
        // Unlike FogBugzCategory, a bad number becomes a FogBugzApiException. An empty element
        // also fails, since an empty string does not parse.
        ixArea = parseInt (field);
      }
      else if (field.getLocalName ().equals ("sProject")) {
        sProject = field.getTextContent ().trim ();
      }
      else if (field.getLocalName ().equals ("ixProject")) {
        ixProject = parseInt (field);
      }
    }

    // Keeps sArea non-null so compareTo can call methods on it without checks.
    if (sArea == null) {
      sArea = "";
    }
  }

  @Override
  public int compareTo (final FogBugzArea other) {

    // Orders by name only, case-sensitive. Two areas with the same name, even in different
    // projects, compare as 0.
    return sArea.compareTo (other.getSArea ());
  }

  public int getIxArea () {

    return ixArea;
  }

  public int getIxProject () {

    return ixProject;
  }

  public String getSArea () {

    return sArea;
  }

  public String getSProject () {

    return sProject;
  }

  @Override
  public String toString () {

    return TextUtil.format ("%s (%s)", sArea, ixArea);
  }

  private static int parseInt (final Element e) throws FogBugzApiException {

    try {
      // Whitespace around the number in the XML is trimmed so it does not fail the parse.
      return Integer.parseInt (e.getTextContent ().trim ());
    } catch (final NumberFormatException ex) {
      throw new FogBugzApiException ("Unable to parse value of element " +
                                     e.getLocalName () + ": " +
                                     e.getTextContent ());
    }
  }

}
