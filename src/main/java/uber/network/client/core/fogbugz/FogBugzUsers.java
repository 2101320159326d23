package uber.network.client.core.fogbugz;

import org.w3c.dom.Element;

import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Users entity.
 */
public class FogBugzUsers implements Comparable<FogBugzUsers> {

  /** Email address for the user. */
  private String sEmail;

  /** User's name. */
  private String sPeople;

  /**
   * Creates a user from its XML element.
   * 
   * @param root XML containing user data.
   */
  FogBugzUsers (final Element root) {

    // Two separate ifs rather than else-if; each child still matches at most one name.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sFullName")) {
        sPeople = field.getTextContent ().trim ();
      }
      // sFullName fills sPeople; a missing element leaves the field null, and toString then
      // returns null.
      if (field.getLocalName ().equals ("sEmail")) {
        sEmail = field.getTextContent ().trim ();
      }
    }
  }

  @Override
  public int compareTo (final FogBugzUsers o) {

    // Every user compares equal, so sorting keeps the incoming order.
    return 0;
  }

  public String getSEmail () {

    return sEmail;
  }

  public String getSPeople () {

    return sPeople;
  }

  @Override
  public String toString () {

    return sPeople;
  }

}
