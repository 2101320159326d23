package uber.network.client.core.fogbugz;

import org.w3c.dom.Element;

import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Priority.
 */
public class FogBugzPriority implements Comparable<FogBugzPriority> {

  /** Description of the priority. */
  private String sPriority;

  /**
   * Creates a priority from its XML element.
   * 
   * @param root XML container structure.
   */
  FogBugzPriority (final Element root) {

    // Only sPriority is read; without it the description and toString stay null.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sPriority")) {
        sPriority = field.getTextContent ().trim ();
      }
    }
  }

  @Override
  public int compareTo (final FogBugzPriority o) {

    // Every priority compares equal, so sorting keeps the incoming order.
    return 0;
  }

  public String getSPriority () {

    return sPriority;
  }

  @Override
  public String toString () {

    return sPriority;
  }

}
