/*
 * Reads context help through the client from one stub server shared by every test, started before
 * the class and stopped after it. No test changes the stub's data, so sharing it is harmless.
 * Lookups by module, by type and by either one plus a reference are checked for counts and fields,
 * and a reply that is not XML is expected to raise the client's own exception.
 */
package uber.network.client.core.helpsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HelpSystemStub;
import uber.network.client.core.helpsystem.ContextHelpData.ContextHelp;
import uber.network.client.core.helpsystem.HelpSystemClient.HelpSystemClientException;

class HelpSystemClientTest {

    private static HelpSystemStub stub;

    private static HelpSystemClient client;

    @BeforeAll
    static void start() throws Exception {
        stub = HelpSystemStub.start(0);
        // The base URL is built from the port the stub reports.
        client = new HelpSystemClient("http://localhost:" + stub.getPort());
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @Test
    void getHelpByModule() throws Exception {
        assertEquals(3, client.getHelp("billing").getSize());
        // An unknown module is expected to give empty data, not an exception.
        assertTrue(client.getHelp("unknown").isEmpty());
    }

    @Test
    void getHelpByModuleAndRef() throws Exception {
        final ContextHelp help = client.getHelp("billing", "invoice-total").getContextHelp().iterator().next();
        assertEquals(101, help.getId());
        assertEquals(ContextHelpData.Type.Tooltip, help.getType());
        assertEquals("<b>Total</b> of the invoice", help.getHtml());
        assertEquals("/help/billing/invoice-total", help.getUrl());
    }

    @Test
    void getHelpByType() throws Exception {
        assertEquals(2, client.getHelp(ContextHelpData.Type.Tooltip).getSize());
    }

    @Test
    void getHelpByTypeAndRef() throws Exception {
        // The type constant is used exactly as spelled in ContextHelpData.
        final ContextHelpData data = client.getHelp(ContextHelpData.Type.Walktrhough, "first-invoice");
        assertEquals(1, data.getSize());
        assertEquals("5m", data.getContextHelp().iterator().next().getDuration());
    }

    @Test
    void replyThatIsNotXmlRaises() {
        // Pointing the base URL at "/missing" makes the reply something other than help XML, which
        // must surface as HelpSystemClientException.
        assertThrows(HelpSystemClientException.class, () -> new HelpSystemClient("http://localhost:" + stub.getPort() + "/missing").getHelp("billing"));
    }
}
