package bratenia.ccma.core.app.document;

import bratenia.ccma.core.data.spectrum.Spectrum;

/**
 * A document of a program window holding one spectrum; edits mark it modified.
 */
public interface Document
{
	/** Parts of a document reported in change notifications. */
	enum Property
	{
		/**
		 * This is the only property. CompoundSetView treats it as a newly opened document and
		 * resets its selection.
		 */
		SPECTRUM
	}

	Spectrum getSpectrum();

	void setModified(boolean modified);
}
