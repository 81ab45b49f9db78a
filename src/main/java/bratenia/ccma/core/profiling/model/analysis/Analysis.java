package bratenia.ccma.core.profiling.model.analysis;

import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.events.ModelListener;

/**
 * A document seen as the analysis of one sample: its spectrum, the sample's information, and
 * notifications of changes to both.
 */
public interface Analysis extends Document
{
	/**
	 * The keys name the changes the listener is added for; the listener keeps being told until
	 * removeListener is called.
	 */
	void addListener(ModelListener listener, Object... keys);

	void removeListener(ModelListener listener);

	/** @return the notifier of changes to the spectrum's attributes */
	Peak getPeak();

	SampleInfo getSampleInfo();
}
