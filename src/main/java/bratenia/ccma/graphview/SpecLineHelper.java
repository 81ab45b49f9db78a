/*
 * Label layer that shows ids taken from the metadata tag SPEC_LINE_ID.
 */
package bratenia.ccma.graphview;

import bratenia.ccma.core.ui.common.labels.IdLabelLayer;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;

final class SpecLineHelper extends IdLabelLayer {

	public SpecLineHelper(BatchContext host) {
		super(host);

		this.setIdKey(Metadata.Tag.SPEC_LINE_ID);
	}
}
