/*
 * Wraps the issue tracker's XML HTTP API behind blocking Java calls that create, edit, comment on,
 * resolve and search cases, and that list projects, areas, categories, priorities, milestones and
 * people. Each call builds a GET or POST against the one endpoint in uri, adds the session token,
 * sends it through the shared HttpClient and rejects any status outside 200–299. Calls that return
 * data then parse the XML body into a DOM and map child elements to FogBugz model objects, mostly
 * sorted. The token comes from the two-argument constructor or from logon, which has to succeed
 * before the other calls if the object was built with the URI alone.
 */
package uber.network.client.core.fogbugz;

import static uber.prime.utils.W3CUtils.getChild;
import static uber.prime.utils.W3CUtils.getTextContent;
import static uber.prime.utils.W3CUtils.parse;
import static uber.prime.utils.W3CUtils.toElementIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.UberStringBuilder;
import uber.prime.types.XmlContent;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.PropertiesUtil;
import uber.prime.utils.RuntimeUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.W3CUtils.W3CUtilsException;

/**
 * Holds one endpoint, one HttpClient and one mutable token, and no call below synchronizes on
 * them; every failure reaches callers as FogBugzApiException, except in getUser and
 * showCaseInBrowser, which return normally.
 */
public final class FogBugzApi
    extends LoggerProvider
{
  // API Commands
  private static final String CMD_EDIT                           = "edit";
  private static final String CMD_EDIT_FIX_FOR                   = "editFixFor";
  private static final String CMD_LIST_FIX_FORS                  = "listFixFors";
  private static final String CMD_LIST_AREAS                     = "listAreas";
  private static final String CMD_LIST_CATEGORIES                = "listCategories";
  private static final String CMD_LIST_PRIORITIES                = "listPriorities";
  private static final String CMD_LIST_PROJECTS                  = "listProjects";
  private static final String CMD_LIST_PEOPLE                    = "listPeople";
  private static final String CMD_LOGOFF                         = "logoff";
  private static final String CMD_LOGON                          = "logon";
  private static final String CMD_NEW                            = "new";
  private static final String CMD_NEW_FIX_FOR                    = "newFixFor";
  private static final String CMD_RESOLVE                        = "resolve";
  private static final String CMD_SEARCH                         = "search";

  // Field Names
  final static String         IX_BUG                             = "ixBug";
  /**
   * Request parameter that carries the session token; logon is the only request here that does not
   * send it.
   */
  private static final String TOKEN                              = "token";
  private static final String IX_PROJECT                         = "ixProject";
  private static final String S_ASSIGNED_TO                      = "sPersonAssignedTo";
  private static final String S_EVENT                            = "sEvent";
  private static final String DT_RELEASE                         = "dtRelease";
  private static final String IX_FIX_FOR                         = "ixFixFor";
  private static final String F_ASSIGNABLE                       = "fAssignable";
  private static final String S_FIX_FOR                          = "sFixFor";
  private static final String CMD                                = "cmd";

  private static final int    RESULT_CODE_200                    = 200;
  // rules for valid HTTP response is that it is in range 200 <= response < 300
  private static final int    RESULT_CODE_300                    = 300;

  /**
   * Endpoint that every request in this class targets; the command is chosen by the cmd parameter,
   * not by the path.
   */
  private final String        uri;
  /**
   * Shared by all calls, so the timeouts set in the two-argument constructor apply to every later
   * request.
   */
  private final HttpClient    client;
  /**
   * Null after the one-argument constructor until logon succeeds; a failed logon leaves the
   * earlier value in place.
   */
  private String              token;

  /**
   * Sets no token and keeps the HttpClient's default timeouts, so logon is expected before any
   * other call.
   */
  public FogBugzApi(final String uri)
  {
    super(FogBugzApi.class, "fogbugz-api");

    this.uri = uri;
    this.client = new HttpClient();
  }

  /**
   * For an already known session token, so logon can be skipped.
   */
  public FogBugzApi(final String uri, final String token)
  {
    super(FogBugzApi.class, "fogbugz-api");

    this.uri = uri;
    this.token = token;
    this.client = new HttpClient();
    // 300000 ms is five minutes, and the same value is used for waiting on a pooled connection,
    // for opening a connection and for socket reads.
    client.getParams().setConnectionManagerTimeout(300000);
    HttpConnectionManager manager = client.getHttpConnectionManager();
    manager.getParams().setConnectionTimeout(300000);
    manager.getParams().setSoTimeout(300000);
  }

  /**
   * Sends the file as a multipart upload on an edit of the given case, with the description
   * recorded as the event text.
   */
  public void addAttachment(final String caseNumber, final File attachment, final String description)
    throws FogBugzApiException
  {
    try
    {
      // The command, case, token and description go in the query string, because the request body
      // is taken by the multipart entity built below.
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_EDIT));
      params.add(new NameValuePair(IX_BUG, caseNumber));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair(S_EVENT, description));
      method.setQueryString(params.toArray(new NameValuePair[0]));
      // With Expect: 100-continue the client sends the headers first and waits for the server's
      // go-ahead before streaming the file.
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
      Part[] parts = new Part[1];
      // The upload travels in a single part named File1; the part name and the file's own name
      // come from this call and the File object.
      parts[0] = new FilePart("File1", attachment);
      method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

      // Only the status is checked; the response body is not parsed, so an error the server
      // reports inside a 2xx reply goes unnoticed.
      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Reads the whole file through toString(File) and posts its text as a comment on the case; a
   * read failure is raised before any request is sent.
   */
  public void addComment(final String caseNumber, final File comment)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_EDIT));
      params.add(new NameValuePair(IX_BUG, caseNumber));
      params.add(new NameValuePair(TOKEN, token));
      // The whole file is read into memory and sent as the comment text, in the form body (UTF-8
      // like a query string) so its length is not bound by URL limits.
      params.add(new NameValuePair(S_EVENT, toString(comment)));
      method.setRequestBody(params.toArray(new NameValuePair[0]));
      method.getParams().setContentCharset("UTF-8");
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Posts the text as a new event on the case without changing any other field.
   */
  public void addComment(final String caseNumber, final String comment)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_EDIT));
      params.add(new NameValuePair(IX_BUG, caseNumber));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair(S_EVENT, comment));
      method.setRequestBody(params.toArray(new NameValuePair[0]));
      method.getParams().setContentCharset("UTF-8");
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Like addComment(String, String), but the same edit also reassigns the case to the named
   * person.
   */
  public void addComment(final String caseNumber, final String assignedTo, final String comment)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_EDIT));
      params.add(new NameValuePair(IX_BUG, caseNumber));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair(S_EVENT, comment));
      params.add(new NameValuePair(S_ASSIGNED_TO, assignedTo));
      method.setRequestBody(params.toArray(new NameValuePair[0]));
      method.getParams().setContentCharset("UTF-8");
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Creates a case with only project and title; passing null for the optional fields and -1 for
   * the parent keeps those parameters out of the request.
   */
  public String createCase(final String projectName, final String title)
    throws FogBugzApiException
  {
    return createCase(projectName, null, title, null, null, null, null, null, -1, null);
  }

  /**
   * Fills description, category, assignee, milestone and priority with fixed literal values, so
   * those values have to exist on the server for the request to succeed.
   */
  public String createCase(final String projectName, final String area, final String title)
    throws FogBugzApiException
  {
    return createCase(projectName, area, title, "Sent using FogBugz API", "Bug", "Alex Sample",
      "Test - 1.4", "Unknown", -1, null);
  }

  /**
   * Each nullable argument is sent only when non-null, and parentCase only when greater than 0;
   * returns the new case number as text taken from the reply.
   */
  public String createCase(final String projectName, final String area, final String title,
    final String description, final String category, final String assignedTo,
    final String milestone, final String priority, final int parentCase, final String aClient)
      throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      // setParameter adds these as form fields in the POST body, unlike the edit calls above,
      // which put the same kind of fields in the query string.
      method.setParameter(CMD, CMD_NEW);
      method.setParameter(TOKEN, token);
      method.setParameter("sTitle", title);
      method.setParameter("sProject", projectName);
      if (area != null)
      {
        method.setParameter("sArea", area);
      }
      if (milestone != null)
      {
        method.setParameter(S_FIX_FOR, milestone);
      }
      if (category != null)
      {
        method.setParameter("sCategory", category);
      }
      if (priority != null)
      {
        method.setParameter("sPriority", priority);
      }
      if (assignedTo != null)
      {
        method.setParameter(S_ASSIGNED_TO, assignedTo);
      }
      if (description != null)
      {
        method.setParameter(S_EVENT, description);
      }
      // 0 and negative numbers both mean no parent; 42, for example, is sent as ixBugParent "42".
      if (parentCase > 0)
      {
        method.setParameter("ixBugParent", TextUtil.newString(parentCase));
      }
      if (aClient != null)
      {
        // Same custom field name that setCaseClient writes.
        method.setParameter("plugin_customfields_at_fogcreek_com_clienty31", aClient);
      }
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
      // The case number is read as the ixBug attribute of the first child of the document's first
      // node, so a reply shaped differently ends in a NullPointerException, which this catch does
      // not wrap.
      Document document = parseResponse(method);
      return document.getFirstChild().getFirstChild().getAttributes().getNamedItem(IX_BUG)
          .getNodeValue();
    }
    catch (W3CUtilsException | DOMException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Creates a milestone in the project, always assignable, and returns the id the server assigned
   * to it.
   */
  public int createMilestone(final int projectIndex, final String milestone, final Calendar endDate)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      method.setParameter(CMD, CMD_NEW_FIX_FOR);
      method.setParameter(TOKEN, token);
      method.setParameter(IX_PROJECT, Integer.toString(projectIndex));
      method.setParameter(S_FIX_FOR, milestone);
      // Only year, month and day are sent, in the yyyy-MM-dd pattern; the time fields of endDate
      // are dropped.
      method.setParameter(DT_RELEASE, DateUtil.format(endDate, "yyyy-MM-dd"));
      method.setParameter(F_ASSIGNABLE, Boolean.TRUE.toString());
      int result = client.executeMethod(method);
      validateHttpResult(result);
      Document document = parseResponse(method);
      // The id is the text of root > fixfor > ixFixFor; if that text is not a number, the
      // NumberFormatException from parseInt is wrapped like the I/O errors.
      Element root = document.getDocumentElement();
      Element fixFor = getChild(root, "fixfor");
      Element ixFixFor = getChild(fixFor, IX_FIX_FOR);
      return Integer.parseInt(getTextContent(ixFixFor, true));
    }
    catch (NumberFormatException | W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Renames the milestone with the given id to milestone.getName() and sets its assignable flag;
   * returns the id read back from the reply.
   */
  public int editMilestone(final FogBugzMilestone milestone, final boolean assignable)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      method.setParameter(CMD, CMD_EDIT_FIX_FOR);
      method.setParameter(TOKEN, token);
      method.setParameter(IX_FIX_FOR, Integer.toString(milestone.getId()));
      method.setParameter(S_FIX_FOR, milestone.getName());
      // Boolean.toString sends the literal "true" or "false".
      method.setParameter(F_ASSIGNABLE, Boolean.toString(assignable));

      int result = client.executeMethod(method);
      validateHttpResult(result);
      Document document = parseResponse(method);
      Element root = document.getDocumentElement();
      Element fixFor = getChild(root, "fixfor");
      Element ixFixFor = getChild(fixFor, IX_FIX_FOR);
      return Integer.parseInt(getTextContent(ixFixFor, true));
    }
    catch (NumberFormatException | W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Sends the API query to the server and returns the resulting Cases.
   */
  public Collection<FogBugzCase> getIssues(final String cmd)
    throws FogBugzApiException
  {
    debugf("API Call Get Issues");
    debugf("    Command    : %s", cmd);

    try
    {
      // A search is a GET, so cmd is URL-encoded into the query string as the q parameter.
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_SEARCH));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair("q", cmd));
      // Sets which columns each returned case element carries; the events column pulls in each
      // case's event history and differs from getIssuesNoEvents only by that column.
      params.add(new NameValuePair("cols",
        "ixBug,sTitle,sStatus,ixStatus,fOpen,sLatestTextSummary,sProject,sArea,"
            + "sPersonAssignedTo,sPriority,sFixFor,dtFixFor,hrsElapsed,sCategory,dtOpened,"
            + "dtResolved,dtClosed,dtLastUpdated,sReleaseNotes,ixRelatedBugs,events,Client,"
            + "ixBugParent,ixBugChildren,ixPriority"));
      method.setQueryString(params.toArray(new NameValuePair[0]));
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      debugf("    Method     : %s", method);

      int result = client.executeMethod(method);

      debugf("    Status Code: %d", result);

      // The status is logged before it is checked, so a rejected status still shows in the debug
      // output.
      validateHttpResult(result);

      // parseCases sorts the result; the catch below wraps every exception, runtime ones included.
      Document document = parseResponse(method);
      return parseCases(document);
    }
    catch (Exception e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Sends the API query to the server and returns the resulting Cases. Gets the issues without any
   * events.
   */
  public Collection<FogBugzCase> getIssuesNoEvents(final String cmd)
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_SEARCH));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair("q", cmd));
      // The same column list as getIssues without events, which keeps each case element smaller
      // when the history is not needed.
      params.add(new NameValuePair("cols",
        "ixBug,sTitle,sStatus,ixStatus,fOpen,sLatestTextSummary,sProject,sArea,"
            + "sPersonAssignedTo,sPriority,sFixFor,dtFixFor,hrsElapsed,sCategory,dtOpened,"
            + "dtResolved,dtClosed,dtLastUpdated,sReleaseNotes,ixRelatedBugs,Client,"
            + "ixBugParent,ixBugChildren,ixPriority"));
      method.setQueryString(params.toArray(new NameValuePair[0]));
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);
      return parseCases(document);
    }
    catch (Exception e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Finds a person by email, ignoring case, by downloading the whole people list on each call;
   * returns null when no one matches and also when the lookup fails for any reason.
   */
  public FogBugzUsers getUser(final String emailId)
  {
    try
    {
      for (FogBugzUsers user : listUsers())
      {
        // emailId is the receiver, so a null argument throws NullPointerException, which the catch
        // below turns into a null result.
        if (emailId.equalsIgnoreCase(user.getSEmail()))
        {
          return user;
        }
      }
    }
    catch (Exception e)
    {
      return null;
    }
    return null;
  }

  /**
   * Lists the areas of one project, sorted by their natural order.
   */
  public Collection<FogBugzArea> listAreas(final int ixProject)
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_AREAS));
      // Sends fWrite=1 with the request; listProjects sends the same flag.
      params.add(new NameValuePair("fWrite", "1"));
      params.add(new NameValuePair(IX_PROJECT, TextUtil.newString(ixProject)));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);
      return parseAreaList(document);
    }
    catch (W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Lists every category, sorted; the catch wraps every exception, unlike listAreas and
   * listPriorities.
   */
  public Collection<FogBugzCategory> listCategories()
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_CATEGORIES));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);
      return parseCategoryList(document);
    }
    catch (Exception e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Lists the milestones of one project, sorted by their natural order.
   */
  public Collection<FogBugzMilestone> listMilestones(final int ixProject)
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_FIX_FORS));
      params.add(new NameValuePair(IX_PROJECT, TextUtil.newString(ixProject)));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);
      return parseMilestoneList(document);
    }
    catch (Exception e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Lists priorities in reverse natural order; see parsePriorityList.
   */
  public Collection<FogBugzPriority> listPriorities()
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_PRIORITIES));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);
      return parsePriorityList(document);
    }
    catch (W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Lists projects, sorted by their natural order, and returns an empty list when the reply has no
   * project elements.
   */
  public Collection<FogBugzProject> listProjects()
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_PROJECTS));
      params.add(new NameValuePair("fWrite", "1"));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);

      return parseProjectList(document);
    }
    catch (W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Lists people, sorted, and is the source that getUser scans.
   */
  public Collection<FogBugzUsers> listUsers()
    throws FogBugzApiException
  {
    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LIST_PEOPLE));
      params.add(new NameValuePair(TOKEN, token));
      // Both flags are set so virtual and normal accounts are returned together.
      params.add(new NameValuePair("fIncludeVirtual", "1"));
      params.add(new NameValuePair("fIncludeNormal", "1"));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      int result = client.executeMethod(method);
      validateHttpResult(result);

      Document document = parseResponse(method);

      return parseUserList(document);
    }
    catch (W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * This method logs off the currently logged-in user.
   */
  public void logoff()
    throws FogBugzApiException
  {
    debugf("API Call: Log Off");
    debugf("    URI        : %s", uri);

    try
    {
      HttpMethod method = new GetMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LOGOFF));
      params.add(new NameValuePair(TOKEN, token));
      method.setQueryString(params.toArray(new NameValuePair[0]));

      debugf("    Method     : %s", method);

      int result = client.executeMethod(method);

      debugf("    Status Code: %d", result);

      // A status outside 200–299 makes logoff return quietly without throwing, so the
      // validateHttpResult call below never rejects anything.
      if (isOK(result) == false)
      {
        return;
      }
      validateHttpResult(result);

      // The reply is parsed only so that a malformed body still raises an error; its content is
      // not read.
      parseResponse(method);
    }
    catch (W3CUtilsException | IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Exchanges email and password for a session token and stores it in token for every later call.
   */
  public void logon(final String emailAddress, final String password)
    throws FogBugzApiException
  {
    debugf("API Call: Log On");
    debugf("    Email Address : %s", emailAddress);
    // Routes the password through the logger's password-specific method instead of plain debugf.
    debugfPassword("    Password      : %s", password);

    try
    {
      // The credentials go in a POST form body (UTF-8 like a query string), never in the URL.
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_LOGON));
      params.add(new NameValuePair("email", emailAddress));
      params.add(new NameValuePair("password", password));
      method.setRequestBody(params.toArray(new NameValuePair[0]));
      method.getParams().setContentCharset("UTF-8");

      debugf("    Method        : %s", method);

      int result = client.executeMethod(method);

      debugf("    Status Code   : %s", result);

      validateHttpResult(result);

      Document document = parseResponse(method);
      // The answer is the text of the document's first node's first child, which holds either the
      // token or the error message compared below.
      String answer = document.getFirstChild().getFirstChild().getTextContent();

      // On this failure the field keeps the token it held, so a wrong password does not spoil an
      // earlier logon.
      if ("Incorrect password or username".equalsIgnoreCase(answer))
      {
        throw new FogBugzApiException(answer);
      }
      // Reached only when the answer is not the known error text; any other reply text is stored
      // as the token.
      token = answer;
    }
    catch (Exception e)
    {
      // Catches everything, including the FogBugzApiException thrown just above, so callers get
      // that one as the cause of a new FogBugzApiException.
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Resolves the case and records the comment as its event text; the resolution status is left to
   * the server's default.
   */
  public void resolve(final String caseNumber, final String comment)
    throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_RESOLVE));
      params.add(new NameValuePair(IX_BUG, caseNumber));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair(S_EVENT, comment));
      method.setRequestBody(params.toArray(new NameValuePair[0]));
      method.getParams().setContentCharset("UTF-8");
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Reassigns the case by writing the assignee field through setCaseFieldValue.
   */
  public void setCaseAssignedTo(final int caseNumber, final String assignedTo)
      throws FogBugzApiException
  {
    setCaseFieldValue(caseNumber, S_ASSIGNED_TO, assignedTo);
  }

  public void setCaseCategory(final int caseNumber, final String category)
      throws FogBugzApiException
  {
    setCaseFieldValue(caseNumber, "sCategory", category);
  }

  /**
   * Writes the same custom client field that createCase fills from its aClient argument.
   */
  public void setCaseClient(final int caseNumber, final String client)
      throws FogBugzApiException
  {
    setCaseFieldValue(caseNumber, "plugin_customfields_at_fogcreek_com_clienty31", client);
  }

  public void setCaseMilestone(final int caseNumber, final String milestone)
      throws FogBugzApiException
  {
    setCaseFieldValue(caseNumber, S_FIX_FOR, milestone);
  }

  public void setCaseTitle(final int caseNumber, final String title)
      throws FogBugzApiException
  {
    setCaseFieldValue(caseNumber, "sTitle", title);
  }

  /**
   * Opens the URL in the desktop browser only when os.name starts with Windows; on any other
   * system it does nothing and returns normally.
   */
  public void showCaseInBrowser(final String url)
  {
    try
    {
      String osName = PropertiesUtil.getProperty("os.name");
      if (osName.startsWith("Windows"))
      {
        // new URL(url) checks the text first, so a malformed URL is caught below and printed
        // instead of being passed to the shell command.
        RuntimeUtil.exec("rundll32 url.dll,FileProtocolHandler " + new URL(url));
      }
    }
    catch (Exception exp)
    {
      // Errors are printed and swallowed, so the caller cannot tell whether the browser opened.
      SystemUtil.printStackTrace(exp);
    }
  }

  /**
   * Every parse*List method reads the element children of the root's first child, builds one model
   * object from each and sorts them; an empty container gives an empty list.
   */
  protected Collection<FogBugzArea> parseAreaList(final Document document)
    throws FogBugzApiException
  {
    List<FogBugzArea> areas = CollectionUtil.newArrayList("areas");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      areas.add(new FogBugzArea(element));
    }
    // Sorting relies on FogBugzArea's natural ordering, so each one has to be Comparable for this
    // call to compile.
    Collections.sort(areas);
    return areas;
  }

  protected Collection<FogBugzCategory> parseCategoryList(final Document document)
  {
    List<FogBugzCategory> categories = CollectionUtil.newArrayList("categories");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      categories.add(new FogBugzCategory(element));
    }
    Collections.sort(categories);
    return categories;
  }

  protected Collection<FogBugzMilestone> parseMilestoneList(final Document document)
  {
    List<FogBugzMilestone> fixFors = CollectionUtil.newArrayList("fixFors");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      fixFors.add(new FogBugzMilestone(element));
    }
    Collections.sort(fixFors);
    return fixFors;
  }

  /**
   * Sorts in natural order and then reverses, so the order is descending; with priorities of
   * natural order 1, 3, 2 the list comes back as 3, 2, 1.
   */
  protected Collection<FogBugzPriority> parsePriorityList(final Document document)
  {
    List<FogBugzPriority> priorities = CollectionUtil.newArrayList("priorities");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      priorities.add(new FogBugzPriority(element));
    }
    Collections.sort(priorities);
    // Reversing after the sort, rather than sorting with a reversed comparator, leaves elements
    // that compare equal in reverse document order.
    Collections.reverse(priorities);
    return priorities;
  }

  protected Collection<FogBugzProject> parseProjectList(final Document document)
    throws FogBugzApiException
  {
    List<FogBugzProject> projects = CollectionUtil.newArrayList("projects");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      projects.add(new FogBugzProject(element));
    }
    Collections.sort(projects);
    return projects;
  }

  protected Collection<FogBugzUsers> parseUserList(final Document document)
  {
    List<FogBugzUsers> users = CollectionUtil.newArrayList("users");
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      users.add(new FogBugzUsers(element));
    }
    Collections.sort(users);
    return users;
  }

  /**
   * True for statuses 200 to 299 inclusive: 204 passes, while 199 and 300 fail.
   */
  private boolean isOK(final int resultCode)
  {
    return (resultCode >= RESULT_CODE_200) && (resultCode < RESULT_CODE_300);
  }

  /**
   * Shared by getIssues and getIssuesNoEvents; builds one FogBugzCase per element child of the
   * root's first child, logging each, and sorts them.
   */
  private Collection<FogBugzCase> parseCases(final Document document)
    throws FogBugzApiException
  {
    // The extra 2000 is passed to the utility's list factory; its effect on the list is decided
    // there.
    List<FogBugzCase> cases = CollectionUtil.newArrayList("cases", 2000);
    for (Element element : toElementIterator(document.getDocumentElement().getFirstChild()))
    {
      // A pretty-printed copy of each raw case element is built and logged before the model object
      // is made, so a case that fails to parse appears in the debug output just before the
      // failure.
      LoggerFacade.debugf("Case %s", new XmlContent(element).prettyPrint(false, true));
      cases.add(new FogBugzCase(element));
    }
    Collections.sort(cases);
    return cases;
  }

  /**
   * Turns the reply body into a DOM; the stream is closed by try-with-resources even when parsing
   * throws.
   */
  private Document parseResponse(final HttpMethod method)
    throws W3CUtilsException, IOException
  {
    try (InputStream is = method.getResponseBodyAsStream())
    {
      return parse(is);
    }
  }

  /**
   * Performs a one-field edit: the command, the case number, the token and the single field all go
   * in the query string of a POST with no body.
   */
  private void setCaseFieldValue(final int caseNumber, final String fieldName,
    final String fieldValue)
      throws FogBugzApiException
  {
    try
    {
      PostMethod method = new PostMethod(uri);
      List<NameValuePair> params = CollectionUtil.newArrayList("params");
      params.add(new NameValuePair(CMD, CMD_EDIT));
      params.add(new NameValuePair(IX_BUG, Integer.toString(caseNumber)));
      params.add(new NameValuePair(TOKEN, token));
      params.add(new NameValuePair(fieldName, fieldValue));
      method.setQueryString(params.toArray(new NameValuePair[0]));
      method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

      int result = client.executeMethod(method);
      validateHttpResult(result);
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Reads the file with the platform's default charset, line by line, and rebuilds the text with a
   * newline after each line.
   */
  private String toString(final File file)
    throws FogBugzApiException
  {
    try (BufferedReader br = new BufferedReader(new FileReader(file)))
    {
      UberStringBuilder buffer = new UberStringBuilder();
      String inline = null;
      // readLine strips \n, \r or \r\n, so the result has only \n breaks and always ends with one:
      // "a\r\nb" becomes "a\nb\n", and an empty file gives "".
      while ((inline = br.readLine()) != null)
      {
        buffer.append(inline);
        buffer.append("\n");
      }
      return buffer.toString();
    }
    catch (IOException e)
    {
      throw new FogBugzApiException(e);
    }
  }

  /**
   * Shared status check for every call; with code 302, for example, it throws "HTTP Result Code
   * 302 is not a success." before any body is parsed.
   */
  private void validateHttpResult(final int resultCode)
    throws FogBugzApiException
  {
    if (isOK(resultCode) == false)
    {
      throw new FogBugzApiException("HTTP Result Code " + resultCode + " is not a success.");
    }

  }
}
