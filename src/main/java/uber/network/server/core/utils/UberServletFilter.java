package uber.network.server.core.utils;

import javax.servlet.Filter;

/**
 * Marker interface for {@link Filter} implementations.
 */
public interface UberServletFilter extends Filter
{
}

// EOF
