/*
 * Turns one case element of a FogBugz search answer into a plain object. The constructor walks the
 * child elements once and stores each known one in the field of the same name. For each child of
 * an events element it nests a FogBugzEvent. Most numbers go through toInt, dates through toDate
 * and comma lists through toList, so empty text gives 0, null or no entries. Cases sort by case
 * number.
 */
package uber.network.client.core.fogbugz;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Case as a search returns it: the columns FogBugzApi.getIssues asks
 * for and, when asked, its events.
 */
public class FogBugzCase implements Comparable<FogBugzCase> {

  /** Case number. */
  private int ixBug;
  /**
   * Text fields hold the trimmed element text, so an element that is present but empty gives ""
   * rather than null; date fields stay null when their element is missing or empty.
   */
  private String sTitle;
  private String sStatus;
  private int ixStatus;
  private boolean fOpen;
  private String sLatestTextSummary;
  private String sProject;
  private String sArea;
  private String sPersonAssignedTo;
  private String sPriority;
  private int ixPriority;
  private String sFixFor;
  private Calendar dtFixFor;
  private double hrsElapsed;
  private String sCategory;
  private Calendar dtOpened;
  private Calendar dtResolved;
  private Calendar dtClosed;
  private Calendar dtLastUpdated;
  private String sReleaseNotes;
  /** Value of the custom field Client. */
  private String client;
  /** Parent case number, 0 when there is none. */
  private int ixBugParent;
  /**
   * Filled by toList from a comma-separated element, in the order listed; a case without that
   * element keeps the list empty.
   */
  private final List<Integer> ixRelatedBugs = CollectionUtil.newArrayList ("ixRelatedBugs");
  private final List<Integer> ixBugChildren = CollectionUtil.newArrayList ("ixBugChildren");
  /** The events of the case, oldest first; empty when the search did not ask for them. */
  private final List<FogBugzEvent> events = CollectionUtil.newArrayList ("events");

