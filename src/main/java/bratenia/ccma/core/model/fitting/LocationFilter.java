package bratenia.ccma.core.model.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.model.profile.data.key.ClusterKey;

/**
 * The location filter of one library compound in a profile: where its clusters are now (library centre
 * plus the profile's shift) and whether they were moved or locked.
 */
public final class LocationFilter
{
	private final AlignmentSettings settings;
	private final MetaProfile profile;

	public LocationFilter(AlignmentSettings settings, MetaProfile profile)
	{
		this.settings = settings;
		this.profile = profile;
	}

	public ClusterKey compound()
	{
		return settings.getKey();
	}

	/** @return the compound's id in the compound database */
	public long compoundId()
	{
		return settings.getCcid();
	}

	public PeakMode mode()
	{
		return settings.getFitStyle();
	}

	/** @return the centre in ppm of a cluster: its peaks' mean centre plus its shift */
	public double center(int cluster)
	{
		double sum = 0;
		int count = settings.getPeakCount(cluster);
		for (int i = 0; i < count; i++)
		{
			sum += settings.getPeakCenter(cluster, i);
		}
		// With no peaks this is 0/0, so the centre is NaN. E.g. peaks at 3.02 and 3.04 with a
		// shift of 0.01 give 3.04.
		return sum / count + profile.getShift(spec(cluster)).getValue();
	}

	public boolean isLocked(int cluster)
	{
		// Locking is read from the shift alone and does not depend on whether it is zero.
		return profile.getShift(spec(cluster)).isLocked();
	}

	public boolean isTransformed(int cluster)
	{
		// Any non-zero shift counts as moved, locked or not.
		return !profile.getShift(spec(cluster)).isZero();
	}

	private AlignmentSpec spec(int cluster)
	{
		return new AlignmentSpec(compound(), cluster);
	}
}
