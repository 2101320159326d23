/*
 * Admits a request only when its HTTP Basic Authorization header carries the one username and
 * password configured for the filter. init logs the servlet and filter init parameters, sending
 * the password value only through infofPassword, then stores the "username" and "password"
 * parameters in fields before calling the superclass. doFilter reads those fields on each request:
 * it strips a leading "Basic ", decodes the rest with BASE64Util, splits it at the first colon and
 * compares both parts exactly. A match passes the request down the chain, and every refusal goes
 * through youAreNotAuthorized, which answers 401 with a Basic challenge.
 */
package uber.network.server.core.utils.filters;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uber.prime.utils.BASE64Util;
import uber.prime.utils.TextUtil;

public final class UserAuthenticationFilter extends UberServletFilterSkeleton
{
    // ///////////////////////////////
    // Private data
    // ///////////////////////////////

    private String password;
    /**
     * Both fields stay null until init runs, and also when the matching init parameter is absent.
     * A null stored value never equals an incoming part, so every request then gets 401.
     */
    private String username;

    // ///////////////////////////////
    // Public constructor
    // ///////////////////////////////

    public UserAuthenticationFilter()
    {
        super(UserAuthenticationFilter.class, "user-authentication-filter");
    }

    /**
     * @see uber.network.server.core.utils.filters.UberServletFilterSkeleton#doFilter(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */

    @Override
    public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        // /////////////////////////////////////////
        // If there is no incoming authorization
        // information, then just shut it down.
        // /////////////////////////////////////////

        String credentials = request.getHeader("Authorization");

        // With no header the client gets the same 401 challenge as a bad login, and that challenge
        // is what prompts a Basic client to send credentials.
        if (credentials == null)
        {
            errorf("No Authorization information was supplied.  Try again.");
            youAreNotAuthorized(response);
            return;
        }

        infofPassword("    Authorization: %s", credentials);

        if (credentials.startsWith("Basic "))
        {
            // Only the exact, case-sensitive six-character prefix "Basic " is removed; any other
            // header value is handed to the decoder whole.
            credentials = credentials.substring(6);
        }

        // ///////////////////////////////////////////////////
        // The authorization should then be a Base64 encoded
        // basic authentication value.
        // ///////////////////////////////////////////////////

        final byte[] buffer = BASE64Util.decode(credentials);
        credentials = TextUtil.newString(buffer);

        infofPassword("    str          : %s", credentials);

        // //////////////////////////////////////
        // Make sure there is something reasonable
        // //////////////////////////////////////

        final int index = credentials.indexOf(':');
        // A decoded value with no colon cannot hold a username and password pair, e.g. "user"
        // alone, so it is refused before splitting.
        if (index == -1)
        {
            errorf("That does not look like a valid Basic username:password: [%s]", credentials);
            youAreNotAuthorized(response);
            return;
        }

        // ////////////////////////////////////////
        // Now, let's validate the incoming login
        // ////////////////////////////////////////

        final String[] bits = credentials.split(":", 2);

        // The value splits at its first colon only, so the password may itself hold colons or be
        // empty. Anything but one user part and one password part gets the same 401 as a wrong
        // password.
        if ((bits == null) || (bits.length != 2))
        {
            errorf("That does not look like a valid Basic username:password");
            youAreNotAuthorized(response);
            return;
        }

        // //////////////////////////////////
        // Validate the incoming credentials
        // //////////////////////////////////

        final String incomingUsername = bits[0];
        final String incomingPassword = bits[1];
        infof("    Username: %s", incomingUsername);
        infofPassword("    Password: %s", incomingPassword);

        // Both parts must equal the configured values exactly, case included; for "user:se:cret"
        // the password compared is "se:cret". The incoming parts come from split and are never
        // null, so calling equals on them cannot throw.
        if (incomingUsername.equals(username) && incomingPassword.equals(password))
        {
            infof("    Username/password matched!");
            chain.doFilter(request, response);
            return;
        }

        errorf("The username/password combo did not match");
        youAreNotAuthorized(response);
    }

    /**
     * @see uber.network.server.core.utils.filters.UberServletFilterSkeleton#init(javax.servlet.FilterConfig)
     */

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException
    {
        debugf("INIT");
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
            // The password parameter is routed to infofPassword, and the continue keeps it out of
            // the plain infof line that every other parameter gets.
            if ("password".equals(name))
            {
                infofPassword("        password = %s", value);
                continue;
            }
            infof("        %s = %s", name, value);
        }

        // //////////////////////////////
        // Capture the username/password
        // //////////////////////////////

        username = filterConfig.getInitParameter("username");
        infof("    Username : %s", username);

        password = filterConfig.getInitParameter("password");
        infofPassword("    Password : %s", password);

        // //////////////////////////////
        // Let the superclass do its job
        // //////////////////////////////

        super.init(filterConfig);
    }

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////

    /**
     * This method will not only generate a 401 status code but will also set
     * the WWW-Authenticate header field to Basic authorization.
     */
    private void youAreNotAuthorized(final HttpServletResponse response) throws IOException
    {
        // The header is set before sendError because sendError commits the response, and header
        // changes made after that no longer reach the client.
        response.setHeader("WWW-Authenticate", "Basic realm=\"webdav\", charset=\"UTF-8\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
