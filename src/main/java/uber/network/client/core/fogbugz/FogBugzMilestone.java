/*
 * Builds a milestone from a FogBugz XML element by scanning its child elements once and copying
 * the four recognised ones into fields, ignoring any other child. Setters let callers overwrite
 * each value afterwards. Ordering reads only the start date.
 */
package uber.network.client.core.fogbugz;

import java.util.Calendar;

import org.w3c.dom.Element;

import uber.prime.utils.DateUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.W3CUtils;

/**
 * Class representing a FogBugz Milestone.
 */
public class FogBugzMilestone implements Comparable<FogBugzMilestone> {

  private Calendar endDate;
  private int milestoneId;
  private String milestoneName;
  private Calendar startDate;

  /**
   * Creates a milestone from its XML element.
   * 
   * @param root Container tree structure.
   */
  FogBugzMilestone (final Element root) {

    // If a child appears twice, its last value wins. A child that never appears leaves its field
    // null, or zero for the id.
    for (final Element field : W3CUtils.toElementIterator (root)) {
      if (field.getLocalName ().equals ("sFixFor")) {
        milestoneName = field.getTextContent ().trim ();
      }
      else if (field.getLocalName ().equals ("ixFixFor")) {
        // Non-numeric text makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        milestoneId = Integer.parseInt (field.getTextContent ().trim ());
      }
      else if (field.getLocalName ().equals ("dtStart")) {
        startDate = DateUtil.parseDate (field.getTextContent ().trim ());
      }
      else if (field.getLocalName ().equals ("dt")) {
        endDate = DateUtil.parseDate (field.getTextContent ().trim ());
      }
    }
  }

  @Override
  public int compareTo (final FogBugzMilestone o) {

    // Two milestones with the same start instant compare as 0 even when their names differ. A null
    // start date on either side throws NullPointerException.
    return startDate.compareTo (o.getStartDate ());
  }

  public Calendar getEndDate () {

    return endDate;
  }

  public int getId () {

    return milestoneId;
  }

  public String getName () {

    return milestoneName;
  }

  public Calendar getStartDate () {

    return startDate;
  }

  public void setEndDate (final Calendar endDate) {

    this.endDate = endDate;
  }

  public void setId (final int id) {

    milestoneId = id;
  }

  public void setName (final String name) {

    milestoneName = name;
  }

  public void setStartDate (final Calendar startDate) {

    this.startDate = startDate;
  }

  @Override
  public String toString () {

    return TextUtil.format ("%s (%s - %s)",
                            milestoneName,
                            DateUtil.formatXML (startDate),
                            DateUtil.formatXML (endDate));
  }

}
