/*
 * Checks that SpreadsheetParser reads .xls and .xlsx workbooks alike and reports their contents to
 * a SpreadsheetDumpListener. It also checks that a cut-off, non-workbook or missing input ends in
 * SpreadsheetParserException. workbook() writes one fixed row with POI in either format, and
 * dump() parses the bytes and returns what the listener printed. DUMP is the text expected for
 * that row in both formats.
 */
package uber.office.support.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class SpreadsheetParserTest {

    /**
     * Cell #0 shows the text without its tab and outer spaces, and numbers print as doubles.
     * Formulas print as their values: B1*2 gives 24.0 and UPPER(A1) gives LAMPSHADE, cleaned like
     * A1. The trailing empty string ends the text with a line separator.
     */
    private static final String DUMP = String.join(System.lineSeparator(), "Start Workbook", "   Start worksheet #0", "      Start Row #0",
                    "         Cell #0 = lampshade", "         Cell #1 = 12.0", "         Cell #2 = 24.0", "         Cell #3 = true",
                    "         Cell #4 = LAMPSHADE", "      End Row #0", "   End worksheet #0", "End Workbook", "");

    /** Writes one row (text with a control character, number, formulas, boolean) in the given format. */
    private static byte[] workbook(final Workbook workbook) throws Exception {
        try (workbook) {
            final Row row = workbook.createSheet("items").createRow(0);
            row.createCell(0).setCellValue("  lamp\tshade ");
            row.createCell(1).setCellValue(12);
            row.createCell(2).setCellFormula("B1*2");
            row.createCell(3).setCellValue(true);
            row.createCell(4).setCellFormula("UPPER(A1)");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static String dump(final byte[] bytes) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final SpreadsheetParser parser = new SpreadsheetParser(new SpreadsheetParserConfig());
        // Autoflush and UTF-8 on both sides keep the printed text complete and decodable when read
        // back.
        parser.addListener(new SpreadsheetDumpListener(new PrintStream(out, true, StandardCharsets.UTF_8)));
        parser.parse(new ByteArrayInputStream(bytes));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void parsesXlsAndXlsxWithEvaluatedFormulas() throws Exception {
        assertEquals(DUMP, dump(workbook(new HSSFWorkbook())));
        assertEquals(DUMP, dump(workbook(new XSSFWorkbook())));
    }

    @Test
    void notAWorkbookFails() throws Exception {
        final byte[] xls = workbook(new HSSFWorkbook());
        final byte[] xlsx = workbook(new XSSFWorkbook());
        // Half of a valid file is no longer readable as a workbook.
        assertThrows(SpreadsheetParser.SpreadsheetParserException.class, () -> dump(Arrays.copyOf(xls, xls.length / 2)));
        assertThrows(SpreadsheetParser.SpreadsheetParserException.class, () -> dump(Arrays.copyOf(xlsx, xlsx.length / 2)));
        // CSV text is not a workbook format.
        assertThrows(SpreadsheetParser.SpreadsheetParserException.class, () -> dump("name,price\nlamp,12\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void missingFileFails() {
        // A missing file fails as well, through the no-argument constructor.
        assertThrows(SpreadsheetParser.SpreadsheetParserException.class, () -> new SpreadsheetParser().parse(new File("no-such.xls")));
    }
}
