package bratenia.ccma.common.fx.control.field.validation;

/**
 * The outcome of checking a field's text: valid, or the reason it is not.
 */
public final class ValidationResult
{
	/**
	 * Validity rests on null alone: any non-null message, even an empty one, means invalid.
	 */
	private final String message;

	/**
	 * @param message why the text is not valid, or null if it is valid
	 */
	public ValidationResult(String message)
	{
		this.message = message;
	}

	public boolean isValid()
	{
		return message == null;
	}

	/**
	 * Returns why the text is not valid, or null.
	 */
	public String getMessage()
	{
		return message;
	}
}
