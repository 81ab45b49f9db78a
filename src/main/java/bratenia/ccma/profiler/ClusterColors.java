package bratenia.ccma.profiler;

import javafx.scene.paint.Color;

/**
 * Colours marking the state of a cluster in the Profiler's views.
 */
public final class ClusterColors
{
	/** A cluster whose shift is locked. */
	public static final Color LOCKED = Color.DARKRED;

	/** A cluster moved from its library position. */
	public static final Color TRANSFORMED = Color.DARKBLUE;

	/**
	 * Holds only constants, so the private constructor keeps it from being instantiated.
	 */
	private ClusterColors()
	{
	}
}
