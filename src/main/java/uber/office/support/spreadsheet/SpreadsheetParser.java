/*
 * Reads an Excel workbook from a file or stream and pushes its content to registered listeners as
 * nested events: workbook start, then for each worksheet a start, its present rows with their
 * present cells, and an end, then workbook end. openWorkbook buffers the bytes and tries the
 * binary HSSF format before the XML-based XSSF one. Cell values become booleans, numbers, dates or
 * trimmed strings. Formulas are evaluated by an evaluator that processWorksheet recreates for each
 * sheet and stores in a field shared with computeCellValue.
 */
package uber.office.support.spreadsheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uber.prime.exceptions.UberException;
import uber.prime.exceptions.UberRuntimeException;
import uber.prime.logger.LoggerFacade;
import uber.prime.utils.StreamUtil;
import uber.prime.utils.TextUtil;

public final class SpreadsheetParser {
	private final SpreadsheetParserConfig config;
	/**
	 * Set by processWorksheet before any cell of that sheet is computed; computeCellValue needs it
	 * to be non-null when it meets a formula cell.
	 */
	private FormulaEvaluator formulaEvaluator;
	private final List<SpreadsheetParserListener> listeners;

	public SpreadsheetParser() {
		this(new SpreadsheetParserConfig());
	}

	public SpreadsheetParser(final SpreadsheetParserConfig config) {
		this.config = config;
		this.listeners = new ArrayList<>();
	}

