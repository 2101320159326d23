package uber.prime.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Start describing a cause chain, from the outside in. Each {@code instanceOf} names the next
     * link by position: the first names the exception itself, the second its {@code getCause()},
     * and so on. {@code contains} and {@code startsWith} test the message of the link named just
     * before them. A chain longer than the description still matches, so a longer description must
     * be tried before a shorter one that starts with the same links.
     * <pre>
     * ExceptionUtil.matcher().instanceOf(A.class).instanceOf(B.class).contains("refused").matches(t)
     * </pre>
     * is true when t is an A whose cause is a B with "refused" in its message.
     *
     * @return a new, empty matcher (which matches any exception).
     */
    public static Matcher matcher() {
        return new Matcher();
    }

    /**
     * A description of a cause chain; see {@link ExceptionUtil#matcher()}.
     */
    public static final class Matcher {
        /** One list of tests per link, outermost first. */
        private final List<List<Predicate<Throwable>>> links = new ArrayList<>();

        Matcher() {
        }

        /**
         * Name the next link of the chain.
         *
         * @param type
         *            the type the link must have.
         * @return this matcher.
         */
        public Matcher instanceOf(final Class<? extends Throwable> type) {
            // Each call opens a new link, so message tests that follow it apply to this link and
            // not to an earlier one.
            final List<Predicate<Throwable>> tests = new ArrayList<>();
            // A null type throws NullPointerException here, when the matcher is built, not later
            // in matches.
            tests.add(type::isInstance);
            this.links.add(tests);
            return this;
        }

        /**
         * Require the message of the last named link to contain a text.
         *
         * @param text
         *            the text.
         * @return this matcher.
         */
        public Matcher contains(final String text) {
            // A null message fails the test instead of throwing.
            lastLink().add(t -> t.getMessage() != null && t.getMessage().contains(text));
            return this;
        }

        /**
         * Require the message of the last named link to start with a text.
         *
         * @param text
         *            the text.
         * @return this matcher.
         */
        public Matcher startsWith(final String text) {
            lastLink().add(t -> t.getMessage() != null && t.getMessage().startsWith(text));
            return this;
        }

        /**
         * @param t
         *            the outermost exception of a chain.
         * @return whether each named link is found at its position in the chain of t.
         */
        public boolean matches(final Throwable t) {
            // With no links the loop is skipped, so even null matches.
            Throwable link = t;
            for (final List<Predicate<Throwable>> tests : this.links) {
                // A chain shorter than the description does not match.
                if (link == null) {
                    return false;
                }
                // Tests run in the order they were added, so the type test runs before the message
                // tests of its link.
                for (final Predicate<Throwable> test : tests) {
                    if (!test.test(link)) {
                        return false;
                    }
                }
                // Links past the last description are never looked at, which is why a longer chain
                // still matches.
                link = link.getCause();
            }
            return true;
        }

        /** A message test before any instanceOf applies to the exception itself. */
        private List<Predicate<Throwable>> lastLink() {
            // Creates a link with no type test, so contains or startsWith called first applies to
            // the outermost exception.
            if (this.links.isEmpty()) {
                this.links.add(new ArrayList<>());
            }
            return this.links.get(this.links.size() - 1);
        }
    }
}
