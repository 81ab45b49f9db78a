package bratenia.ccma.ui.processor;

import bratenia.ccma.common.fx.color.ColorPicker;
import bratenia.ccma.ui.PreferencePage;
import bratenia.ccma.ui.PreferencesContext;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;

/**
 * A page of the preferences dialog: loads its settings from the configuration, checks its input and saves it.
 */
public abstract class PreferencePanel extends StackPane
{
	private final PreferencesContext context;
	private final PreferencePage page;

	protected PreferencePanel(PreferencesContext context, PreferencePage page)
	{
		this.context = context;
		this.page = page;
	}

	/**
	 * Creates the panel of the given page with its stored settings loaded.
	 */
	public static PreferencePanel create(PreferencesContext context, PreferencePage page)
	{
		// Every page gives a ProcessorPanel, as PROCESSOR is the only page.
		PreferencePanel panel = new ProcessorPanel(context);
		// Settings are loaded after construction, so the subclass's fields are set before
		// loadSettings runs.
		panel.loadSettings();
		return panel;
	}

	public PreferencesContext getContext()
	{
		return context;
	}

	public PreferencePage getPage()
	{
		return page;
	}

	/**
	 * Stores the panel's input in the configuration.
	 */
	public abstract void saveSettings();

	/**
	 * Releases the panel's controls when the dialog closes.
	 */
	public abstract void releaseTabs();

	/**
	 * Shows the stored settings.
	 */
	protected abstract void loadSettings();

	/**
	 * The colour picker of a preferences panel.
	 */
	public static class PanelColorPicker extends ColorPicker
	{
		public PanelColorPicker()
		{
			getPicker().setPrefWidth(120);
		}
	}

	/**
	 * A choice of a count from 1 to 10.
	 */
	public static class CountComboBox extends ComboBox<Integer>
	{
		public CountComboBox()
		{
			// Items run from 1 to 10 inclusive. No value is selected until one is set.
			for (int i = 1; i <= 10; i++)
				{
					getItems().add(i);
				}
		}
	}
}
