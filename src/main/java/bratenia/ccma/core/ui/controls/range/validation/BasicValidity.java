package bratenia.ccma.core.ui.controls.range.validation;

/**
 * The plain validities: acceptable or not.
 */
public enum BasicValidity implements Validity
{
	VALID, INVALID;

	@Override
	public boolean isValid()
	{
		// Only VALID counts as acceptable.
		return this == VALID;
	}
}
