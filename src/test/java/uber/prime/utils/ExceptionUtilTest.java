package uber.prime.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class ExceptionUtilTest {

    /** The links name the cause chain by position, outside in; a message test reads the link just named. */
    @Test
    void matchesTheCauseChainByPosition() {
        final Exception t = new IllegalStateException("outer", new IOException("middle", new ConnectException("Connection refused")));

        assertTrue(ExceptionUtil.matcher().instanceOf(IllegalStateException.class).instanceOf(IOException.class)
                .instanceOf(ConnectException.class).contains("refused").matches(t));
        // a shorter description matches the start of a longer chain
        assertTrue(ExceptionUtil.matcher().instanceOf(RuntimeException.class).instanceOf(IOException.class).startsWith("mid").matches(t));

        // the right types at the wrong depth, a message of another link, or a chain too short do not match
        assertFalse(ExceptionUtil.matcher().instanceOf(IllegalStateException.class).instanceOf(ConnectException.class).matches(t));
        assertFalse(ExceptionUtil.matcher().instanceOf(IllegalStateException.class).contains("refused").matches(t));
        assertFalse(ExceptionUtil.matcher().instanceOf(IllegalStateException.class).instanceOf(IOException.class)
                .instanceOf(ConnectException.class).instanceOf(Exception.class).matches(t));
    }
}
