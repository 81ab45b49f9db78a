package bratenia.ccma.core.ui.fonts;

/**
 * The fonts of the user interface.
 */
public final class Fonts
{
	/** The font family of the interface's text (JavaFX's default family). */
	public static final String FAMILY = "System";

	/**
	 * Constants only; never instantiated.
	 */
	private Fonts()
	{
	}
}
