/*
 * Keeps a spreadsheet in memory and writes it out as an .xls workbook through Apache POI's HSSF
 * classes. Worksheets, rows and typed cells are stored in number-keyed maps, along with fonts,
 * cell styles, print settings and repeating print ranges; none of these touch POI until saveAs.
 * Each saveAs(OutputStream) builds a fresh HSSFWorkbook and the shared date style, turns every
 * registered font into a POI font, writes each worksheet in ascending number order (rows, then
 * cells), applies the repeating ranges by sheet index, and writes the bytes. The inner classes
 * reach the workbook of the current save through the outer instance, so font and style conversion
 * only works inside saveAs, and fonts must be converted before any cell asks for a style.
 */
package uber.office.support.spreadsheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

import uber.prime.utils.CollectionUtil;
import uber.prime.utils.FileUtil;
import uber.prime.utils.ValidateUtils;

/**
 * The nested classes are non-static inner classes, so each worksheet, row, cell, font and style
 * belongs to one XSpreadsheet and reads its current workbook and calendar style through
 * XSpreadsheet.this.
 */
public final class XSpreadsheet {

    /**
     * Holds plain alignment and font settings; createCellStyle does not register it anywhere,
     * because its POI style is built lazily by the first cell that uses it in each save.
     */
    public class XCellStyle {

        /**
         * May stay null, in which case the POI style keeps the workbook's default font.
         */
        private XFont font;

        private HorizontalAlignment halign;

        private VerticalAlignment valign;

        /** The POI styles made for the workbook of the save in progress, and that workbook. */
        private CellStyle cellStyle;
        /**
         * Null means the date variant has not yet been built for the current workbook; toCellStyle
         * resets it whenever the workbook changes.
         */
        private CellStyle calendarCellStyle;
        /**
         * Used only as an identity key; it starts null, so the first call in any save falls
         * through and builds a style.
         */
        private HSSFWorkbook workbook;

        /**
         * Defaults are general horizontal alignment and top vertical alignment until the setters
         * change them.
         */
        XCellStyle() {
            this.halign = HorizontalAlignment.GENERAL;
            this.valign = VerticalAlignment.TOP;
        }

        public void setAlignment(final HorizontalAlignment halign) {
            this.halign = halign;
        }

        public void setFont(final XFont font) {
            this.font = font;
        }

        public void setVerticalAlignment(final VerticalAlignment valign) {
            this.valign = valign;
        }

        /**
         * A POI cell style is created once per save and shared by all the cells with this
         * XCellStyle, since an .xls file holds at most 4000 styles. It needs the workbook of the
         * save in progress, so it only works during saveAs.
         */
        CellStyle toCellStyle() {
            // Compared by identity: every saveAs creates a new HSSFWorkbook, so a style cached in
            // an earlier save no longer matches and is rebuilt, since a POI style cannot be reused
            // in a different workbook.
            if (this.workbook == XSpreadsheet.this.getHssfWorkbook()) {
                return this.cellStyle;
            }
            final CellStyle cellStyle = XSpreadsheet.this.getHssfWorkbook().createCellStyle();
            if (this.font != null) {
                // getFont needs the XFont to have been converted in this save; saveAs converts all
                // fonts from createFont before any worksheet is written, so that holds there.
                cellStyle.setFont(this.font.getFont());
            }
            cellStyle.setAlignment(this.halign);
            cellStyle.setVerticalAlignment(this.valign);
            this.workbook = XSpreadsheet.this.getHssfWorkbook();
            this.cellStyle = cellStyle;
            // Cleared so the date variant is rebuilt from this new style in the new workbook
            // rather than kept from an older one.
            this.calendarCellStyle = null;
            return cellStyle;
        }

