/*
 * Answers FogBugz XML-API commands from in-memory tables seeded from a text file, so all cases,
 * events, milestones and tokens are lost when the process stops, unlike a FogBugz server, which
 * keeps them in its database.
 */
package stubs;

// A stand-in for a FogBugz server's XML API (api.asp), used by the tests and runnable by hand:
//     java stubs/FogBugzStub.java <e-mail> <password> <port>
// then point FogBugzApi at http://localhost:<port>/api.asp. It keeps projects, areas, categories,
// priorities, people, milestones (fix-fors) and cases in memory, seeded from stubs/fogbugz-data.txt,
// and answers each cmd from that state in the compact XML the API returns. logon checks the password
// and hands out the token every other command must carry. Fields are read from the query string and
// from form or multipart bodies; a query string longer than 2048 characters is answered 414.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * In-memory FogBugz XML-API stand-in.
 */
public final class FogBugzStub {

    /** The data file the stand-in is seeded from, relative to the project root. */
    public static final String DATA_FILE = "stubs/fogbugz-data.txt";

    /** The custom field FogBugzApi sets for a case's client; searches return it as column "Client". */
    private static final String CLIENT_FIELD = "plugin_customfields_at_fogcreek_com_clienty31";

    /** The longest query string served; as web servers bound the URL, a longer one is answered 414. */
    private static final int MAX_QUERY = 2048;

    private final HttpServer server;
    private final String email;
    private final String password;
    private final Set<String> tokens = new HashSet<>();
    private final TreeMap<Integer, Map<String, String>> people = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> projects = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> areas = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> categories = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> priorities = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> fixFors = new TreeMap<>();
    private final TreeMap<Integer, Map<String, String>> cases = new TreeMap<>();
    private final Map<Integer, List<Event>> events = new TreeMap<>();
    private final Map<String, String> user;
    private final List<String> requestUris = new CopyOnWriteArrayList<>();
    private int nextEvent = 1;

    /** One event of a case: its fields and the names of the files attached with it. */
    private record Event(Map<String, String> fields, List<String> files) {
    }

    private FogBugzStub(final String email, final String password, final int port) throws IOException {
        this.email = email;
        this.password = password;
        for (String line : Files.readAllLines(Path.of(DATA_FILE), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                seed(line.split("\\|", -1));
            }
        }
        user = people.values().stream().filter(p -> p.get("sEmail").equalsIgnoreCase(email)).findFirst()
            .orElseGet(() -> put(people, "ixPerson", people.size() + 1, "sFullName", email, "sEmail", email));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on the given port (0 picks a free one) for the given user.
     */
    public static FogBugzStub start(final String email, final String password, final int port) throws IOException {
        return new FogBugzStub(email, password, port);
    }

    /** The port the stand-in listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API address to give FogBugzApi. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/api.asp";
    }

    /** The request URIs (path and query) received so far, in order. */
    public List<String> getRequestUris() {
        return List.copyOf(requestUris);
    }

    /** Stops the stand-in. */
    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in by hand: {@code java stubs/FogBugzStub.java <e-mail> <password> <port>}. */
    public static void main(final String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/FogBugzStub.java <e-mail> <password> <port>");
            System.exit(2);
        }
        FogBugzStub stub = start(args[0], args[1], Integer.parseInt(args[2]));
        System.out.println("FogBugz stand-in for " + args[0] + " listening on " + stub.getUrl());
    }

    // ---------- seeding ----------

