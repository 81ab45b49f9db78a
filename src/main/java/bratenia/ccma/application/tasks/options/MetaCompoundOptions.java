package bratenia.ccma.application.tasks.options;

import java.util.Map;

/**
 * Options of opening a reference card: {@code new.metacompound} (Boolean) starts a new card.
 */
public class MetaCompoundOptions extends TaskOptions
{
	public MetaCompoundOptions(Map<String, Object> options)
	{
		super(options);
	}

	/** @return true to start a new card rather than open a file */
	public boolean isNewMetaCompound()
	{
		// A missing option, or any value but Boolean.TRUE (even the text "true"), counts as false.
		return Boolean.TRUE.equals(get("new.metacompound"));
	}
}