        /**
         * The same style with the date format of the calendar style, also created once per save.
         */
        CellStyle toCalendarCellStyle() {
            // Calling toCellStyle first is what clears a stale date variant when the workbook has
            // changed, so the null test below sees the state for the current save.
            final CellStyle cellStyle = toCellStyle();
            if (this.calendarCellStyle == null) {
                this.calendarCellStyle = XSpreadsheet.this.getHssfWorkbook().createCellStyle();
                // cloneStyleFrom copies font and alignment, and only the data format is replaced;
                // a centered style, for example, yields a centered style with the date format.
                this.calendarCellStyle.cloneStyleFrom(cellStyle);
                this.calendarCellStyle.setDataFormat(XSpreadsheet.this.getCalendarStyle().getDataFormat());
            }
            return this.calendarCellStyle;
        }

    }

    /**
     * Created only through createFont, which adds it to the outer fonts list so that each save
     * converts it to a POI font.
     */
    public class XFont {

        private Font font;

        /**
         * -1 is the unset marker; saveAs then leaves the POI font at its default height.
         */
        private short sizeInPoints;

        private boolean underline;

        XFont() {
            this.sizeInPoints = -1;
        }

        /**
         * Has no effect; fonts are always written bold.
         *
         * @param bold
         */
        public void setBold(final boolean bold) {
        }

        /**
         * Has no effect; fonts are always written bold.
         *
         * @param boldWeight
         */
        @Deprecated
        public void setBoldWeight(final XFONT_BOLD_WEIGHT boldWeight) {
        }

        /**
         * @param sizeInPoints
         *            short
         */
        public void setSizeInPoints(final short sizeInPoints) {
            // Any value other than -1, zero included, is applied as the font height in points at
            // the next save.
            this.sizeInPoints = sizeInPoints;
        }

        public void setUnderline(final boolean underline) {
            this.underline = underline;
        }

        Font getFont() {
            ValidateUtils.notNull(this.font);
            return this.font;
        }

        void saveAs() {
            // A new POI font is made on each save because a font belongs to a single workbook; the
            // previous one is dropped.
            this.font = XSpreadsheet.this.getHssfWorkbook().createFont();
            if (this.sizeInPoints != -1) {
                this.font.setFontHeightInPoints(this.sizeInPoints);
            }
            // Set unconditionally, so every font from this class is written bold whatever the bold
            // setters were given.
            this.font.setBold(true);
            if (this.underline) {
                this.font.setUnderline(Font.U_SINGLE);
            }
        }

    }

    /**
     * Each constant carries a font weight as a short; it is only accepted by the deprecated
     * setter, which ignores it.
     */
    @Deprecated
    public enum XFONT_BOLD_WEIGHT {

        BOLDWEIGHT_BOLD((short) 700),

        BOLDWEIGHT_NORMAL((short) 400);

        private final short poiValue;

        private XFONT_BOLD_WEIGHT(final short poiValue) {
            this.poiValue = poiValue;
        }

        /**
         * @return the poiValue
         */
        short getPoiValue() {
            return this.poiValue;
        }

    }

    public class XWorksheet {

        /**
         * Used as the fit-to-page height in pages; with a width of one page, the sheet is scaled
         * to one page across while many pages may run down.
         */
        private static final int DEFAULT_PAGE_HIGH = 1000;

        private boolean autobreaks;
        /**
         * Merged regions are passed to POI in the order they were added.
         */
        private final List<CellRangeAddress> cellRangeAddresses;
        /**
         * Widths go unchanged to POI's setColumnWidth, whose unit is 1/256 of a character width.
         */
        private final Map<Integer, Integer> columnWidth;
        private boolean displayGridlines;
        private boolean fitToPage;

        private String footerCenter;
        private String footerLeft;
        private String footerRight;
        private String headerCenter;
        private String headerLeft;
        private String headerRight;
        /**
         * The field keeps this spelling; saveTo passes it to POI's setHorizontallyCenter.
         */
        private boolean horiztontallyCenter;
        private boolean landscape;
        private short pageHigh;
        private short pageWide;
        /**
         * A tree map, so saveTo writes rows in ascending row number whatever order they were added
         * in.
         */
        private final Map<Integer, XRow> rows;
        private final String title;

