package bratenia.ccma.core.analysis;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;

/**
 * Imports the profile chosen in a batch configuration into a profile of a file: each compound of the source
 * replaces the target's, optionally after wiping the target, without the locks and peak annotations the configuration
 * removes.
 */
public final class ProfileImporter
{
	private ProfileImporter()
	{
	}

	/**
	 * @param config the batch configuration: its first profile is the source
	 * @param target the profile imported into; it is not changed
	 * @param spectrum the target's spectrum, whose pH the source's shifts are moved to from the source spectrum's
	 * @return the imported profile; a copy of the target if the configuration holds no profile
	 */
	public static MetaProfile import_(BatchEditConfig config, MetaProfile target, Spectrum spectrum)
	{
		// With wiping on, the import starts from an empty profile; otherwise it starts from a copy
		// of the target.
		MetaProfile result = config.isWipeProfileBeforeImporting() ? new MetaProfile() : new MetaProfile(target);
		// With no source profile, the result is a plain copy of the target, even when wiping is
		// configured.
		if (config.getProfiles().isEmpty())
			return new MetaProfile(target);
		// Without an ideal spectrum, the source is copied as is. Otherwise its shifts are moved
		// from that spectrum's pH to the target spectrum's pH, with no extra ppm move.
		MetaProfile source = config.getIdealTransformsSpectrum() == null ? new MetaProfile(config.getProfiles().get(0))
			: PhaseShifter.shift(config.getIdealTransformsSpectrum(), config.getProfiles().get(0),
				spectrum.getPh().getValue(), 0.0);
		for (ClusterKey key : source.activeKeys())
		{
			result.snapshotLocation(key);
			// Restoring the source's snapshot replaces the result's data for this compound with
			// the source's.
			result.restoreLocation(source.snapshotLocation(key));
			Classification state = result.getState(key);
			// Only the lock is dropped; the value and the automatic flag are kept. These options
			// run after the restore, so they act on the imported data.
			if (config.isRemoveConcLocksWhenImporting() && state.isLocked())
				result.setState(key, Classification.of(state.getValue(), state.isAutomatic(), false));
			// Locks are cleared on every cluster of this compound that has a reading in the
			// result.
			if (config.isRemoveTransformsLocksWhenImporting())
				for (AlignmentSpec spec : result.readingsFor(key).keySet())
					result.setShift(spec, ChemicalShift.withLocked(result.getShift(spec), false));
			if (config.isRemovePeakAnnotationsWhenImporting())
				result.setAnnotations(key, result.getAnnotations(key).withPeakAnnotated(false));
		}
		return result;
	}
}
