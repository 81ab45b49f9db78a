package bratenia.ccma.ui;

/**
 * The pages of the preferences dialog.
 */
public enum PreferencePage
{
	/**
	 * The only page. toString returns its title for display.
	 */
	PROCESSOR("Processor");

	private final String title;

	private PreferencePage(String title)
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
