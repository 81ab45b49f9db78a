package bratenia.ccma.core.ui.controls.range.validation;

/**
 * Whether the value of an input control is acceptable.
 */
public interface Validity
{
	/**
	 * True if the control's value may be used as it stands.
	 */
	boolean isValid();
}
