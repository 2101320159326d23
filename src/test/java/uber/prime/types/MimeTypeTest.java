package uber.prime.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MimeTypeTest {

    /** Header values map to the canonical constant (callers compare with ==), parameters dropped. */
    @Test
    void getInstanceReturnsCanonicalConstant() {
        assertSame(MimeType.APPLICATION_JSON, MimeType.getInstance("Application/JSON; charset=UTF-8"));
        assertSame(MimeType.MULTIPART_FORM_DATA, MimeType.getInstance("multipart/form-data; boundary=xyz"));
        assertSame(MimeType.TEXT_HTML, MimeType.getInstance("text/html;q=0.8"));
    }

    /** A +suffix is dropped from the type (switch on "application/problem") and read by getSuffix. */
    @Test
    void suffixIsDroppedAndReadable() {
        final String header = "application/problem+json; charset=utf-8";
        assertEquals("application/problem", MimeType.getInstance(header).getMimeType());
        assertEquals("json", MimeType.getSuffix(header));
    }
}
