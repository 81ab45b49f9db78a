package bratenia.ccma.profiler.core;

import bratenia.ccma.model.profile.data.key.ClusterKey;

/**
 * Receives the Profiler model's changes as the {@link Lookup} reports them: the whole model, the
 * selection, or one compound of a profile.
 */
public abstract class ModelListenerBase
{
	/** The document, its spectrum or its profile changed. */
	public void modelChanged()
	{
		// nothing
	}

	/** The selected compounds, clusters or region changed. */
	public void selectionChanged()
	{
		// nothing
	}

	/**
	 * One compound's entry in a profile changed.
	 *
	 * @param key the compound
	 * @param metaprofile true if the main profile changed
	 */
	public void clusterChanged(ClusterKey key, boolean metaprofile)
	{
		// nothing
	}
}
