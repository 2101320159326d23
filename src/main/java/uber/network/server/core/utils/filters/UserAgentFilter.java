package uber.network.server.core.utils.filters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that lets directory listings through only for clients whose User-Agent matches
 * the "allow" pattern. Requests that are not directory listings, and requests marked open, skip
 * the check.
 */
public class UserAgentFilter extends UberServletFilterSkeleton
{
    /**
     * Request attribute that another component sets before this filter runs. Only the String
     * "true" opens the request; a Boolean true or "TRUE" does not.
     */
    public static final String X_ATTR_OPEN = "X-UBER-OPEN-REQUEST";

    /**
     * Stays null when the "allow" init parameter is missing or fails to compile. Every directory
     * request is then answered with 500.
     */
    private Pattern allowPattern;

    public UserAgentFilter()
    {
        super(UserAgentFilter.class, "user-agent-filter");
    }

    @Override
    public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException
    {
        debugf("DO FILTER");

        // ///////////////////////////////////////////////////////////
        // The filter is designed to only be used with directory
        // browsing.  That is, the pathInfo must point to a 'directory'
        // which is taken to be the pathInfo ends with a '/'.
        //
        // If the pathInfo contains "/memoryBlock/" we don't even
        // look and just accept the request unconditionally.
        // ///////////////////////////////////////////////////////////

        if ((request.getPathInfo() == null) || !request.getPathInfo().endsWith("/") || request.getPathInfo().contains("/memoryBlock/"))
        {
            debugf("    This is NOT a directory, no need to validate the User Agent.");
            chain.doFilter(request, response);
            return;
        }

        // //////////////////////////////////////////////////////////
        // This service has chosen to allow certain paths to be
        // opened.  An 'OPEN' request will have an attribute set
        // //////////////////////////////////////////////////////////
        final Object value = request.getAttribute(X_ATTR_OPEN);
        debugf("    Value    : %s", value);

        // The instanceof test keeps an attribute of any other type from being treated as open.
        if ((value instanceof String) && "true".equals(value))
        {
            debugf("    This is an OPEN request.  So no need to validate the User Agent");
            chain.doFilter(request, response);
            return;
        }

        // /////////////////////////////////////////////////
        // Make sure we have an allow pattern
        // /////////////////////////////////////////////////

        if (allowPattern == null)
        {
            errorf("We have no idea what you are talking about");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // /////////////////////////////////////////////////
        // Now we see if the User-Agent is allowed.
        // /////////////////////////////////////////////////

        final String userAgent = request.getHeader("User-Agent");
        debugf("    User Agent: %s", userAgent);

        // A missing User-Agent header never matches
        final Matcher matcher = (userAgent == null) ? null : allowPattern.matcher(userAgent);
        // find() accepts a match anywhere in the header. For example, the pattern "Mozilla"
        // accepts "Mozilla/5.0 (X11)". Anchor the pattern with ^ and $ to require a whole-value
        // match.
        if ((matcher != null) && matcher.find())
        {
            debugf("    User-Agent matched.  Proceed.");
            chain.doFilter(request, response);
            return;
        }

        errorf("Your User-Agent value [%s] does not match the Allow Pattern [%s]", userAgent, allowPattern);
        // 403 rather than 401, since sending other credentials would not change the outcome.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException
    {
        infof("INIT");
        infof("Filter Config: %s", filterConfig);
        infof("    Filter Name    : %s", filterConfig.getFilterName());
        infof("    Servlet Context: %s", filterConfig.getServletContext());

        infof("    Servlet Init Parameters:");
        final Enumeration<String> servletParams = filterConfig.getServletContext().getInitParameterNames();
        while (servletParams.hasMoreElements())
        {
            final String name = servletParams.nextElement();
            final String value = filterConfig.getServletContext().getInitParameter(name);
            infof("        %s = %s", name, value);
        }

        infof("    Filter Init Parameters:");
        final Enumeration<String> filterParams = filterConfig.getInitParameterNames();
        while (filterParams.hasMoreElements())
        {
            final String name = filterParams.nextElement();
            final String value = filterConfig.getInitParameter(name);
            infof("        %s = %s", name, value);
        }

        // ///////////////////////
        // Build the allow pattern
        // ///////////////////////

        final String allow = filterConfig.getInitParameter("allow");
        infof("    Allow        : %s", allow);

        try
        {
            allowPattern = allow == null ? null : Pattern.compile(allow);
            infof("    Allow Pattern: %s", allowPattern);
        }
        catch (PatternSyntaxException ex)
        {
            errorf(ex, "The Allow Pattern '%s' is illegal.  This filter will reject everybody.", allow);
        }

        // /////////////////////////////
        // Let the superclass do its job
        // /////////////////////////////

        super.init(filterConfig);
    }
}
