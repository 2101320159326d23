/*
 * Tests the issue-tracker client against a local stub server that is started, and logged on to,
 * before each test and stopped after it, so every test begins from the stub's starting data with
 * an open session. Reads go straight to the client, and the assertions fix the order of returned
 * items as well as their content. Writes such as new cases, comments, milestone edits, field
 * setters, attachments and resolving are checked by reading the case or list back through the
 * client, not by trusting the write's return alone.
 */
package uber.network.client.core.fogbugz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.FogBugzStub;
import uber.network.client.core.fogbugz.FogBugzCase.FogBugzEvent;

class FogBugzApiTest {

    private FogBugzStub stub;
    private FogBugzApi api;

    @BeforeEach
    void logon() throws Exception {
        // A new stub per test keeps cases, comments and milestones added by one test out of the
        // next; the same address and password are used by the logon just below and by the
        // failing-logon test.
        stub = FogBugzStub.start("alex@example.com", "secret", 0);
        api = new FogBugzApi(stub.getUrl());
        api.logon("alex@example.com", "secret");
    }

    @AfterEach
    void stop() {
        // Stopping the per-test stub frees it before the next test starts its own.
        stub.stop();
    }

    /**
     * Collects the names in iteration order, so comparing with List.of also checks the order in
     * which the client returned the items.
     */
    private static <T> List<String> names(final Iterable<T> items, final Function<T, String> name) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(name.apply(item)));
        return names;
    }

    private FogBugzCase find(final int ixBug) throws FogBugzApiException {
        // Looks a case up by searching for its number as text and takes the first hit; when
        // nothing matches, next() throws NoSuchElementException and the test fails there.
        return api.getIssues(Integer.toString(ixBug)).iterator().next();
    }

    private FogBugzEvent lastEvent(final int ixBug) throws FogBugzApiException {
        // The newest event is last, which is where a comment or attachment added just before is
        // expected; a case with no events would make get(-1) throw.
        List<FogBugzEvent> events = find(ixBug).getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    void logonWithWrongPasswordFails() {
        // A separate client is used so the session opened in setup plays no part in the rejected
        // logon.
        assertThrows(FogBugzApiException.class, () -> new FogBugzApi(stub.getUrl()).logon("alex@example.com", "nope"));
    }

    @Test
    void logonKeepsThePasswordOutOfTheUrl() {
        // Covers every request URI the stub recorded for this test, including the setup logon; on
        // failure the message prints the URIs.
        assertTrue(stub.getRequestUris().stream().noneMatch(uri -> uri.contains("secret")), stub.getRequestUris().toString());
    }

    @Test
    void logoffEndsTheSession() throws Exception {
        assertEquals(2, api.listProjects().size());
        api.logoff();
        // After logoff the client is expected to return an empty list rather than throw.
        assertTrue(api.listProjects().isEmpty());
    }

    @Test
    void listProjects() throws Exception {
        assertEquals(List.of("Uber Network", "Uber Office"), names(api.listProjects(), FogBugzProject::getSProject));
    }

    @Test
    void listAreas() throws Exception {
        // Only the areas of project 1 are listed.
        assertEquals(List.of("Mail", "Misc"), names(api.listAreas(1), FogBugzArea::getSArea));
    }

    @Test
    void listCategories() throws Exception {
        assertEquals(List.of("Bug", "Feature", "Inquiry"), names(api.listCategories(), FogBugzCategory::getSCategory));
    }

    @Test
    void listPriorities() throws Exception {
        assertEquals(List.of("Unknown", "Fix If Time", "Should Fix", "Must Fix"),
            names(api.listPriorities(), FogBugzPriority::getSPriority));
    }

    @Test
    void listMilestones() throws Exception {
        assertEquals(List.of("Undecided", "Test - 1.4"), names(api.listMilestones(1), FogBugzMilestone::getName));
    }

    @Test
    void listUsers() throws Exception {
        assertEquals(List.of("alex@example.com", "robin@example.com"), names(api.listUsers(), FogBugzUsers::getSEmail));
    }

    @Test
    void getUser() {
        // The lookup is expected to match the address regardless of letter case, and to return
        // null for an unknown address instead of throwing.
        assertEquals("Robin Tester", api.getUser("ROBIN@example.com").getSPeople());
        assertNull(api.getUser("nobody@example.com"));
    }

    @Test
    void getIssuesWithEvents() throws Exception {
        // A free-text search is expected to find case 1 and to return it with its events loaded.
        FogBugzCase found = api.getIssues("date header").iterator().next();
        assertEquals(1, found.getIxBug());
        assertEquals("Test - 1.4", found.getSFixFor());
        assertEquals("Seen on every proxied call.", found.getEvents().get(0).getS());
    }

    @Test
    void getIssuesNoEvents() throws Exception {
        // A comma-separated list of case numbers; the titles come back in the order given, and
        // this variant leaves each case's event list empty.
        List<String> titles = names(api.getIssuesNoEvents("1,3"), FogBugzCase::getSTitle);
        assertEquals(List.of("Proxy drops the Date header", "Spreadsheet parser skips empty rows"), titles);
        assertTrue(api.getIssuesNoEvents("3").iterator().next().getEvents().isEmpty());
    }

    @Test
    void createCase() throws Exception {
        // New cases take the next numbers after the seeded ones (4, 5, 6 in order of creation), so
        // these three calls must stay in this order; the short form is expected to assign a
        // default person.
        assertEquals("4", api.createCase("Uber Office", "Plain case"));
        assertEquals("Robin Tester", find(4).getSPersonAssignedTo());
        assertEquals("5", api.createCase("Uber Network", "Mail", "Mail case"));
        FogBugzCase mail = find(5);
        assertEquals(List.of("Mail", "Test - 1.4", "Unknown"), List.of(mail.getSArea(), mail.getSFixFor(), mail.getSPriority()));
        // The full form names the parent case (the argument 1), so case 1 is expected to list 6 as
        // its only child, and the last argument lands in the client field.
        assertEquals("6", api.createCase("Uber Network", "Misc", "Child", "text", "Feature", "Robin Tester",
            "Undecided", "Must Fix", 1, "ACME"));
        assertEquals(List.of(6), find(1).getIxBugChildren());
        assertEquals("ACME", find(6).getClient());
    }

    @Test
    void createMilestone() throws Exception {
        // The new milestone is found by the id the call returns rather than by its name.
        int ix = api.createMilestone(1, "Release 2", new GregorianCalendar(2031, Calendar.MARCH, 31));
        FogBugzMilestone made = api.listMilestones(1).stream().filter(m -> m.getId() == ix).findFirst().orElseThrow();
        assertEquals("Release 2", made.getName());
        assertEquals(2031, made.getEndDate().get(Calendar.YEAR));
    }

    @Test
    void editMilestone() throws Exception {
        FogBugzMilestone test14 = api.listMilestones(1).stream().filter(m -> m.getId() == 2).findFirst().orElseThrow();
        // Passing false is expected to return the milestone's id, 2, and to drop it from the
        // project's list.
        assertEquals(2, api.editMilestone(test14, false));
        assertEquals(List.of("Undecided"), names(api.listMilestones(1), FogBugzMilestone::getName));
    }

    @Test
    void addComment(@TempDir final Path dir) throws Exception {
        api.addComment("1", "a note");
        assertEquals("a note", lastEvent(1).getS());
        api.addComment("1", "Robin Tester", "over to you");
        assertEquals("Robin Tester", find(1).getSPersonAssignedTo());
        // The File overload sends the file's contents as the comment text.
        File comment = Files.writeString(dir.resolve("comment.txt"), "from a file").toFile();
        api.addComment("1", comment);
        assertEquals("from a file", lastEvent(1).getS());
        // 200 lines of 29 characters each make a 5,800-character comment; the stored text is
        // expected without the trailing newline, hence strip().
        String notes = "A line of the release notes.\n".repeat(200);
        api.addComment("1", Files.writeString(dir.resolve("notes.txt"), notes).toFile());
        assertEquals(notes.strip(), lastEvent(1).getS());
    }

    @Test
    void setCaseFields() throws Exception {
        // Five setters run on case 2, and one read-back then checks all five fields together.
        api.setCaseTitle(2, "Inline images in mail");
        api.setCaseCategory(2, "Bug");
        api.setCaseAssignedTo(2, "Alex Sample");
        api.setCaseMilestone(2, "Test - 1.4");
        api.setCaseClient(2, "ACME");
        FogBugzCase edited = find(2);
        assertEquals(List.of("Inline images in mail", "Bug", "Alex Sample", "Test - 1.4", "ACME"), List.of(edited.getSTitle(),
            edited.getSCategory(), edited.getSPersonAssignedTo(), edited.getSFixFor(), edited.getClient()));
    }

    @Test
    void addAttachment(@TempDir final Path dir) throws Exception {
        File log = Files.writeString(dir.resolve("proxy.log"), "GET / 200").toFile();
        // The event is expected to keep the file name without its directory, with the description
        // as its text.
        api.addAttachment("3", log, "the log");
        assertEquals(List.of("proxy.log"), lastEvent(3).getAttachments());
        assertEquals("the log", lastEvent(3).getS());
    }

    @Test
    void resolve() throws Exception {
        // Resolving is expected to set both the status text and the resolve date.
        api.resolve("2", "done");
        FogBugzCase resolved = find(2);
        assertEquals("Resolved (Fixed)", resolved.getSStatus());
        assertNotNull(resolved.getDtResolved());
    }
}
