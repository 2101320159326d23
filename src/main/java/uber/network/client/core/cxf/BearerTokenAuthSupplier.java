/*
 * Supplies the same Authorization header to the CXF HTTP conduit for every request, built as
 * "Bearer " plus the value of one access token fixed at construction. The policy, URL, message and
 * challenge header passed in are all ignored.
 */
package uber.network.client.core.cxf;

import java.net.URI;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.auth.HttpAuthSupplier;

import uber.core.security.UberAccessToken;
import uber.prime.utils.TextUtil;
import uber.prime.utils.ValidateUtils;

public class BearerTokenAuthSupplier implements HttpAuthSupplier {
    
    private final UberAccessToken token;
    
    public BearerTokenAuthSupplier(final UberAccessToken token) {
        // The token is validated as non-null here, so getAuthorization never has to check it.
        this.token = ValidateUtils.notNull(token);
    }
    
    @Override
    public String getAuthorization(final AuthorizationPolicy authPolicy, final URI url, final Message message,
        final String fullHeader) {
        return "Bearer " + token.getValue();
    }
    
    @Override
    public boolean requiresRequestCaching() {
        // False tells CXF it need not keep a copy of the request body for resending, since the
        // header never changes after a challenge.
        return false;
    }
    
    @Override
    public String toString() {
        return TextUtil.format("BearerTokenAuthSupplier (%s)", token);
    }
}
