package uber.network.client.core.fogbugz;

import org.w3c.dom.Element;

import uber.prime.utils.TextUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Project (PRJ).
 */
public class FogBugzProject implements Comparable<FogBugzProject> {

  /** Unique identifier for the Project. */
  private int ixProject;

  /** Name of the project. */
  private String sProject;

  /**
   * Overloaded constructor.
   * 
   * @param root Contains project specific data.
   * @throws FogBugzApiException Thrown on integration error.
   */
  FogBugzProject (final Element root) throws FogBugzApiException {

    // Child elements are matched by local name; others are ignored.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sProject")) {
        sProject = field.getTextContent ().trim ();
      }
      else if (field.getLocalName ().equals ("ixProject")) {
        // Uses parseInt so a bad number becomes a FogBugzApiException instead of a
        // NumberFormatException.
        ixProject = parseInt (field);
      }
    }

    // Keeps sProject non-null so compareTo and equals can call methods on it without checks.
    if (sProject == null)
      sProject = "";
  }

  /**
   * Creates a project from its name and identifier.
   * 
   * @param projectName Name of the project.
   * @param projectId Unique identifier for the project.
   */
  FogBugzProject (final String projectName, final int projectId) {

    // The name must not be null, for the same reason as the empty-name default.
    sProject = ValidateUtils.notNull (projectName);
    ixProject = projectId;
  }

  @Override
  public int compareTo (final FogBugzProject other) {

    // Sorts by name alone; two projects with the same name and different ids compare as 0.
    return sProject.compareTo (other.getSProject ());
  }

  @Override
  public boolean equals (final Object obj) {

    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass () != obj.getClass ())
      return false;

    final FogBugzProject other = (FogBugzProject) obj;
    // Equality uses the name only and ignores ixProject, matching compareTo and hashCode.
    if (!sProject.equals (other.sProject))
      return false;

    return true;
  }

  public int getIxProject () {

    return ixProject;
  }

  public String getSProject () {

    return sProject;
  }

  @Override
  public int hashCode () {

    final int prime = 37;
    int result = 17;

    // Hashes only the name so equal projects share a hash; with name "" the result is 37 * 17 + 0
    // = 629.
    result = (prime * result) + (sProject == null ? 0 : sProject.hashCode ());
    return result;
  }

  @Override
  public String toString () {

    return TextUtil.format ("%s (%s)", sProject, ixProject);
  }

  /**
   * Helper method to safely handle parsing errors.
   * 
   * @param e Documents XML.
   * @return Integer value parsed from the Element's text content.
   * @throws FogBugzApiException Thrown if the text content cannot be parsed.
   */
  protected final int parseInt (final Element e) throws FogBugzApiException {

    try {
      return Integer.parseInt (e.getTextContent ().trim ());
    } catch (final NumberFormatException ex) {
      // The message carries the untrimmed text so the raw value is visible.
      throw new FogBugzApiException ("Unable to parse value of element " +
                                     e.getLocalName () + ": " +
                                     e.getTextContent ());
    }
  }

}
