package bratenia.ccma.base.data.spectrum.operations;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.desktop.FidUtils;

/**
 * Line broadening: the FID is multiplied by a decaying exponential (apodization), which widens each line by the
 * broadening in Hz.
 */
public final class Broadening extends Action
{
	private final double value;
	private final SpectrumHeader header;

	/**
	 * @param value the broadening in Hz
	 * @param header the acquisition parameters of the spectrum it is for
	 */
	public Broadening(double value, SpectrumHeader header)
	{
		super("Line Broadening");
		this.value = value;
		this.header = header;
	}

	/** @return the broadening in Hz */
	public double getValue()
	{
		return value;
	}

	public String getName()
	{
		// This is Action's own toString, so the name leaves out the value that toString here
		// appends.
		return super.toString();
	}

	/** A broadening of no Hz, or a negative one (a target below the spectrum's own line width), changes nothing. */
	@Override
	public boolean isEmpty()
	{
		return value <= 0;
	}

	@Override
	public void apply(Spectrum spectrum)
	{
		// The sweep width comes from the header given at construction, so that header must belong
		// to the spectrum passed in.
		FidUtils.applyApodization(spectrum.getFid(), header.getSweepWidth(), value);
		spectrum.update(false, true);
	}

	@Override
	public String toString()
	{
		return getName() + " " + value + " Hz";
	}
}
