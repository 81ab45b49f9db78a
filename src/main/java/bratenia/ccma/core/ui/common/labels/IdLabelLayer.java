package bratenia.ccma.core.ui.common.labels;

import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;

import javafx.scene.control.Label;

/**
 * A label over a graph naming a line by an id of the document: the id its key reads from the model, shown
 * again whenever the document or its file changes.
 */
public class IdLabelLayer extends Label
{
	private final Metadata metadata;
	/**
	 * Kept in a field so dispose removes the same instance that was added.
	 */
	private final ModelListener listener = key -> refresh();
	private Metadata.Tag idKey;

	public IdLabelLayer(BatchContext host)
	{
		metadata = host.getMetadata();
		// Clicks pass through the label to the graph beneath.
		setMouseTransparent(true);
		// Only a change of the source file or of the spectrum shows the id again.
		metadata.addListener(listener, Metadata.Key.SOURCE, Document.Property.SPECTRUM);
	}

	/** @param key which id of the document the label shows */
	public void setIdKey(Metadata.Tag key)
	{
		idKey = key;
		refresh();
	}

	private void refresh()
	{
		// Without a key the label is blank.
		setText(idKey == null ? "" : idKey.of(metadata));
	}

	/** Stops following the model; the label is no longer used. */
	public void dispose()
	{
		metadata.removeListener(listener);
	}
}