  /**
   * Creates a case from its XML element.
   * 
   * @param root The case element of a search answer.
   */
  FogBugzCase (final Element root) {

    // Child elements are matched by local name; unknown ones are ignored and empty ones leave
    // the field at its default. A non-numeric number throws NumberFormatException.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      // Trimming once here serves every branch, so whitespace and line breaks around the XML text
      // never reach a parser or a field.
      final String text = field.getTextContent ().trim ();
      switch (field.getLocalName ()) {
        // Unlike the fields read through toInt, the case number is parsed directly, so an empty
        // ixBug element throws NumberFormatException instead of giving 0.
        case FogBugzApi.IX_BUG -> ixBug = Integer.parseInt (text);
        case "sTitle" -> sTitle = text;
        case "sStatus" -> sStatus = text;
        case "ixStatus" -> ixStatus = toInt (text);
        case "fOpen" -> fOpen = Boolean.parseBoolean (text);
        case "sLatestTextSummary" -> sLatestTextSummary = text;
        case "sProject" -> sProject = text;
        case "sArea" -> sArea = text;
        case "sPersonAssignedTo" -> sPersonAssignedTo = text;
        case "sPriority" -> sPriority = text;
        case "ixPriority" -> ixPriority = toInt (text);
        case "sFixFor" -> sFixFor = text;
        case "dtFixFor" -> dtFixFor = toDate (text);
        // Elapsed hours may be fractional, e.g. "2.5" gives 2.5; empty text gives 0.
        case "hrsElapsed" -> hrsElapsed = text.isEmpty () ? 0 : Double.parseDouble (text);
        case "sCategory" -> sCategory = text;
        case "dtOpened" -> dtOpened = toDate (text);
        case "dtResolved" -> dtResolved = toDate (text);
        case "dtClosed" -> dtClosed = toDate (text);
        case "dtLastUpdated" -> dtLastUpdated = toDate (text);
        case "sReleaseNotes" -> sReleaseNotes = text;
        // The custom field arrives as an element named Client, matched case-sensitively like every
        // other name here.
        case "Client" -> client = text;
        case "ixBugParent" -> ixBugParent = toInt (text);
        // toList appends rather than replaces, so a repeated element adds its numbers after the
        // earlier ones.
        case "ixRelatedBugs" -> toList (text, ixRelatedBugs);
        case "ixBugChildren" -> toList (text, ixBugChildren);
        // Each child element of events becomes one event, in document order.
        case "events" -> W3CUtils.toElementIterator (field).forEach (e -> events.add (new FogBugzEvent (e)));
        default -> {
        }
      }
    }
  }

  @Override
  public int compareTo (final FogBugzCase other) {

    // Orders by case number alone, so two objects for the same case compare as equal even when
    // their other fields differ.
    return Integer.compare (ixBug, other.getIxBug ());
  }

  public String getClient () {

    return client;
  }

  public Calendar getDtClosed () {

    return dtClosed;
  }

  public Calendar getDtFixFor () {

    return dtFixFor;
  }

  public Calendar getDtLastUpdated () {

    return dtLastUpdated;
  }

  public Calendar getDtOpened () {

    return dtOpened;
  }

  public Calendar getDtResolved () {

    return dtResolved;
  }

  /**
   * Returns the case's own list, not a copy, as do the other list getters, so changes made through
   * it change this case.
   */
  public List<FogBugzEvent> getEvents () {

    return events;
  }

  public double getHrsElapsed () {

    return hrsElapsed;
  }

  public int getIxBug () {

    return ixBug;
  }

  public List<Integer> getIxBugChildren () {

    return ixBugChildren;
  }

  public int getIxBugParent () {

    return ixBugParent;
  }

  public int getIxPriority () {

    return ixPriority;
  }

  public List<Integer> getIxRelatedBugs () {

    return ixRelatedBugs;
  }

  public int getIxStatus () {

    return ixStatus;
  }

  public String getSArea () {

    return sArea;
  }

  public String getSCategory () {

    return sCategory;
  }

  public String getSFixFor () {

    return sFixFor;
  }

  public String getSLatestTextSummary () {

    return sLatestTextSummary;
  }

  public String getSPersonAssignedTo () {

    return sPersonAssignedTo;
  }

  public String getSPriority () {

    return sPriority;
  }

  public String getSProject () {

    return sProject;
  }

  public String getSReleaseNotes () {

    return sReleaseNotes;
  }

  public String getSStatus () {

    return sStatus;
  }

  public String getSTitle () {

    return sTitle;
  }

  public boolean isFOpen () {

    return fOpen;
  }

  @Override
  public String toString () {

    // E.g. case 42 titled "Crash" with status "Active" gives "42: Crash (Active)".
    return TextUtil.format ("%s: %s (%s)", ixBug, sTitle, sStatus);
  }

  /**
   * Empty text maps to null without calling the parser; other text is handed to
   * DateUtil.parseDate.
   */
  private static Calendar toDate (final String text) {

    return text.isEmpty () ? null : DateUtil.parseDate (text);
  }

  private static int toInt (final String text) {

    return text.isEmpty () ? 0 : Integer.parseInt (text);
  }

  /**
   * E.g. "12, 15,,20" splits into "12", " 15", "" and "20"; the blank piece is skipped and the
   * others trimmed, adding 12, 15 and 20. A piece such as "x" throws NumberFormatException.
   */
  private static void toList (final String text, final List<Integer> numbers) {

    for (final String number : text.split (",")) {
      if (!number.isBlank ()) {
        numbers.add (Integer.parseInt (number.trim ()));
      }
    }
  }

  /**
   * One event in the history of a case: who did what, when, with its text and attached files.
   */
  public static class FogBugzEvent {

    private int ixBugEvent;
    private String sVerb;
    private String sPerson;
    private Calendar dt;
    /** Text of the event, such as a comment. */
    private String s;
    private String evtDescription;
    private String sChanges;
    /** File names of the attachments. */
    private final List<String> attachments = CollectionUtil.newArrayList ("attachments");

    /**
     * Creates an event from its XML element.
     * 
     * @param root The event element of a case.
     */
    FogBugzEvent (final Element root) {

      for (final Element field : W3CUtils.toElementIterator (root)) {
        final String text = field.getTextContent ().trim ();
        switch (field.getLocalName ()) {
          // Events share the case's helpers, so an empty number gives 0 and an empty date gives
          // null here too.
          case "ixBugEvent" -> ixBugEvent = toInt (text);
          case "sVerb" -> sVerb = text;
          case "sPerson" -> sPerson = text;
          case "dt" -> dt = toDate (text);
          case "s" -> s = text;
          case "evtDescription" -> evtDescription = text;
          case "sChanges" -> sChanges = text;
          // For each child of rgAttachments, the first sFileName element inside it, in any
          // namespace, gives the trimmed file name; each child must contain one.
          case "rgAttachments" -> W3CUtils.toElementIterator (field).forEach (
              a -> attachments.add (a.getElementsByTagNameNS ("*", "sFileName").item (0).getTextContent ().trim ()));
          default -> {
          }
        }
      }
    }

    public List<String> getAttachments () {

      return attachments;
    }

    public Calendar getDt () {

      return dt;
    }

    public String getEvtDescription () {

      return evtDescription;
    }

    public int getIxBugEvent () {

      return ixBugEvent;
    }

    public String getS () {

      return s;
    }

    public String getSChanges () {

      return sChanges;
    }

    public String getSPerson () {

      return sPerson;
    }

    public String getSVerb () {

      return sVerb;
    }

    @Override
    public String toString () {

      return TextUtil.format ("%s %s: %s", ixBugEvent, evtDescription, s);
    }

  }

}
