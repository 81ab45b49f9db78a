package bratenia.ccma.core.ui.steps;

/**
 * Something that names a step by a key (the step's display label).
 */
public interface StepKeyProvider
{
	/**
	 * The same text is both the step's key and its label, so changing one changes the other.
	 */
	String getStepKey();
}
