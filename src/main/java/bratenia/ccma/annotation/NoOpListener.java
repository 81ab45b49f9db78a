package bratenia.ccma.annotation;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Profile;

import java.util.Set;
import java.util.UUID;

/**
 * Stub class for listening to changes on the {@link AnnotationStore}, its
 * subclasses, and their contents.
 * Convenience to avoid implementing all methods in
 * {@link CacheListener}.
 * 
 * @see CacheListener
 */

public class NoOpListener implements CacheListener {
	/**
	 * Subclass this and override only the callbacks you need. Every method here ignores its
	 * arguments.
	 */
	public NoOpListener() {
		// nothing
	}

	/**
	 * Each no-op accepts any argument, including null, without checking it.
	 */
	@Override
	public void activeChanged(ClusterKey key, boolean active, boolean enabled) {
		// do nothing
	}

	@Override
	public void uuidsUpdated(Set<UUID> uuids, boolean enabled) {
		// do nothing
	}

	@Override
	public void statusChanged(ClusterKey key, Classification before,
		Classification now, boolean enabled)
	{
		// do nothing
	}

	@Override
	public void updatingChanged(boolean enabled) {
		// do nothing
	}

	@Override
	public void readingChanged(AlignmentSpec alignmentSpec,
		ChemicalShift before, ChemicalShift now, boolean enabled)
	{
		// do nothing
	}

	@Override
	public void annotationsChanged(ClusterKey key, Annotations before,
		Annotations after, boolean enabled)
	{
		// do nothing
	}

	@Override
	public void factorChanged(ClusterKey key, Double before, Double now,
		boolean enabled)
	{
		// do nothing
	}

	@Override
	public void scoreChanged(ClusterKey key, Double before, Double now,
		boolean enabled)
	{
		// do nothing
	}

	@Override
	public void valueChanged(AlignmentSpec spec, Profile before,
		Profile after, boolean enabled)
	{
		// do nothing
	}
}
