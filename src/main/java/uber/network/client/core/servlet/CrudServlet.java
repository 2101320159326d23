/*
 * Declares request-parameter names and their string defaults for record-oriented servlets;
 * PingInfoAO reuses DEFAULT_SINCE as the default for its build-date attribute.
 */
package uber.network.client.core.servlet;

public interface CrudServlet extends UberHttpServlet
{
  String PARAM_RECORD_ID = "recordId";

  String PARAM_INCLUDE_DELETED = "includeDeleted";

  String DEFAULT_INCLUDE_DELETED = "false";

  String PARAM_WEIGHT = "weight";

  String DEFAULT_WEIGHT = "HEAVY";

  String PARAM_SINCE = "since";

  String DEFAULT_SINCE = "1969-12-31T18:00:00.000-06:00";
}
