/*
 * Prints each parse event it receives as one line on the supplied stream, indenting worksheet, row
 * and cell lines progressively deeper so the output mirrors the workbook, worksheet, row and cell
 * nesting.
 */
package uber.office.support.spreadsheet;

import java.io.PrintStream;

public class SpreadsheetDumpListener extends SpreadsheetParserListenerSkeleton {
	private final PrintStream ps;

	public SpreadsheetDumpListener(final PrintStream ps) {
		this.ps = ps;
	}

	@Override
	public void endRow(int rowNum) {
		ps.println("      End Row #" + rowNum);
	}

	@Override
	public void endWorkbook() {
		ps.println("End Workbook");
	}

	@Override
	public void endWorksheet(int worksheetNumber) {
		ps.println("   End worksheet #" + worksheetNumber);
	}

	@Override
	public void reportCell(int rowNum, int cellNum, Object value) {
		// The row number is not printed; each cell line appears under the Start Row line that
		// precedes it.
		ps.println("         Cell #" + cellNum + " = " + value);
	}

	@Override
	public void startRow(int rowNum) {
		ps.println("      Start Row #" + rowNum);
	}

	@Override
	public void startWorkbook() {
		ps.println("Start Workbook");
	}

	@Override
	public void startWorksheet(int worksheetNumber) {
		ps.println("   Start worksheet #" + worksheetNumber);
	}
}
