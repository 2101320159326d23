/*
 * Outbound logger that passes a SoapMasker built from the given element names to each close
 * callback. Logged bodies show those elements' text as X characters, while the bytes actually sent
 * are unchanged.
 */
package uber.network.client.core.cxf;

import java.io.OutputStream;

import org.apache.cxf.message.Message;

public class MaskedOutboundInterceptor extends CxfOutboundInterceptor {

    private final SoapMasker masker;

    public MaskedOutboundInterceptor(final String url, final String... maskedElements) {
        super(url);
        this.masker = new SoapMasker(maskedElements);
    }

    @Override
    protected LocalCallBack newLocalCallBack(final Message message, final OutputStream origStream) {
        return new LocalCallBack(message, origStream, masker);
    }

}
