package bratenia.ccma.core.analysis;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.Set;
import java.util.TreeSet;

/**
 * Moves the cluster shifts of a profile: by a ppm amount, and back by what a change of the spectrum's pH moves
 * pH-dependent compounds, so that their clusters stay where they were placed.
 */
public final class PhaseShifter
{
	private PhaseShifter()
	{
	}

	/**
	 * @param spectrum the spectrum, at the pH the profile's shifts were made at
	 * @param profile the profile; it is not changed
	 * @param ph the new pH of the spectrum
	 * @param ppm the amount every cluster is moved by
	 * @return a copy of the profile with the shifts of every cluster of its compounds moved
	 */
	public static MetaProfile shift(Spectrum spectrum, MetaProfile profile, double ph, double ppm)
	{
		// All changes go to this copy; the caller's profile is never written.
		MetaProfile shifted = new MetaProfile(profile);
		// This is the pH the profile's shifts were made at. Each compound's pH movement is
		// measured from it.
		double before = spectrum.getPh().getValue();
		for (ClusterKey key : profile.activeKeys())
		{
			AlignmentSettings settings = CompoundRegistry.getInstance().load(key);
			// A compound not in the registry gets no pH correction. Example: offset 0.02 at the
			// old pH and 0.05 at the new gives phMove 0.03. A shift of 3.00 moved by ppm 0.1
			// becomes 3.07.
			double phMove = settings == null ? 0 : settings.phOffset(ph) - settings.phOffset(before);
			// These are the clusters with readings in the profile plus those the compound's
			// settings define; the set lists each once.
			Set<AlignmentSpec> clusters = new TreeSet<>(profile.readingsFor(key).keySet());
			if (settings != null)
				clusters.addAll(CompoundClusters.specsOf(settings));
			for (AlignmentSpec spec : clusters)
			{
				ChemicalShift old = profile.getShift(spec);
				// The automatic and locked flags are carried over unchanged, so locked clusters
				// are moved as well.
				shifted.setShift(spec, ChemicalShift.create(old.getValue() + ppm - phMove, old.isAutomatic(), old.isLocked()));
			}
		}
		return shifted;
	}
}
