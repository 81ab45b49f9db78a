package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

/**
 * One page of a wizard ({@link PageHost}): it edits part of the host's model, says whether its input is valid, and
 * may show a message.
 */
public abstract class ConfigurablePage<M extends WizardModel> extends StackPane
{
	private final String key;
	private final PageHost<M> host;
	private String summary;
	/**
	 * Valid by default, so a page without checks lets the user go on.
	 */
	private boolean valid = true;
	private boolean busy;
	private StatusMessage message;
	private final List<PageListener> pageListeners = new ArrayList<>();

	/**
	 * @param key the page's key, by which pages name the page that follows them
	 * @param summary the heading shown above the page
	 */
	protected ConfigurablePage(String key, PageHost<M> host, String summary)
	{
		this.key = key;
		this.host = host;
		this.summary = summary;
		setPadding(new Insets(12));
	}

	public String getKey()
	{
		return key;
	}

	public String getSummary()
	{
		return summary;
	}

	public PageHost<M> getHost()
	{
		return host;
	}

	/**
	 * Shows another heading above the page; null keeps the heading.
	 */
	protected void changeSummary(String summary)
	{
		if (summary != null)
			{
				this.summary = summary;
				// The host redraws only if this page is the one showing.
				host.pageChanged(this);
			}
	}

	/**
	 * Enables or disables the page's controls, as the input they choose is used or not.
	 */
	protected void setSourceEnabled(boolean enabled)
	{
		// Disabling the page disables every control in it.
		setDisable(!enabled);
	}

	/**
	 * Sets whether the page's input allows going on.
	 */
	public void setValid(boolean valid)
	{
		this.valid = valid;
		// Redraws the host's buttons on every call, even when the value is unchanged.
		host.pageChanged(this);
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Marks the page as busy with its work; the page's controls read it with {@link #isBusy()}, and its page
	 * listeners are told when it changes.
	 */
	protected void setBusy(boolean busy)
	{
		// Listeners are told only when the value really changes.
		if (this.busy != busy)
			{
				this.busy = busy;
				// Copied, so a listener may remove itself while being told.
				new ArrayList<>(pageListeners).forEach(PageListener::onChange);
			}
	}

	public boolean isBusy()
	{
		return busy;
	}

	/**
	 * Shows a message below the page, or none for null.
	 */
	public void setMessage(StatusMessage message)
	{
		this.message = message;
		host.pageChanged(this);
	}

	public void setMessage(String text, Severity severity)
	{
		setMessage(new StatusMessage(text, severity));
	}

	StatusMessage getMessage()
	{
		return message;
	}

	/**
	 * Returns the key of the page after this one, or null for the next page in order.
	 */
	protected String getNextPageKey()
	{
		// A key that matches no page makes this the last page, so Finish is offered instead of
		// Next.
		return null;
	}

	/**
	 * Called when the page is shown; refreshes it from the model.
	 */
	protected void startLoad()
	{
		refresh();
		// Listeners are told after refresh, so they see the page as loaded from the model.
		new ArrayList<>(pageListeners).forEach(PageListener::onChange);
	}

	/**
	 * Adds a listener told each time the page is shown, and when it becomes busy or idle.
	 */
	public void addPageListener(PageListener listener)
	{
		pageListeners.add(listener);
	}

	public void removePageListener(PageListener listener)
	{
		pageListeners.remove(listener);
	}

	/**
	 * Updates the page's controls from the model.
	 */
	protected void refresh()
	{
		// pages with controls override this
	}

	/**
	 * Called when the user finishes the wizard on this page.
	 *
	 * @return whether the wizard may close now
	 */
	protected boolean finish()
	{
		// Returning false keeps the wizard open on this page.
		return true;
	}

	/**
	 * Called when the wizard closes; releases the page's listeners.
	 */
	protected void detach()
	{
		// Cleared, so a page shown again later starts without a message.
		message = null;
	}
}