	public void addListener(final SpreadsheetParserListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Failures to open or close the file are wrapped in SpreadsheetParserException; the stream is
	 * also closed by the inner parse's finally block.
	 */
	public void parse(final File file) throws SpreadsheetParserException {
		try (InputStream is = StreamUtil.open(file)) {
			parse(is);
		} catch (StreamUtil.StreamUtilException | IOException e) {
			throw new SpreadsheetParserException(e);
		}
	}

	/**
	 * The stream is closed in the finally block whether or not parsing succeeds, so the caller
	 * hands it over. Unchecked exceptions from cell conversion or listeners propagate and end the
	 * parse mid-way.
	 */
	public void parse(final InputStream is) throws SpreadsheetParserException {
		try {
			final Workbook workbook = openWorkbook(is);

			// notify..
			notifyStartWorkbook();

			// process every worksheet
			for (int i = 0 ; i < workbook.getNumberOfSheets() ; i++) {
				final Sheet worksheet = workbook.getSheetAt(i);
				processWorksheet(workbook, worksheet, i);
			}

			// notify..
			notifyEndWorkbook();
		} finally {
			StreamUtil.close(is);
		}
	}

	public void removeListener(final SpreadsheetParserListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Throws SpreadsheetParserException when the stream cannot be read or neither format can read
	 * the bytes.
	 */
	Workbook openWorkbook(final InputStream is) throws SpreadsheetParserException {
		Workbook workbook = null;

		// grab a copy of the stream
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			// The whole stream is read into memory so that each format attempt reads its own fresh
			// ByteArrayInputStream; a failed HSSF attempt would otherwise have consumed the
			// original stream.
			buffer.write(StreamUtil.readStreamAsBytes(is));
			buffer.close();
		} catch (IOException e) {
			throw new SpreadsheetParserException(e);
		}

		// try to open it as an HSSFWorkbook
		try {
			workbook = new HSSFWorkbook(new ByteArrayInputStream(buffer.toByteArray()));
		} catch (IOException | RuntimeException e) {
			// An HSSF failure is only logged, since XSSF is tried next; if XSSF also fails, its
			// exception is the one wrapped and thrown.
			LoggerFacade.warnf("Could not open excel workbook input stream using HSSF.");
		}

		// try to open it as an XSSFWorkbook
		if (workbook == null) {
			try {
				workbook = new XSSFWorkbook(new ByteArrayInputStream(buffer.toByteArray()));
			} catch (IOException | RuntimeException e) {
				LoggerFacade.errorf(e, "Could not open excel workbook input stream.");
				throw new SpreadsheetParserException(e);
			}
		}

		return workbook;
	}

	/**
	 * Runs the callback once per listener, in registration order.
	 */
	private void apply(final InterfaceExecute execute) {
		for (SpreadsheetParserListener listener : this.listeners) {
			execute.execute(listener);
		}
	}

	/**
	 * Returns Boolean, Double, a trimmed String or the project's date type, and "" for blank
	 * cells. For a formula cell, the formula text assigned first is replaced by the evaluated
	 * result on every path that returns. For example, =A1+1 with A1 holding 2 yields 3.0, or a
	 * date object if the cell has a date format.
	 */
	private Object computeCellValue(final Cell cell) {
		Object value = "";

		// process cell's type
		// note that string values are trimmed; blank cells produce empty string values
		switch (cell.getCellType()) {
			case BLANK:
				// ignore
				break;
			case BOOLEAN:
				value = cell.getBooleanCellValue();
				break;

			case FORMULA:
				value = cell.getCellFormula().trim();
				final CellValue cv = this.formulaEvaluator.evaluate(cell);
				switch (cv.getCellType()) {
					case BOOLEAN:
						value = cv.getBooleanValue();
						break;
					case STRING:
						value = cv.getStringValue().trim();

						// filter?
						if (this.config.isFilterNonPrintable()) {
							value = TextUtil.filter(value.toString());
						}

						break;
					case NUMERIC:
						// is it a date?
						if (DateUtil.isCellDateFormatted(cell)) {
							// POI's getJavaDate turns the spreadsheet serial number into a
							// java.util.Date, and its millisecond time builds the project's date
							// object.
							value = uber.prime.utils.DateUtil.newInstance(DateUtil.getJavaDate(cv.getNumberValue()).getTime());
						} else {
							value = cv.getNumberValue();
						}

						break;
					default:
						// Other result types, such as ERROR, end up here and abort the whole parse
						// with an unchecked exception.
						throw new UberRuntimeException("We are not handling formula type " + cv.getCellType());
				}

				break;

			case NUMERIC:
				// is it a date?
				if (DateUtil.isCellDateFormatted(cell)) {
					value = uber.prime.utils.DateUtil.newInstance(DateUtil.getJavaDate(cell.getNumericCellValue()).getTime());
					break;
				}

				value = cell.getNumericCellValue();
				break;

			case STRING:
				value = cell.getStringCellValue().trim();

				// filter?
				if (this.config.isFilterNonPrintable()) {
					value = TextUtil.filter(value.toString());
				}

				break;
			default:
				throw new UberRuntimeException("We are not handling cell type " + cell.getCellType());
		}
		return value;
	}

	private void notifyEndWorkbook() {
		apply(listener -> {
			listener.endWorkbook();
		});
	}

	private void notifyRowEnd(final int rowNum) {
		apply(listener -> {
			listener.endRow(rowNum);
		});
	}

	private void notifyRowStart(final int rowNum) {
		apply(listener -> {
			listener.startRow(rowNum);
		});
	}

	private void notifyStartWorkbook() {
		apply(listener -> {
			listener.startWorkbook();
		});
	}

	private void notifyWorksheetEnd(final int worksheetNumber) {
		apply(listener -> {
			listener.endWorksheet(worksheetNumber);
		});
	}

	private void notifyWorksheetStart(final int worksheetNumber) {
		apply(listener -> {
			listener.startWorksheet(worksheetNumber);
		});
	}

	private void processCell(final Cell cell) {
		// Cells missing from a sparse row produce no event, so listeners can see gaps in cellNum.
		if (cell == null) return;

		// location
		final int rowNum = cell.getRowIndex();
		final int cellNum = cell.getColumnIndex();

		// compute value
		final Object value = computeCellValue(cell);

		// notify..
		apply(listener -> {
			listener.reportCell(rowNum, cellNum, value);
		});
	}

	private void processRow(final Row row) {
		if (row == null) return;

		// notify..
		notifyRowStart(row.getRowNum());

		// process every cell
		for (int cellNum = row.getFirstCellNum();cellNum < row.getLastCellNum();cellNum++) {
			final Cell cell = row.getCell(cellNum);
			processCell(cell);
		}

		// notify..
		notifyRowEnd(row.getRowNum());
	}

	private void processWorksheet(final Workbook workbook, final Sheet worksheet, final int worksheetNumber) {
		// notify..
		notifyWorksheetStart(worksheetNumber);

		// formula evaluator
		this.formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

		// process every row
		for (int rowNum = worksheet.getFirstRowNum();rowNum <= worksheet.getLastRowNum();rowNum++) {
			final Row row = worksheet.getRow(rowNum);
			processRow(row);
		}

		// notify..
		notifyWorksheetEnd(worksheetNumber);
	}

	/**
	 * Callback type that apply uses to send one notification to every listener.
	 */
	private interface InterfaceExecute {
		void execute(final SpreadsheetParserListener listener);
	}

	/**
	 * Checked wrapper for I/O and format failures; its package-private constructor means only this
	 * package creates it.
	 */
	public static class SpreadsheetParserException extends UberException {
		SpreadsheetParserException(final Exception e) {
			super(e);
		}
	}
}
