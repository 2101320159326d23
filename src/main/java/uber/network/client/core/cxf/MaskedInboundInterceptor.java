/*
 * Inbound logger that logs each received body at info level rather than debug, with the listed
 * element names masked and the path always printed.
 */
package uber.network.client.core.cxf;

public final class MaskedInboundInterceptor extends CxfInboundInterceptor {

    private final SoapMasker masker;

    public MaskedInboundInterceptor(final String url, final String... maskedElements) {
        super(url);
        this.masker = new SoapMasker(maskedElements);
    }

    @Override
    protected void debugMessage(final String path, final String xml) {
        infof("path = %s - text = >%s<", path, masker.maskSoap(xml));
    }

}