        /**
         * @param title
         */
        XWorksheet(final String title) {
            // Gridlines are shown unless the two-argument constructor or setDisplayGridLines says
            // otherwise.
            this(title, true /* displayGridlines */);
        }

        /**
         * @param title
         * @param displayGridlines
         */
        XWorksheet(final String title, final boolean displayGridlines) {
            this.title = title;
            this.displayGridlines = displayGridlines;
            this.rows = CollectionUtil.newTreeMap("rows", Integer.class);
            this.columnWidth = CollectionUtil.newMap("columnWidth", Integer.class);
            this.cellRangeAddresses = new ArrayList<>();
            // Defaults of one page wide, DEFAULT_PAGE_HIGH pages high, fit to page and autobreaks
            // on.
            this.pageWide = 1;
            this.pageHigh = DEFAULT_PAGE_HIGH;
            this.autobreaks = true;
            this.fitToPage = true;
        }

        /**
         * @param value
         */
        public void addMergedRegion(final CellRangeAddress value) {
            this.cellRangeAddresses.add(value);
        }

        /**
         * @param rowNumber
         * @return
         */
        public XRow addRow(final int rowNumber) {
            // Negative row numbers are rejected by ValidateUtils.isTrue; reusing a number replaces
            // the earlier row with an empty one, dropping its cells.
            ValidateUtils.isTrue(rowNumber >= 0);
            final XRow row = new XRow();
            this.rows.put(rowNumber, row);
            return row;
        }

        /**
         * @return the pageHigh
         */
        public short getPageHigh() {
            return this.pageHigh;
        }

