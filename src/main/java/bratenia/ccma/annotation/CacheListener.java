/*
 * Callback interface that the store classes call after their contents change, passing the old and
 * new values and the store's enabled state at the time of firing; NoOpListener gives empty bodies
 * for all of them.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Profile;

import java.util.Set;
import java.util.UUID;

/**
 * Interface providing notifications for changes on the {@link AnnotationStore},
 * its subclasses, and their contents.
 */

public interface CacheListener {
	public void activeChanged(ClusterKey key, boolean active, boolean enabled);
	/**
	 * The set may be empty, since moveStaleEntries fires even when no UUID was updated.
	 */
	public void uuidsUpdated(Set<UUID> uuids, boolean enabled);
	/**
	 * Fired only when the reading actually changed; a missing entry arrives as ChemicalShift.ZERO,
	 * never null.
	 */
	public void readingChanged(AlignmentSpec spec, ChemicalShift was,
		ChemicalShift now, boolean enabled);
	/**
	 * Fired only on a real change; an absent entry arrives as Profile.EMPTY, never null.
	 */
	public void valueChanged(AlignmentSpec spec, Profile was, Profile now,
		boolean enabled);
	public void statusChanged(ClusterKey key, Classification was,
		Classification now, boolean enabled);
	public void factorChanged(ClusterKey key, Double was, Double now,
		boolean enabled);
	public void scoreChanged(ClusterKey key, Double was, Double now,
		boolean enabled);
	public void annotationsChanged(ClusterKey key, Annotations was,
		Annotations now, boolean enabled);
	public void updatingChanged(boolean enabled);
}
