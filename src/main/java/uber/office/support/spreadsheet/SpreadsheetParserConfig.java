/*
 * Parser options; the no-arg constructor always enables non-printable filtering of string values.
 */
package uber.office.support.spreadsheet;

import lombok.Getter;

@Getter
public final class SpreadsheetParserConfig {
	private final boolean filterNonPrintable;

	public SpreadsheetParserConfig() {
		this.filterNonPrintable = true;
	}
}