        /**
         * @return the pageWide
         */
        public short getPageWide() {
            return this.pageWide;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * @return the autobreaks
         */
        public boolean isAutobreaks() {
            return this.autobreaks;
        }

        /**
         * @return the fitToPage
         */
        public boolean isFitToPage() {
            return this.fitToPage;
        }

        /**
         * @return the horiztontallyCenter
         */
        public boolean isHoriztontallyCenter() {
            return this.horiztontallyCenter;
        }

        /**
         * @return the landscape
         */
        public boolean isLandscape() {
            return this.landscape;
        }

        /**
         * @param autobreaks
         *            the autobreaks to set
         */
        public void setAutobreaks(final boolean autobreaks) {
            this.autobreaks = autobreaks;
        }

        /**
         * @param col
         * @param width
         */
        public void setColumnWidth(final int col, final int width) {
            // Keyed by zero-based column; a second call for the same column replaces the earlier
            // width.
            this.columnWidth.put(col, width);
        }

        /**
         * @param displayGridLines
         */
        public void setDisplayGridLines(final boolean displayGridLines) {
            this.displayGridlines = displayGridLines;
        }

        /**
         * @param fitToPage
         *            the fitToPage to set
         */
        public void setFitToPage(final boolean fitToPage) {
            this.fitToPage = fitToPage;
        }

        /**
         * @param footerLeft
         * @param footerCenter
         * @param footerRight
         */
        public void setFooter(final String footerLeft, final String footerCenter, final String footerRight) {
            this.footerLeft = footerLeft;
            this.footerCenter = footerCenter;
            this.footerRight = footerRight;
        }

        /**
         * @param headerLeft
         * @param headerCenter
         * @param headerRight
         */
        public void setHeader(final String headerLeft, final String headerCenter, final String headerRight) {
            this.headerLeft = headerLeft;
            this.headerCenter = headerCenter;
            this.headerRight = headerRight;
        }

        /**
         * @param horiztontallyCenter
         *            the horiztontallyCenter to set
         */
        public void setHoriztontallyCenter(final boolean horiztontallyCenter) {
            this.horiztontallyCenter = horiztontallyCenter;
        }

        /**
         * @param landscape
         *            the landscape to set
         */
        public void setLandscape(final boolean landscape) {
            this.landscape = landscape;
        }

        /**
         * @param pageHigh
         *            the pageHigh to set
         */
        public void setPageHigh(final short pageHigh) {
            this.pageHigh = pageHigh;
        }

        /**
         * @param pageWide
         *            the pageWide to set
         */
        public void setPageWide(final short pageWide) {
            this.pageWide = pageWide;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "XWorksheet( " + "title=" + this.title + ", " + "rows=" + this.rows.size() + " )";
        }

        /**
         * @param workbook
         */
        void saveTo(final HSSFWorkbook workbook) {
            // Creates a new POI sheet each time it is called, so the same worksheet appears once
            // in each save's workbook.
            final HSSFSheet hssfSheet = workbook.createSheet(this.title);
            for (final Integer col : this.columnWidth.keySet()) {
                hssfSheet.setColumnWidth(col, this.columnWidth.get(col));
            }

            for (final CellRangeAddress cellRangeAddress : this.cellRangeAddresses) {
                hssfSheet.addMergedRegion(cellRangeAddress);
            }
            hssfSheet.setDisplayGridlines(this.displayGridlines);
            // The fit width and height below only scale printing when fitToPage is true; otherwise
            // POI keeps them but the sheet prints at normal scale.
            hssfSheet.setFitToPage(this.fitToPage);
            hssfSheet.setHorizontallyCenter(this.horiztontallyCenter);
            hssfSheet.setAutobreaks(this.autobreaks);
            final PrintSetup printSetup = hssfSheet.getPrintSetup();
            printSetup.setLandscape(this.landscape);
            printSetup.setFitWidth(this.pageWide);
            printSetup.setFitHeight(this.pageHigh);

            // The header and footer parts stay null unless setHeader or setFooter was called, and
            // are passed as they stand.
            final HSSFHeader header = hssfSheet.getHeader();
            header.setLeft(this.headerLeft);
            header.setCenter(this.headerCenter);
            header.setRight(this.headerRight);

            final HSSFFooter footer = hssfSheet.getFooter();
            footer.setLeft(this.footerLeft);
            footer.setCenter(this.footerCenter);
            footer.setRight(this.footerRight);

            // Only rows that were added get a POI row; a gap, such as rows 0 and 5, leaves rows 1
            // to 4 absent from the sheet.
            for (final Integer rowNumber : this.rows.keySet()) {
                final XRow row = this.rows.get(rowNumber);
                final Row hssfRow = hssfSheet.createRow(rowNumber);
                row.saveTo(hssfRow);
            }
        }

        /**
         * Holds the cells of one row keyed by column number; it is created only by addRow.
         */
        public class XRow {

            /**
             * A tree map, so cells are written in ascending column order.
             */
            private final Map<Integer, XCell<?>> cells;

            XRow() {
                this.cells = CollectionUtil.newTreeMap("cols", Integer.class);
            }

            /**
             * Each addCell overload puts into the same map, so adding any type at a used column
             * replaces the earlier cell there.
             */
            public XCellBoolean addCell(final int cellNumber, final boolean value) {
                final XCellBoolean cell = new XCellBoolean(cellNumber, value);
                this.cells.put(cellNumber, cell);
                return cell;
            }

            public XCellCalendar addCell(final int cellNumber, final Calendar value) {
                final XCellCalendar cell = new XCellCalendar(cellNumber, value);
                this.cells.put(cellNumber, cell);
                return cell;
            }

            public XCellInteger addCell(final int cellNumber, final int value) {
                final XCellInteger cell = new XCellInteger(cellNumber, value);
                this.cells.put(cellNumber, cell);
                return cell;
            }

            public XCellLong addCell(final int cellNumber, final long value) {
                final XCellLong cell = new XCellLong(cellNumber, value);
                this.cells.put(cellNumber, cell);
                return cell;
            }

            public XCellString addCell(final int cellNumber, final String value) {
                final XCellString cell = new XCellString(cellNumber, value);
                this.cells.put(cellNumber, cell);
                return cell;
            }

            /**
             * @param hssfRow
             */
            void saveTo(final Row hssfRow) {
                // The map key, not the cell's stored cellNumber, picks the POI column; addCell
                // keeps the two equal.
                for (final Integer cellNumber : this.cells.keySet()) {
                    final XCell<?> cell = this.cells.get(cellNumber);
                    final Cell hssfCell = hssfRow.createCell(cellNumber);
                    cell.saveTo(hssfCell);
                }
            }

            /**
             * Base of the typed cells; each subclass stores its own value and writes it, with the
             * optional shared style, in saveTo.
             */
            public abstract class XCell<T> {

                /**
                 * Same as the map key in XRow, since addCell passes one number to both.
                 */
                private final int cellNumber;
                private XCellStyle cellStyle;

                XCell(final int cellNumber) {
                    this.cellNumber = cellNumber;
                }

                /**
                 * Passing null removes the style: most cell types then keep POI's default style,
                 * and calendar cells fall back to the shared calendar style.
                 */
                public void setStype(final XCellStyle cellStyle) {
                    this.cellStyle = cellStyle;
                }

                public abstract void setValue(final T value);

                /**
                 * @return the cellNumber
                 */
                int getCellNumber() {
                    return this.cellNumber;
                }

                /**
                 * @return the cellStyle
                 */
                XCellStyle getCellStyle() {
                    return this.cellStyle;
                }

                /**
                 * @param hssfCell
                 */
                abstract void saveTo(final Cell hssfCell);

            }

            public class XCellBoolean extends XCell<Boolean> {

                private boolean value;

                XCellBoolean(final int cellNumber, final boolean value) {
                    super(cellNumber);
                    this.value = value;
                }

                @Override
                public void setValue(final Boolean value) {
                    // Unboxing a null Boolean throws NullPointerException here.
                    this.value = value;
                }

                /**
                 * @param hssfCell
                 */
                @Override
                void saveTo(final Cell hssfCell) {
                    // The style is applied before the value; toCellStyle builds or reuses the POI
                    // style for this save.
                    if (this.getCellStyle() != null) {
                        hssfCell.setCellStyle(this.getCellStyle().toCellStyle());
                    }
                    hssfCell.setCellValue(this.value);
                }

            }

            public class XCellCalendar extends XCell<Calendar> {

                /**
                 * The date is set on the POI cell in saveTo together with the date-format style.
                 */
                private Calendar value;

                XCellCalendar(final int cellNumber, final Calendar value) {
                    super(cellNumber);
                    this.value = value;
                }

                @Override
                public void setValue(final Calendar value) {
                    this.value = value;
                }

                @Override
                void saveTo(final Cell hssfCell) {
                    hssfCell.setCellValue(this.value);
                    // The value is set before the style here, the other way round from the other
                    // cell types. When no explicit style is given, the shared calendar style
                    // supplies the date format; an explicit style gets a copy with that format.
                    hssfCell.setCellStyle(this.getCellStyle() != null ? this.getCellStyle().toCalendarCellStyle() : XSpreadsheet.this.getCalendarStyle());
                }

            }

            public class XCellInteger extends XCell<Integer> {

                private int value;

                XCellInteger(final int cellNumber, final int value) {
                    super(cellNumber);
                    this.value = value;
                }

                @Override
                public void setValue(final Integer value) {
                    // Unboxing a null Integer throws NullPointerException here.
                    this.value = value;
                }

                /**
                 * @param hssfCell
                 */
                @Override
                void saveTo(final Cell hssfCell) {
                    if (this.getCellStyle() != null) {
                        hssfCell.setCellStyle(this.getCellStyle().toCellStyle());
                    }
                    // POI stores every number as a double; an int fits exactly.
                    hssfCell.setCellValue(this.value);
                }
            }

            public class XCellLong extends XCell<Long> {

                private long value;

                /**
                 * @param cellNumber
                 * @param value
                 */
                XCellLong(final int cellNumber, final long value) {
                    super(cellNumber);
                    this.value = value;
                }

                /**
                 * @param value
                 */
                @Override
                public void setValue(final Long value) {
                    // Unboxing a null Long throws NullPointerException here.
                    this.value = value;
                }

                @Override
                void saveTo(final Cell hssfCell) {
                    if (this.getCellStyle() != null) {
                        hssfCell.setCellStyle(this.getCellStyle().toCellStyle());
                    }
                    hssfCell.setCellValue(this.value);
                }

            }

            /**
             * Holds text that is set on the POI cell as a string value.
             */
            public class XCellString extends XCell<String> {

                private String value;

                XCellString(final int cellNumber, final String value) {
                    super(cellNumber);
                    this.value = value;
                }

                @Override
                public void setValue(final String value) {
                    this.value = value;
                }

                @Override
                void saveTo(final Cell hssfCell) {
                    if (this.getCellStyle() != null) {
                        hssfCell.setCellStyle(this.getCellStyle().toCellStyle());
                    }
                    hssfCell.setCellValue(this.value);
                }

            }

        }

    }

