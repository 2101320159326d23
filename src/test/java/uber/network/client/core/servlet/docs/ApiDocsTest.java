/*
 * Loads an ApiProject from the project.xml resource beside this class, checks what it reads, and
 * checks how ServletInfo merges a servlet's own documentation with it. ShopApi, LostApi and
 * PlainApi cover three cases of @ServletDocumentation: a resource that exists, one that is
 * missing, and no annotation at all. project() is the shared entry point.
 * readsServletInfoMergedWithProject passes its configuration and the dev key into
 * ServletInfo.newInstance. A missing project file, annotation or resource is expected to raise
 * ApiProjectException.
 */
package uber.network.client.core.servlet.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import uber.network.client.core.servlet.UberHttpServlet;

class ApiDocsTest {

    /** Documented by the shop-api.xml resource next to this class. */
    @ServletDocumentation(resource = "shop-api.xml")
    public interface ShopApi extends UberHttpServlet {
    }

    /** Names a resource that does not exist. */
    @ServletDocumentation(resource = "lost-api.xml")
    public interface LostApi extends UberHttpServlet {
    }

    /** Has no documentation. */
    public interface PlainApi extends UberHttpServlet {
    }

    private static ApiProject project() throws ApiProjectException {
        return ApiProject.newInstance(ApiDocsTest.class.getResource("project.xml"));
    }

    @Test
    void readsProjectAndAppliesFilters() throws Exception {
        final ApiProject project = project();
        assertEquals("Shop API", project.getTitle());
        assertEquals("7", project.getRevision());
        // filter swaps the @VERSION@ and @HOST@ placeholders for values from the project, as the
        // expected string shows.
        assertEquals("Shop 2.1 at http://localhost:8080", project.filter("Shop @VERSION@ at @HOST@"));
        // Parameters can be looked up under a key such as dev, as here, or without one, as for
        // owner on the next line.
        assertEquals("Bearer dev-token", project.getConfiguration().getParameters().getParameter("authentication", "dev", ""));
        assertEquals("shop team", project.getConfiguration().getParameters().getParameter("owner", "none"));
        assertEquals("http://localhost:9090/shop", project.getConfiguration().getUrls().getUrl("prod").getUrl());
        assertEquals("intro", project.getDocument().getSections().iterator().next().getRef());
        // API names are expected in this order, AdminApi before ShopApi.
        assertEquals(List.of("AdminApi", "ShopApi"), project.getRestApis().getRestApis().stream().map(api -> api.getSimpleName()).collect(Collectors.toList()));
        assertEquals("start();", project.getScripts().getScripts().iterator().next().getContent());
        // The same section id gives different content for the dev and prod keys.
        assertEquals("Welcome, developer", project.getSections().getSection("intro", "dev").getContent());
        assertEquals("Welcome", project.getSections().getSection("intro", "prod").getContent());
        assertEquals("main.css", project.getStylesheets().getStylesheets().iterator().next().getHref());
    }

    @Test
    void readsServletInfoMergedWithProject() throws Exception {
        assertTrue(ServletInfo.exists(ShopApi.class));
        assertFalse(ServletInfo.exists(PlainApi.class));
        // exists is false both with no annotation and when the named resource cannot be found.
        assertFalse(ServletInfo.exists(LostApi.class));

        final ServletInfo info = ServletInfo.newInstance(ShopApi.class, project().getConfiguration(), "dev");
        assertEquals("Shop", info.getTitle());
        assertEquals("Start here", info.getIntroduction().getContent());
        final ServletInfo.Method greet = info.getMethods().getMethod("greet");
        assertEquals("Greet", greet.getTitle());
        assertEquals("Says hello", greet.getDocumentation().getContent());
        assertEquals("greetsBob", greet.getUseCases().getUseCases().iterator().next().getTestName());
        // the servlet's own prod URL wins; dev comes from the project
        assertEquals(Map.of("prod", "http://localhost:9999/shop", "dev", "http://localhost:8080/shop"), info.getUrls().toMap());
        // The dev authentication comes from the project's parameters, the same value the first
        // test reads directly.
        assertEquals("Bearer dev-token", info.getConfiguration().getProxy().getAuthentication());
    }

    @Test
    void missingDocumentationFails() {
        // A sibling none.xml is resolved next to project.xml and is expected to be absent.
        assertThrows(ApiProjectException.class, () -> ApiProject.newInstance(ApiDocsTest.class.getResource("project.xml").toURI().resolve("none.xml").toURL()));
        assertThrows(ApiProjectException.class, () -> ServletInfo.newInstance(PlainApi.class, project().getConfiguration(), "dev"));
        assertThrows(ApiProjectException.class, () -> ServletInfo.newInstance(LostApi.class, project().getConfiguration(), "dev"));
    }
}
