package bratenia.ccma.ui;

import bratenia.ccma.ui.status.ValidationState;

/**
 * What a preferences page works with: the dialog showing it and the dialog's validation state.
 */
public final class PreferencesContext
{
	private final PreferencesView view;
	private final ValidationState validationState;

	/**
	 * PreferencesView passes itself from inside its own constructor. A panel that uses the view
	 * while being created sees a dialog that is not yet finished.
	 */
	public PreferencesContext(PreferencesView view, ValidationState validationState)
	{
		this.view = view;
		this.validationState = validationState;
	}

	/**
	 * Returns the dialog showing the page, or null if none does.
	 */
	public PreferencesView getView()
	{
		return view;
	}

	public ValidationState getValidationState()
	{
		return validationState;
	}
}