    /**
     * One request to repeat rows and/or columns on each printed page of the sheet at sheetIndex;
     * -1 in both bounds of an axis means that axis repeats nothing.
     */
    private static class RepeatingRowsAndColumns {
        private final int endColumn;

        private final int endRow;

        /**
         * Zero-based position of the sheet in the saved workbook, not the worksheet number given
         * to addWorksheet.
         */
        private final int sheetIndex;

        private final int startColumn;

        private final int startRow;

        /**
         * @param sheetIndex
         * @param startColumn
         * @param endColumn
         * @param startRow
         * @param endRow
         */
        RepeatingRowsAndColumns(final int sheetIndex, final int startColumn, final int endColumn, final int startRow, final int endRow) {
            // Columns come before rows in the parameter order, unlike CellRangeAddress, which
            // takes rows first.
            this.sheetIndex = sheetIndex;
            this.startColumn = startColumn;
            this.endColumn = endColumn;
            this.startRow = startRow;
            this.endRow = endRow;
        }

        /**
         * @return the endColumn
         */
        public int getEndColumn() {
            return this.endColumn;
        }

        /**
         * @return the endRow
         */
        public int getEndRow() {
            return this.endRow;
        }

        /**
         * @return the sheetIndex
         */
        public int getSheetIndex() {
            return this.sheetIndex;
        }

