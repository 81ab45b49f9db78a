package bratenia.ccma.application.data.samples;

import java.util.Map;

/**
 * The inputs a welcome dialog's sample option passes to its action: the sample's resource name.
 */
public final class SampleArgs
{
	/** Key of the sample's resource name, under /samples/. */
	public static final String SAMPLE = "sample";

	private final Map<String, Object> inputs;

	public SampleArgs(Map<String, Object> inputs)
	{
		this.inputs = inputs;
	}

	/** @return the sample's resource name under /samples/ */
	public String getSample()
	{
		// A missing entry yields the text "null" rather than a null reference, so callers cannot
		// test for null here.
		return String.valueOf(inputs.get(SAMPLE));
	}
}
