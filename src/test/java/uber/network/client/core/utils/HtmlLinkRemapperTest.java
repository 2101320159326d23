/*
 * Checks that HtmlLinkRemapper fetches a page over HTTP and passes its absolute anchor links
 * through a visitor, leaving other references alone. A JDK HttpServer on a free localhost port
 * serves a fixed page at /page. execute fetches that page with a 5000 timeout, and assertRemapped
 * reparses the returned HTML with Jsoup and checks it element by element.
 */
package uber.network.client.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HtmlLinkRemapperTest {

    /**
     * The page mixes anchors with http and https targets, a relative path, a javascript: href, a
     * link on a host the remapper is expected to skip, and a stylesheet link in the head. Only
     * anchors a and b should change.
     */
    private static final String PAGE = "<html><head><link href='http://cdn.example/site.css'></head><body>"
                    + "<a id='a' href='http://shop.example/lamp'>a</a><a id='b' href='https://shop.example/desk'>b</a>"
                    + "<a id='c' href='/local'>c</a><a id='d' href='javascript:go()'>d</a>"
                    + "<a id='e' href='https://translate.google.com/x'>e</a></body></html>";

    private static final HtmlLinkRemapper.Visitor VISITOR = href -> "/go?to=" + href;

    private static void assertRemapped(final String html) {
        final Document document = Jsoup.parse(html);
        assertEquals("/go?to=http://shop.example/lamp", document.getElementById("a").attr("href"));
        assertEquals("/go?to=https://shop.example/desk", document.getElementById("b").attr("href"));
        assertEquals("/local", document.getElementById("c").attr("href"));
        assertEquals("javascript:go()", document.getElementById("d").attr("href"));
        assertEquals("https://translate.google.com/x", document.getElementById("e").attr("href"));
        assertEquals("http://cdn.example/site.css", document.selectFirst("link").attr("href"));
    }

    @Test
    void rewritesAbsoluteLinksOfFetchedPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the base URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/page", exchange -> {
            final byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The length passed is the byte count of the UTF-8 body; it equals the character count
            // here because the page is ASCII.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://localhost:" + server.getAddress().getPort();
            assertRemapped(new HtmlLinkRemapper().execute(new URL(base + "/page"), 5000, VISITOR));
            // A failed fetch (404 here) yields an empty string instead of an exception.
            assertTrue(new HtmlLinkRemapper().execute(new URL(base + "/missing"), 5000, VISITOR).isEmpty());
        } finally {
            // stop(0) closes at once without waiting for open exchanges, and the finally block
            // runs it even when an assertion fails.
            server.stop(0);
        }
    }
}