        /**
         * @return the startColumn
         */
        public int getStartColumn() {
            return this.startColumn;
        }

        /**
         * @return the startRow
         */
        public int getStartRow() {
            return this.startRow;
        }

    }

    /**
     * Rebuilt on every save with the date format, and shared by all calendar cells without an
     * explicit style.
     */
    private HSSFCellStyle calendarStyle;
    /**
     * Every font from createFont, converted in order at the start of each save.
     */
    private final List<XFont> fonts;

    /**
     * Common spreadsheet context for persistent storing and manipulation of all associated ressources and actions.
     */
    private HSSFWorkbook hssfWorkbook;

    /**
     * Applied only after all sheets exist, so that getSheetAt can resolve each index.
     */
    private final Collection<RepeatingRowsAndColumns> repeatingRowsAndColumns;

    /**
     * A tree map, so sheets are created in ascending worksheet number; the gaps between numbers do
     * not become sheets.
     */
    private final Map<Integer, XWorksheet> worksheets;

    public XSpreadsheet() {
        this.worksheets = CollectionUtil.newTreeMap("worksheets", Integer.class);
        this.fonts = new ArrayList<>();
        this.repeatingRowsAndColumns = new ArrayList<>();
    }

    /**
     * @param worksheetNumber
     * @param title
     * @return
     */
    public XWorksheet addWorksheet(final int worksheetNumber, final String title) {
        // Reusing a number replaces the earlier worksheet; with worksheets 5 and 10, the saved
        // sheets get indexes 0 and 1.
        final XWorksheet worksheet = new XWorksheet(title);
        this.worksheets.put(worksheetNumber, worksheet);
        return worksheet;
    }

    /**
     * The style becomes a POI style only when a cell that uses it is saved.
     */
    public XCellStyle createCellStyle() {
        return new XCellStyle();
    }

