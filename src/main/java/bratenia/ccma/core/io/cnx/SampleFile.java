package bratenia.ccma.core.io.cnx;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a .cnx document: sample information, the spectrum, and its profiles (index 0 is the
 * main profile).
 */
public final class SampleFile
{
	private final SampleInfo info;
	private final Spectrum spectrum;
	private final ArrayList<MetaProfile> profiles;

	public SampleFile(SampleInfo info, Spectrum spectrum, List<MetaProfile> profiles)
	{
		Preconditions.checkNotNull(info);
		Preconditions.checkNotNull(spectrum);
		// At least one profile is required, so profile() always has an index 0. A null list throws
		// NullPointerException here.
		Preconditions.checkArgument(!profiles.isEmpty());
		this.info = info;
		this.spectrum = spectrum;
		// The list is copied, so later changes to the caller's list do not reach this object.
		// profiles() returns this copy itself, so changes made through it do.
		this.profiles = new ArrayList<>(profiles);
	}

	public SampleFile(SampleInfo info, Spectrum spectrum, MetaProfile profile)
	{
		this(info, spectrum, List.of(profile));
	}

	public SampleInfo info()
	{
		return info;
	}

	public Spectrum spectrumData()
	{
		return spectrum;
	}

	/** @return the profiles, main profile first */
	public ArrayList<MetaProfile> profiles()
	{
		return profiles;
	}

	/** @return the main profile */
	public MetaProfile profile()
	{
		return profiles.get(0);
	}
}
