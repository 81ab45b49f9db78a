package bratenia.ccma.app.ui.compound.table;

import bratenia.ccma.core.ui.controls.status.StatusMessage;

/**
 * A status shown in a compound table's status column: a message, or none for a ready compound, with a
 * priority that orders the statuses of one compound (highest last).
 */
public final class CompoundStatus implements Comparable<CompoundStatus>
{
	private final StatusMessage message;
	private final int priority;
	private final String detail;

	/**
	 * @param message the message, or {@code null} if all is well
	 * @param priority the order among a compound's statuses
	 * @param detail a longer explanation, or {@code null}
	 */
	public CompoundStatus(StatusMessage message, int priority, String detail)
	{
		this.message = message;
		this.priority = priority;
		this.detail = detail;
	}

	public StatusMessage getMessage()
	{
		return message;
	}

	public String getDetail()
	{
		return detail;
	}

	@Override
	public int compareTo(CompoundStatus other)
	{
		// Compares by priority alone, so two statuses with different messages but equal priority
		// compare as 0.
		return Integer.compare(priority, other.priority);
	}

	@Override
	public String toString()
	{
		// A null message, meaning a ready compound, shows as the empty string.
		return message == null ? "" : message.getText();
	}
}
