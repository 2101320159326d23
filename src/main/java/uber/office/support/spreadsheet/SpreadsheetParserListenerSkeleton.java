/*
 * Gives every listener callback an empty body, so subclasses override only the events they need;
 * outside this package, the protected constructor allows it to be instantiated only through a
 * subclass.
 */
package uber.office.support.spreadsheet;

public class SpreadsheetParserListenerSkeleton implements SpreadsheetParserListener {
	protected SpreadsheetParserListenerSkeleton() {
	}

	@Override
	public void endRow(int rowNum) {
		// ignore
	}

	@Override
	public void endWorkbook() {
		// ignore
	}

	@Override
	public void endWorksheet(int worksheetNumber) {
		// ignore
	}

	@Override
	public void reportCell(int rowNum, int cellNum, Object value) {
		// ignore
	}

	@Override
	public void startRow(int rowNum) {
		// ignore
	}

	@Override
	public void startWorkbook() {
		// ignore
	}

	@Override
	public void startWorksheet(int worksheetNumber) {
		// ignore
	}
}
