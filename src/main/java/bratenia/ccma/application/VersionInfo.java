package bratenia.ccma.application;

/**
 * The product's name and version.
 */
public final class VersionInfo
{
	private static final String PRODUCT = "Bratenia NMR Suite";
	private static final String VERSION = "27.0";

	private VersionInfo()
	{
	}

	public static String getProductName()
	{
		return PRODUCT;
	}

	/** @return product name and version, as error reports quote it */
	public static String getVersionText()
	{
		// The product name, one space, then the version string.
		return PRODUCT + " " + VERSION;
	}
}
