package bratenia.ccma.profiler.drag;

import javafx.scene.input.DataFormat;

/**
 * Clipboard formats of the Profiler's drag and drop.
 */
public final class DragFormats
{
	/** A {@code Measurement} as JSON: frequency, label and the metaprofile XML bytes. */
	public static final DataFormat MEASUREMENT_FORMAT = new DataFormat("application/x-nmr-measurement+json");

	/**
	 * JavaFX rejects a second DataFormat with the same identifier, so this one is created once as
	 * a constant.
	 */
	private DragFormats()
	{
	}
}
