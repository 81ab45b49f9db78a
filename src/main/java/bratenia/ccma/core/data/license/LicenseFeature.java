package bratenia.ccma.core.data.license;

/**
 * Features a licence may restrict; {@code FeatureDialogs} explains each one when it is refused.
 */
public enum LicenseFeature
{
	/**
	 * Each constant is a feature a licence can refuse. Code that checks a licence names one of
	 * these.
	 */
	PROFILER_RESTRICTED_FITTING,
	PROCESSOR_SAVE
}
