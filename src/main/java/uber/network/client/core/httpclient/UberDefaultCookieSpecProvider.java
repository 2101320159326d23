/*
 * Subclasses HttpClient's DefaultCookieSpecProvider and passes every constructor argument
 * unchanged to the superclass. create hands straight to the parent, so cookie parsing and matching
 * behave exactly as in the library class. The only added behaviour is toString, which prints the
 * class name followed by empty parentheses.
 */
package uber.network.client.core.httpclient;

import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation of the {@link CookieSpecProvider}
 */
public class UberDefaultCookieSpecProvider extends DefaultCookieSpecProvider {

    public UberDefaultCookieSpecProvider(final DefaultCookieSpecProvider.CompatibilityLevel compatibilityLevel,
            final PublicSuffixMatcher publicSuffixMatcher, final String[] datepatterns, final boolean oneHeader) {
        super(compatibilityLevel, publicSuffixMatcher, datepatterns, oneHeader);
    }

    /* (non-Javadoc)
     * @see org.apache.http.impl.cookie.DefaultCookieSpecProvider#create(org.apache.http.protocol.HttpContext)
     */
    @Override
    public CookieSpec create(final HttpContext context) {
        return super.create(context);
    }

    @Override
    public String toString() {
        // Uses getClass, so this yields UberDefaultCookieSpecProvider() here, but a subclass would
        // print its own name.
        return getClass().getSimpleName() + "()";
    }
}
