/*
 * Checks that XSpreadsheet, built from its own font, style, worksheet, row and cell types, saves
 * .xls data that POI's HSSFWorkbook reads back unchanged. The first test covers page setup,
 * merging, fonts, typed values and repeating rows across two sheets saved to a file. The second
 * saves to a stream and shares one style among many cells.
 */
package uber.office.support.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSpreadsheetTest {

    /** Builds a styled two-sheet workbook with repeating rows and reads the saved .xls back through POI. */
    @Test
    void savesWorkbookThatPoiReadsBack(@TempDir final Path dir) throws Exception {
        final XSpreadsheet spreadsheet = new XSpreadsheet();
        final XSpreadsheet.XFont font = spreadsheet.createFont();
        font.setSizeInPoints((short) 14);
        final XSpreadsheet.XCellStyle style = spreadsheet.createCellStyle();
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);

        // The saved workbook has Orders at index 0 and Totals at index 1, so the numbers 5 and 9
        // given here are not kept as sheet indexes.
        final XSpreadsheet.XWorksheet sheet = spreadsheet.addWorksheet(5, "Orders");
        // Only the centre part is read back, as Orders.
        sheet.setHeader("left", "Orders", "right");
        sheet.setFooter("", "page", "");
        sheet.setLandscape(true);
        // POI column widths count 1/256 of a character, so 5120 is 20 characters.
        sheet.setColumnWidth(0, 5120);
        // Rows 0 to 0 and columns 0 to 1 give A1:B1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        sheet.addRow(0).addCell(0, "Order report").setStype(style);
        final XSpreadsheet.XWorksheet.XRow row = sheet.addRow(2);
        row.addCell(0, "lamp");
        row.addCell(1, 12);
        // A long above the int range, read back as the double 9e9.
        row.addCell(2, 9_000_000_000L);
        row.addCell(3, true);
        row.addCell(4, new GregorianCalendar(2020, Calendar.JANUARY, 31, 13, 45, 0));
        spreadsheet.addWorksheet(9, "Totals").addRow(0).addCell(0, "sum");
        // sheet index 0, no repeating columns, row 0 repeats on every page
        spreadsheet.setRepeatingRowsAndColumns(0, -1, -1, 0, 0);

        final File file = dir.resolve("orders.xls").toFile();
        spreadsheet.saveAs(file);

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals("Totals", workbook.getSheetName(1));
            final HSSFSheet hssfSheet = workbook.getSheetAt(0);
            assertEquals("Orders", hssfSheet.getSheetName());
            assertEquals("Orders", hssfSheet.getHeader().getCenter());
            assertEquals("page", hssfSheet.getFooter().getCenter());
            assertTrue(hssfSheet.getPrintSetup().getLandscape());
            assertEquals(5120, hssfSheet.getColumnWidth(0));
            // POI writes the range in one-based A1 notation, so row 0 appears as 1:1.
            assertEquals(CellRangeAddress.valueOf("1:1"), hssfSheet.getRepeatingRows());
            assertEquals("A1:B1", hssfSheet.getMergedRegion(0).formatAsString());
            assertEquals("Order report", hssfSheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals(HorizontalAlignment.CENTER, hssfSheet.getRow(0).getCell(0).getCellStyle().getAlignment());
            // The font is found through the index kept by the cell's style.
            assertEquals(14, workbook.getFontAt(hssfSheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getFontHeightInPoints());
            assertEquals("lamp", hssfSheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(12.0, hssfSheet.getRow(2).getCell(1).getNumericCellValue());
            assertEquals(9e9, hssfSheet.getRow(2).getCell(2).getNumericCellValue());
            assertTrue(hssfSheet.getRow(2).getCell(3).getBooleanCellValue());
            // A date cell is stored as a number with the format yyyy-mm-ddThh:mm:ss, so
            // getDateCellValue gives back the same instant.
            assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 31, 13, 45, 0).getTime(), hssfSheet.getRow(2).getCell(4).getDateCellValue());
            assertEquals("yyyy-mm-ddThh:mm:ss", hssfSheet.getRow(2).getCell(4).getCellStyle().getDataFormatString());
        }
    }

    /** One style on more cells than an .xls file has room for styles, a date among them. */
    @Test
    void savesManyCellsSharingOneStyle() throws Exception {
        final XSpreadsheet spreadsheet = new XSpreadsheet();
        final XSpreadsheet.XCellStyle style = spreadsheet.createCellStyle();
        style.setAlignment(HorizontalAlignment.RIGHT);
        final XSpreadsheet.XWorksheet sheet = spreadsheet.addWorksheet(0, "Prices");
        // 4100 numeric cells and one date cell exceed the roughly 4000 cell styles an .xls
        // workbook can hold. Saving succeeds only if cells sharing the XCellStyle do not each get
        // their own POI style.
        for (int i = 0; i < 4100; i++) {
            sheet.addRow(i).addCell(0, i).setStype(style);
        }
        // The date cell still needs a date format, so its style must carry both the right
        // alignment and yyyy-mm-ddThh:mm:ss, as checked below.
        sheet.addRow(4100).addCell(0, new GregorianCalendar(2020, Calendar.JANUARY, 31)).setStype(style);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        spreadsheet.saveAs(out);

        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            final HSSFSheet hssfSheet = workbook.getSheetAt(0);
            assertEquals(HorizontalAlignment.RIGHT, hssfSheet.getRow(4099).getCell(0).getCellStyle().getAlignment());
            assertEquals(HorizontalAlignment.RIGHT, hssfSheet.getRow(4100).getCell(0).getCellStyle().getAlignment());
            assertEquals("yyyy-mm-ddThh:mm:ss", hssfSheet.getRow(4100).getCell(0).getCellStyle().getDataFormatString());
        }
    }
}
