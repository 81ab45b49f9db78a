package bratenia.ccma.core.model.fit;

/**
 * How a compound's clusters are fitted.
 */
public enum PeakMode
{
	PEAK_BASED;

	/** @return the mode of that name, or null if there is none */
	public static PeakMode fromString(String name)
	{
		for (PeakMode mode : values())
		{
			// Null and surrounding blanks are tolerated, and case is ignored, e.g. " peak_based "
			// matches.
			if (mode.name().equalsIgnoreCase(name == null ? "" : name.trim()))
				return mode;
		}
		return null;
	}
}
