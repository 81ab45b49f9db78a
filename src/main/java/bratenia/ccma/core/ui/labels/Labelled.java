package bratenia.ccma.core.ui.labels;

/**
 * Something shown to the user under a label, such as a choice in a menu.
 */
public interface Labelled
{
	/** @return the text shown for it */
	String getLabel();
}