    private void seed(final String[] f) {
        int ix = Integer.parseInt(f[1]);
        switch (f[0]) {
            case "person" -> put(people, "ixPerson", ix, "sFullName", f[2], "sEmail", f[3]);
            case "project" -> put(projects, "ixProject", ix, "sProject", f[2], "ixPersonOwner", f[3],
                "sPersonOwner", people.get(Integer.parseInt(f[3])).get("sFullName"));
            case "area" -> put(areas, "ixArea", ix, "sArea", f[3], "ixProject", f[2],
                "sProject", projectName(f[2]), "nType", "0");
            case "category" -> put(categories, "ixCategory", ix, "sCategory", f[2], "sPlural", f[3]);
            case "priority" -> put(priorities, "ixPriority", ix, "fDefault", f[3], "sPriority", f[2]);
            case "fixfor" -> put(fixFors, "ixFixFor", ix, "sFixFor", f[3], "fDeleted", "false",
                "dt", day(f[5]), "dtStart", day(f[4]), "ixProject", f[2], "sProject", projectName(f[2]));
            case "case" -> {
                Map<String, String> c = newCase(ix, Integer.parseInt(f[7]), day(f[8]));
                ref(c, projects, "Project", f[2]);
                ref(c, areas, "Area", f[3]);
                ref(c, categories, "Category", f[4]);
                ref(c, priorities, "Priority", f[5]);
                ref(c, fixFors, "FixFor", f[6]);
                ref(c, people, "PersonAssignedTo", f[7]);
                c.put("sTitle", f[9]);
                c.put("dtFixFor", fixFors.get(Integer.parseInt(f[6])).get("dt"));
                addEvent(ix, people.get(Integer.parseInt(f[7])), "Opened", f[10], "", List.of(), day(f[8]));
            }
            default -> throw new IllegalArgumentException("Unknown record " + f[0]);
        }
    }

    private static Map<String, String> put(final Map<Integer, Map<String, String>> table, final String key,
                                           final int ix, final String... fields) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put(key, Integer.toString(ix));
        for (int i = 0; i < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        table.put(ix, record);
        return record;
    }

    private String projectName(final String ixProject) {
        return "0".equals(ixProject) ? "" : projects.get(Integer.parseInt(ixProject)).get("sProject");
    }

    private static String day(final String date) {
        return date.isEmpty() ? "" : LocalDate.parse(date.substring(0, 10)) + "T00:00:00Z";
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private Map<String, String> newCase(final int ix, final int ixOpenedBy, final String opened) {
        Map<String, String> c = put(cases, "ixBug", ix, "sTitle", "", "sStatus", "Active", "ixStatus", "1",
            "fOpen", "true", "ixProject", "", "sProject", "", "ixArea", "", "sArea", "", "ixPersonAssignedTo", "",
            "sPersonAssignedTo", "", "ixPriority", "", "sPriority", "", "ixFixFor", "", "sFixFor", "",
            "dtFixFor", "", "hrsElapsed", "0", "ixCategory", "", "sCategory", "", "dtOpened", opened,
            "dtResolved", "", "dtClosed", "", "dtLastUpdated", opened, "sReleaseNotes", "", "ixRelatedBugs", "",
            "Client", "", "ixBugParent", "0", "ixPersonOpenedBy", Integer.toString(ixOpenedBy));
        events.put(ix, new ArrayList<>());
        return c;
    }

    /** Sets ixName and sName of a case from the record with that id. */
    private static void ref(final Map<String, String> c, final Map<Integer, Map<String, String>> table,
                            final String name, final String ix) {
        ref(c, name, table.get(Integer.parseInt(ix)));
    }

    /** Sets ixName and sName of a case from a record (a person's are ixPerson and sFullName). */
    private static void ref(final Map<String, String> c, final String name, final Map<String, String> record) {
        c.put("ix" + name, record.getOrDefault("ix" + name, record.get("ixPerson")));
        c.put("s" + name, record.getOrDefault("s" + name, record.get("sFullName")));
    }

    private void addEvent(final int ixBug, final Map<String, String> person, final String verb, final String text,
                          final String changes, final List<String> files, final String dt) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("ixBugEvent", Integer.toString(nextEvent++));
        e.put("ixBug", Integer.toString(ixBug));
        e.put("sVerb", verb);
        e.put("ixPerson", person.get("ixPerson"));
        e.put("sPerson", person.get("sFullName"));
        e.put("dt", dt);
        e.put("s", text);
        e.put("evtDescription", verb + " by " + person.get("sFullName"));
        e.put("sChanges", changes);
        events.get(ixBug).add(new Event(e, files));
        cases.get(ixBug).put("dtLastUpdated", dt);
    }

