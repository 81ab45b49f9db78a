package bratenia.ccma.spec;

import bratenia.ccma.core.io.oddjob.beans.CompoundletData;
import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.utils.range.Range;

import java.util.Date;
import java.util.UUID;

/**
 * A compound of the library as its header describes it: key, names, acquisition conditions, number of
 * clusters and fit style.
 */
public class ChannelRule
{
	private final CompoundletData data;
	private final ClusterKey key;

	protected ChannelRule(CompoundletData data)
	{
		this.data = data;
		// The key is built once, from the UUID, save date and display name in the data.
		key = new ClusterKey(data.getUuid(), data.getLastSaveDateMs(), data.getDisplayName());
	}

	public ClusterKey getKey()
	{
		return key;
	}

	public UUID getUuid()
	{
		return key.getUuid();
	}

	public String getName()
	{
		return data.getDisplayName();
	}

	/** @return when the compound was last saved to the library */
	public Date getModified()
	{
		// A new Date is built on each call, so callers can change it without affecting the key.
		return new Date(key.getLastSaveDateMs());
	}

	public String getAuthor()
	{
		return data.getAuthor();
	}

	public String getComment()
	{
		return data.getComment();
	}

	/** @return the compound's ID in the compound database */
	public long getCcid()
	{
		// The ID is kept as a long here; Keys narrows it to int.
		return data.getCcid();
	}

	public int getClusterCount()
	{
		return data.getNumClusters();
	}

	/** @return whether the compound has a cluster of that index */
	public boolean isEnabled(int cluster)
	{
		// Valid indexes run from 0 to getClusterCount() - 1. A compound with no clusters enables
		// none.
		return cluster >= 0 && cluster < getClusterCount();
	}

	/** @return the fit style, {@link PeakMode#PEAK_BASED} if the file names none that is known */
	public PeakMode getFitStyle()
	{
		PeakMode mode = PeakMode.fromString(data.getFitStyle());
		return mode != null ? mode : PeakMode.PEAK_BASED;
	}

	public double getMagnetFrequencyMHz()
	{
		return data.getMagnetFrequencyMHz();
	}

	public String getPulseSequence()
	{
		return data.getPulseSequence();
	}

	public String getNucleusType()
	{
		return data.getNucleusType();
	}

	public String getSolventType()
	{
		return data.getSolventType();
	}

	/** @return the index of the library's reference set the compound belongs to: its spectrometer frequency in MHz */
	public int getIndex()
	{
		// Rounded to the nearest MHz: 599.8 and 600.4 both give set 600.
		return (int) Math.round(getMagnetFrequencyMHz());
	}

	/** @return whether the compound can be fitted: it has clusters */
	public boolean isActive()
	{
		return getClusterCount() > 0;
	}

	/** @return the pH range the compound's reference spectrum is valid in */
	public Range getValidPh()
	{
		return new Range(data.getValidPHLow(), data.getValidPHHigh());
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
