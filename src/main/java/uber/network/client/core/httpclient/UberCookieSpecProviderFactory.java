/*
 * Builds the cookie spec providers used with the HTTP client. The no-argument form supplies two
 * date patterns, one with a named zone and one with a numeric zone, both with two-digit years. The
 * other form pairs any given patterns with the library's default public suffix matcher and default
 * compatibility level.
 */
package uber.network.client.core.httpclient;

import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;

public final class UberCookieSpecProviderFactory {

    public static CookieSpecProvider newInstance() {
        final String[] datePatterns = { "EEE, dd-MMM-yy HH:mm:ss z", "EEE, dd MMM yy HH:mm:ss Z" };

        return UberCookieSpecProviderFactory.newInstance(datePatterns);
    }

    public static CookieSpecProvider newInstance(final String[] datePatterns) {
        final PublicSuffixMatcher publicSuffixMatcher = PublicSuffixMatcherLoader.getDefault();
        // The final false is passed as the provider's oneHeader flag.
        return new UberDefaultCookieSpecProvider(DefaultCookieSpecProvider.CompatibilityLevel.DEFAULT, publicSuffixMatcher, datePatterns, false);
    }

    private UberCookieSpecProviderFactory() {
    }

}
