package bratenia.ccma.common.ui.form.validation;

/**
 * Severity of a status or validation message, from plain success to error.
 */
public enum Severity
{
	/**
	 * Declared in rising severity, so compareTo orders by severity.
	 */
	OK,
	INFO,
	WARN,
	ERR
}
