package uber.network.server.core.utils.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uber.network.server.core.utils.UberServletFilter;
import uber.prime.logger.LoggerProvider;

/**
 * Base of the HTTP servlet filters: it hands each request to the HTTP form of {@code doFilter} and
 * gives its subclasses the logging methods, with {@link #infofPassword(String, String)} for secrets.
 */
public abstract class UberServletFilterSkeleton extends LoggerProvider implements UberServletFilter
{
    /**
     * Shown in place of a secret.
     */
    private static final String PASSWORD_MASK = "********";

    /**
     * @param clazz      the filter class, which names the logger.
     * @param loggerName the component shown in each log line.
     */
    protected UberServletFilterSkeleton(final Class<?> clazz, final String loggerName)
    {
        // The filter class names the log4j logger; loggerName tags each line.
        super(clazz, loggerName);
    }

    /**
     * Filters an HTTP request.
     *
     * @param request  the HTTP request.
     * @param response the HTTP response.
     * @param chain    the rest of the filter chain.
     * @throws IOException      if the request or response fails.
     * @throws ServletException if the filter fails.
     */
    public abstract void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException;

    /**
     * Casts the request and response to their HTTP forms and calls
     * {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)}.
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException
    {
        // The casts hold for requests of an HTTP container; any other request or response type
        // raises ClassCastException.
        doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException
    {
        // Only logs; the filter config is not kept. A subclass overriding init calls super.init to
        // keep the ready line.
        debugf("Filter %s is ready", filterConfig.getFilterName());
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy()
    {
        // Only logs; subclasses holding resources override this to free them.
        debugf("DESTROY");
    }

    /**
     * Logs at info level with the secret masked.
     *
     * @param format   the message format, with one {@code %s} for the secret.
     * @param password the secret, shown masked (null stays null).
     */
    protected void infofPassword(final String format, final String password)
    {
        // Only null or not null shows: any secret, even an empty one, logs as the same eight
        // stars.
        infof(format, password == null ? null : PASSWORD_MASK);
    }
}
