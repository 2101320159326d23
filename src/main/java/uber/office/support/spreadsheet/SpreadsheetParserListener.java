/*
 * Callbacks that SpreadsheetParser invokes in nested order: workbook start, worksheet start, row
 * start, cells, row end, worksheet end, workbook end.
 */
package uber.office.support.spreadsheet;

public interface SpreadsheetParserListener {
	public void endRow(final int rowNum);
	public void endWorkbook();
	public void endWorksheet(final int worksheetNumber);
	public void reportCell(final int rowNum, final int cellNum, final Object value);
	public void startRow(final int rowNum);
	public void startWorkbook();
	public void startWorksheet(final int worksheetNumber);
}
