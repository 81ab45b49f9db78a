package bratenia.ccma.core.ui.controls.status;

import bratenia.ccma.common.ui.form.validation.Severity;

/**
 * A message shown in a status line, with its severity.
 */
public final class StatusMessage
{
	/**
	 * Both fields are fixed when the message is made; a new message replaces the old.
	 */
	private final String text;
	private final Severity severity;

	public StatusMessage(String text, Severity severity)
	{
		this.text = text;
		this.severity = severity;
	}

	public String getText()
	{
		return text;
	}

	public Severity getSeverity()
	{
		return severity;
	}
}
