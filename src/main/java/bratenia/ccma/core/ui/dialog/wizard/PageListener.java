package bratenia.ccma.core.ui.dialog.wizard;

/**
 * Told when a wizard page is shown again, so that the page can check its input against the model.
 */
public interface PageListener
{
	/**
	 * Also called when the page turns busy or idle.
	 */
	void onChange();
}
