package bratenia.ccma.gui.processor;

import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.core.ui.status.StatusLabel;
import bratenia.ccma.gui.Messages;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * The form of a processing page: the controls that make the page's operation, a message bar for input errors, and
 * the action button that applies the operation last checked by {@link #canApply}.
 *
 * @param <T> the operation the page makes
 */
public abstract class PageForm<T extends Action> extends PageContent
{
	private final ProcessingPage<T> page;
	private final StatusLabel messageBar = new StatusLabel();
	private final Button actionButton = new Button(Messages.processingPageApplyButtonText$);
	private T checked;

	protected PageForm(ProcessingPage<T> page)
	{
		this.page = page;
		messageBar.setWrapText(true);
		actionButton.setId("apply");
		// Applies the value last passed to canApply. Before any check it reapplies the page's
		// current value. setValue still skips an empty operation or a missing spectrum.
		actionButton.setOnAction(event -> page.setValue(checked != null ? checked : page.getValue(), true));
		setBottom(new VBox(6, messageBar, actionButton));
	}

	/** Releases the form's hold on its page. */
	public void dispose()
	{
		// The handler lambda captures the page, so the button keeps it reachable until the handler
		// is cleared.
		actionButton.setOnAction(null);
	}

	public ProcessingPage<T> getPage()
	{
		return page;
	}

	public StatusLabel getMessageBar()
	{
		return messageBar;
	}

	public void clearMessage()
	{
		messageBar.clear();
	}

	public Button getActionButton()
	{
		return actionButton;
	}

	/**
	 * @param value the operation the form's input makes; the action button applies it
	 * @return whether it can be applied: the document has a spectrum and the operation changes it
	 */
	protected boolean canApply(T value)
	{
		// The value is recorded even when the result is false, so the button applies this value
		// and not an older one.
		checked = value;
		// Both conditions are read on every check. Opening or closing a spectrum changes the
		// answer only on the next call.
		return page.getOwner().getDocument().getSpectrum() != null && !value.isEmpty();
	}
}