    // ---------- HTTP ----------

    private void handle(final HttpExchange exchange) throws IOException {
        requestUris.add(exchange.getRequestURI().toString());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.length() > MAX_QUERY) {
            exchange.sendResponseHeaders(414, -1);
            exchange.close();
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        decode(query, params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9),
                params, files);
        }
        String answer;
        synchronized (this) {
            try {
                answer = answer(params, files);
            } catch (RuntimeException e) {
                answer = error(0, String.valueOf(e));
            }
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void decode(final String query, final Map<String, String> params) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Reads the fields of a multipart body into params, and the names of its files into files. */
    private static void multipart(final String body, final String boundary, final Map<String, String> params,
                                  final List<String> files) {
        for (String part : body.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                // Only the attachment's file name is kept and its contents are discarded, whereas
                // FogBugz stores attached files with the case event.
                files.add(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (name != null) {
                params.put(name, part.substring(split + 4, part.length() - 2));
            }
        }
    }

    private static String attribute(final String head, final String name) {
        int at = head.indexOf(" " + name + "=\"");
        return at < 0 ? null : head.substring(at + name.length() + 3, head.indexOf('"', at + name.length() + 3));
    }

    // ---------- commands ----------

    private String answer(final Map<String, String> p, final List<String> files) {
        String cmd = p.getOrDefault("cmd", "");
        if ("logon".equals(cmd)) {
            if (!email.equalsIgnoreCase(p.get("email")) || !password.equals(p.get("password"))) {
                return error(1, "Incorrect password or username");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return "<token>" + cdata(token) + "</token>";
        }
        if (!tokens.contains(p.get("token"))) {
            return error(3, "Not logged in");
        }
        String ixProject = p.getOrDefault("ixProject", "");
        switch (cmd) {
            case "logoff":
                tokens.remove(p.get("token"));
                return "";
            case "listProjects":
                return list("projects", "project", projects, r -> true);
            case "listAreas":
                return list("areas", "area", areas, r -> ixProject.isEmpty() || ixProject.equals(r.get("ixProject")));
            case "listCategories":
                return list("categories", "category", categories, r -> true);
            case "listPriorities":
                return list("priorities", "priority", priorities, r -> true);
            case "listPeople":
                return list("people", "person", people, r -> true);
            case "listFixFors":
                return list("fixfors", "fixfor", fixFors, r -> "false".equals(r.get("fDeleted"))
                    && (ixProject.isEmpty() || "0".equals(r.get("ixProject")) || ixProject.equals(r.get("ixProject"))));
            case "newFixFor":
            case "editFixFor":
                return fixFor(p, cmd);
            case "new":
                int ixBug = cases.isEmpty() ? 1 : cases.lastKey() + 1;
                Map<String, String> c = newCase(ixBug, Integer.parseInt(user.get("ixPerson")), now());
                Map<String, String> project = first(projects, "sProject", p.get("sProject"), r -> true);
                ref(c, "Project", project);
                ref(c, "Area", first(areas, "ixProject", project.get("ixProject"), r -> true));
                ref(c, "Priority", first(priorities, "fDefault", "true", r -> true));
                ref(c, "Category", categories.firstEntry().getValue());
                ref(c, "FixFor", fixFors.firstEntry().getValue());
                ref(c, people, "PersonAssignedTo", project.get("ixPersonOwner"));
                return edit(ixBug, p, files, "Opened");
            case "edit":
            case "resolve":
                return cases.containsKey(number(p.get("ixBug"))) ? edit(number(p.get("ixBug")), p, files,
                    "edit".equals(cmd) ? "Edited" : "Resolved") : error(7, "Case " + p.get("ixBug") + " does not exist");
            case "search":
                return search(p.getOrDefault("q", "").trim(), Arrays.asList(p.getOrDefault("cols", "").split(",")));
            default:
                return error(0, "Unknown command " + cmd);
        }
    }

    private static String error(final int code, final String message) {
        return "<error code=\"" + code + "\">" + cdata(message) + "</error>";
    }

    private static int number(final String text) {
        try {
            return Integer.parseInt(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The first record (by id) matching test whose field equals value, or the first matching test. */
    private static Map<String, String> first(final Map<Integer, Map<String, String>> table, final String field,
                                             final String value, final Predicate<Map<String, String>> test) {
        return table.values().stream().filter(test).filter(r -> r.get(field).equalsIgnoreCase(String.valueOf(value)))
            .findFirst().orElse(table.values().stream().filter(test).findFirst().orElse(null));
    }

    private String list(final String listName, final String name, final Map<Integer, Map<String, String>> table,
                        final Predicate<Map<String, String>> test) {
        return table.values().stream().filter(test).map(r -> element(name, "", r, r.keySet()))
            .collect(Collectors.joining("", "<" + listName + ">", "</" + listName + ">"));
    }

    private static String element(final String name, final String attributes, final Map<String, String> fields,
                                  final Iterable<String> keys) {
        StringBuilder xml = new StringBuilder("<").append(name).append(attributes).append('>');
        for (String key : keys) {
            String value = fields.get(key);
            xml.append('<').append(key).append('>').append(value.isEmpty() ? "" : cdata(value)).append("</")
                .append(key).append('>');
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String cdata(final String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private String fixFor(final Map<String, String> p, final String cmd) {
        Map<String, String> f;
        if ("newFixFor".equals(cmd)) {
            String project = p.getOrDefault("ixProject", "0");
            if (!"0".equals(project) && !projects.containsKey(number(project))) {
                return error(8, "Project " + project + " does not exist");
            }
            f = put(fixFors, "ixFixFor", fixFors.lastKey() + 1, "sFixFor", "",
                "fDeleted", "false", "dt", "", "dtStart", day(LocalDate.now().toString()), "ixProject", project,
                "sProject", projectName(project));
        } else {
            f = fixFors.get(number(p.get("ixFixFor")));
            if (f == null) {
                return error(8, "Milestone " + p.get("ixFixFor") + " does not exist");
            }
        }
        f.put("sFixFor", p.getOrDefault("sFixFor", f.get("sFixFor")));
        f.put("dt", p.containsKey("dtRelease") ? day(p.get("dtRelease")) : f.get("dt"));
        f.put("dtStart", p.containsKey("dtStart") ? day(p.get("dtStart")) : f.get("dtStart"));
        f.put("fDeleted", Boolean.toString(!Boolean.parseBoolean(p.getOrDefault("fAssignable", "true"))));
        return element("fixfor", "", f, f.keySet());
    }

    /** Applies the fields of an edit, new or resolve to a case and records the event. */
    private String edit(final int ixBug, final Map<String, String> p, final List<String> files, final String verb) {
        Map<String, String> c = cases.get(ixBug);
        List<String> changes = new ArrayList<>();
        Predicate<Map<String, String>> inProject = r -> "0".equals(r.getOrDefault("ixProject", "0"))
            || c.get("ixProject").equals(r.get("ixProject"));
        for (Map.Entry<String, String> param : p.entrySet()) {
            String key = CLIENT_FIELD.equals(param.getKey()) ? "Client" : param.getKey();
            String value = param.getValue();
            Map<String, String> record = switch (key) {
                case "sProject" -> first(projects, key, value, r -> r.get(key).equalsIgnoreCase(value));
                case "sArea" -> first(areas, key, value, r -> inProject.test(r) && r.get(key).equalsIgnoreCase(value));
                case "sCategory" -> first(categories, key, value, r -> r.get(key).equalsIgnoreCase(value));
                case "sPriority" -> first(priorities, key, value, r -> r.get(key).equalsIgnoreCase(value));
                case "sFixFor" -> first(fixFors, key, value, r -> inProject.test(r) && r.get(key).equalsIgnoreCase(value)
                    && "false".equals(r.get("fDeleted")));
                case "sPersonAssignedTo" -> first(people, "sFullName", value, r -> r.get("sFullName").equalsIgnoreCase(value));
                default -> null;
            };
            String old = c.get(key);
            if (record != null) {
                ref(c, key.substring(1), record);
                if ("sFixFor".equals(key)) {
                    c.put("dtFixFor", record.get("dt"));
                }
            } else if (List.of("sTitle", "Client", "ixBugParent").contains(key)) {
                c.put(key, value);
            }
            if (old != null && !old.equals(c.get(key)) && !"Opened".equals(verb)) {
                changes.add(key + " changed from '" + old + "' to '" + c.get(key) + "'.");
            }
        }
        if ("Resolved".equals(verb)) {
            c.put("ixStatus", "2");
            c.put("sStatus", "Resolved (Fixed)");
            c.put("dtResolved", now());
            ref(c, people, "PersonAssignedTo", c.get("ixPersonOpenedBy"));
        }
        addEvent(ixBug, user, verb, p.getOrDefault("sEvent", ""), String.join(" ", changes), files, now());
        return "<case ixBug=\"" + ixBug + "\" operations=\"edit,assign,resolve,email,remind\"></case>";
    }

    /** Finds cases by number ("3" or "3,5") or by words that all appear in the title; nothing matches all. */
    private String search(final String q, final List<String> cols) {
        // Matching covers only case numbers or words in the title, unlike FogBugz search, which
        // also accepts axis filters such as field-qualified terms.
        List<String> words = Arrays.asList(q.toLowerCase(Locale.ROOT).split("[\\s,]+"));
        boolean numbers = q.matches("\\d+([\\s,]+\\d+)*");
        StringBuilder xml = new StringBuilder();
        int count = 0;
        for (Map<String, String> c : cases.values()) {
            String title = c.get("sTitle").toLowerCase(Locale.ROOT);
            if (q.isEmpty() || (numbers ? words.contains(c.get("ixBug")) : words.stream().allMatch(title::contains))) {
                count++;
                xml.append(caseElement(c, cols));
            }
        }
        return "<cases count=\"" + count + "\">" + xml + "</cases>";
    }

    private String caseElement(final Map<String, String> c, final List<String> cols) {
        int ixBug = Integer.parseInt(c.get("ixBug"));
        List<Event> history = events.get(ixBug);
        Map<String, String> fields = new LinkedHashMap<>(c);
        fields.put("sLatestTextSummary", history.stream().map(e -> e.fields().get("s")).filter(s -> !s.isEmpty())
            .reduce((a, b) -> b).orElse(""));
        fields.put("ixBugChildren", cases.values().stream().filter(o -> c.get("ixBug").equals(o.get("ixBugParent")))
            .map(o -> o.get("ixBug")).collect(Collectors.joining(",")));
        StringBuilder xml = new StringBuilder(element("case", " ixBug=\"" + ixBug
            + "\" operations=\"edit,assign,resolve,email,remind\"", fields,
            cols.stream().filter(fields::containsKey).toList()));
        if (cols.contains("events")) {
            StringBuilder list = new StringBuilder("<events>");
            for (Event e : history) {
                String event = element("event", " ixBugEvent=\"" + e.fields().get("ixBugEvent") + "\" ixBug=\"" + ixBug
                    + "\"", e.fields(), e.fields().keySet());
                String attachments = e.files().stream().map(f -> "<attachment><sFileName>" + cdata(f)
                    + "</sFileName></attachment>").collect(Collectors.joining("", "<rgAttachments>", "</rgAttachments>"));
                list.append(event, 0, event.length() - "</event>".length()).append(attachments).append("</event>");
            }
            xml.insert(xml.length() - "</case>".length(), list.append("</events>"));
        }
        return xml.toString();
    }
}
