package bratenia.ccma.application.activation;

/**
 * STAND-IN for the licence server client, which cannot be had here. It always refuses: the
 * product is not activated, not licensed and not enabled, offers no experimental features, does
 * not suppress the welcome dialogs, is no benchtop edition and licenses a single CPU.
 */
public final class Activation
{
	private static final Activation INSTANCE = new Activation();

	private Activation()
	{
	}

	public static Activation getInstance()
	{
		return INSTANCE;
	}

	public boolean isActivated()
	{
		return false;
	}

	public boolean isLicensed()
	{
		return false;
	}

	public boolean isEnabled()
	{
		return false;
	}

	public boolean isExperimentalEnabled()
	{
		return false;
	}

	public boolean isWelcomeSuppressed()
	{
		return false;
	}

	public boolean isBenchtop()
	{
		return false;
	}

	public int getLicensedCpuCount()
	{
		return 1;
	}
}