    public XFont createFont() {
        // Registering the font is what makes saveAs convert it; cells whose style uses this font
        // need that to have happened.
        final XFont font = new XFont();
        this.fonts.add(font);
        return font;
    }

    /**
     * @param outputFile
     */
    public void saveAs(final File outputFile) throws Exception {
        // A null file is rejected before any stream is opened.
        ValidateUtils.notNull(outputFile);
        FileOutputStream fos = null;
        try {
            // FileOutputStream overwrites any existing file at this path.
            fos = new FileOutputStream(outputFile);
            this.saveAs(fos);
        }
        finally {
            // Closes the file stream whether writing succeeded or threw.
            FileUtil.close(fos);
        }
    }

    /**
     * @param os
     * @throws Exception
     */
    public void saveAs(final OutputStream os) throws Exception {
        // This overload does not close the stream; the caller keeps ownership of it.
        ValidateUtils.notNull(os);
        // A new workbook for each save, which is also what makes cached cell styles and fonts from
        // an earlier save stale.
        this.hssfWorkbook = new HSSFWorkbook();
        final CreationHelper createHelper = this.hssfWorkbook.getCreationHelper();
        this.calendarStyle = this.hssfWorkbook.createCellStyle();
        // Date style of year-month-day followed by time of day; it must exist before worksheets
        // are written, because calendar cells read it.
        this.calendarStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-mm-ddThh:mm:ss"));
        // Fonts are converted first, because cell styles built while writing worksheets fetch each
        // POI font through getFont.
        for (final XFont font : this.fonts) {
            font.saveAs();
        }
        for (final Integer worksheetNumber : this.worksheets.keySet()) {
            final XWorksheet worksheet = this.worksheets.get(worksheetNumber);
            // Each worksheet adds its sheet at the next index, in ascending worksheet number.
            worksheet.saveTo(this.hssfWorkbook);
        }
        for (final RepeatingRowsAndColumns rrc : this.repeatingRowsAndColumns) {
            // The index must name a sheet already created in this save.
            final HSSFSheet sheet = this.hssfWorkbook.getSheetAt(rrc.getSheetIndex());
            // -1 for both start and end means no repeating rows or columns
            if ((rrc.getStartRow() != -1) || (rrc.getEndRow() != -1)) {
                // -1 in the column positions makes the range span whole rows; startRow 0 and
                // endRow 0, for example, repeat the first row on every printed page.
                sheet.setRepeatingRows(new CellRangeAddress(rrc.getStartRow(), rrc.getEndRow(), -1, -1));
            }
            // Columns get the same either-bound test; their numbers go in the column positions.
            if ((rrc.getStartColumn() != -1) || (rrc.getEndColumn() != -1)) {
                // Whole columns repeat here, with -1 in the row positions.
                sheet.setRepeatingColumns(new CellRangeAddress(-1, -1, rrc.getStartColumn(), rrc.getEndColumn()));
            }
        }
        // Writes the complete workbook only after every sheet and print range is set.
        this.hssfWorkbook.write(os);
    }

    /**
     * @param sheetIndex
     * @param startColumn
     * @param endColumn
     * @param startRow
     * @param endRow
     */
    public void setRepeatingRowsAndColumns(final int sheetIndex, final int startColumn, final int endColumn, final int startRow, final int endRow) {
        // Only recorded; the values are checked by nothing here and are applied at the next save.
        this.repeatingRowsAndColumns.add(new RepeatingRowsAndColumns(sheetIndex, startColumn, endColumn, startRow, endRow));
    }

    /**
     * @return the calendarStyle
     */
    protected HSSFCellStyle getCalendarStyle() {
        // Null until the first save, and afterwards the date style of the most recent save's
        // workbook.
        return this.calendarStyle;
    }

    /**
     * @return the hssfWorkbook
     */
    protected HSSFWorkbook getHssfWorkbook() {
        // Null until the first save, and afterwards the workbook of the most recent save, which
        // inner classes compare against.
        return this.hssfWorkbook;
    }

}
