package bratenia.ccma.annotation;

import bratenia.ccma.spec.Cache;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.utils.checks.Checks;
import bratenia.utils.thread.IThunk;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This class extends {@link AnnotationStore} by adding the {@link UUID} related
 * methods. {@link #replacedKeysByUuid} is a {@link Map} of {@link ClusterKey}s keyed
 * by their associated {@link UUID}.
 */

public abstract class DeviceRegistry extends AnnotationStore {
	/**
	 * A {@link Map} of {@link ClusterKey}s by their {@link UUID}s.
	 */
	private final Map<UUID, ClusterKey> replacedKeysByUuid = Maps.newHashMap();

	/**
	 * Move the stored entries of every {@link ClusterKey} whose {@link UUID}
	 * now maps to a different {@link ClusterKey} in the cache.
	 * 
	 * @return The number of {@link UUID}s that were updated.
	 */
	public int updateAll() {
		// A null collection makes moveStaleEntries select every UUID.
		return updateUuids(null);
	}

	/**
	 * Move the stored entries of the {@link ClusterKey}s with the given
	 * {@link UUID}s that now map to a different {@link ClusterKey} in the cache.
	 * 
	 * @param uuids
	 *          {@link UUID}s to update; {@code null} or empty to update all.
	 * @return The number of {@link UUID}s that were updated.
	 */
	public int updateUuids(final Collection<UUID> uuids) {
		final String flag = "updating-uuids";
		// The flag stays set for the whole move and is cleared in finally, even when the move
		// throws.
		setFlag(flag, true);

		try {
			// moveStaleEntries checks that it runs on the graphics thread, so callers on other
			// threads hand the work to an IThunk.
			if (Checks.isGraphicsThread()) {
				return moveStaleEntries(uuids);
			} else {
				return new IThunk<Integer>() {
					@Override
					public Integer compute() {
						return moveStaleEntries(uuids);
					}
				}.execute();
			}
		} finally {
			setFlag(flag, false);
		}
	}

	/**
	 * Move the stored entries of stale {@link ClusterKey}s to their current
	 * {@link ClusterKey}s. This method requires that it is called from the
	 * UI Thread.
	 * 
	 * @param uuids
	 *          {@link UUID}s to update; <b>if empty update all</b>.
	 * @return The number of {@link UUID}s that were updated.
	 */
	private int moveStaleEntries(Collection<UUID> uuids) {
		Checks.checkThread(true);

		Map<UUID, ClusterKey> patches = Maps.newHashMap();
		Cache cacheMap = CompoundRegistry.getInstance();

		// a null or empty collection selects every UUID
		//
		boolean includeAll = (uuids == null || uuids.isEmpty());

		// patch potential [uuid=>ClusterKey] entries in classifications
		//
		for (ClusterKey key : getAllStates().keySet()) {
			if ((includeAll || uuids.contains(key.getUuid()))) {
				ClusterKey alt = cacheMap.getClusterKey(key.getUuid());
				if (null != alt && !alt.equals(key)) {
					assert alt.getUuid().equals(key.getUuid());
					patches.put(key.getUuid(), key);

					// move it to the new key and reset the old one
					//
					setState(alt, getState(key));
					setState(key, Classification.DEFAULT);
				}
			}
		}

		// patch potential [uuid=>ClusterKey] entries in readings
		//
		for (AlignmentSpec spec : snapshotReadings().keySet()) {
			ClusterKey key = spec.getClusterKey();
			if ((includeAll || uuids.contains(key.getUuid()))) {
				ClusterKey alt = cacheMap.getClusterKey(key.getUuid());
				if (null != alt && !alt.equals(key)) {
					assert alt.getUuid().equals(key.getUuid());
					patches.put(key.getUuid(), key);

					// The reading keeps its alignment index and only the cluster key changes.
					int newAlignment = spec.getIndex();
					ChemicalShift value = getShift(spec);
					// The old reading is cleared first, so it is dropped entirely when the new
					// cluster has no rule or its rule rejects the index.
					setShift(spec, ChemicalShift.ZERO);

					// carry the reading over only if the new cluster's rule
					// accepts the alignment
					ChannelRule channelRule = cacheMap.get(alt);
					if (channelRule != null && channelRule.isEnabled(newAlignment)) {
						setShift(new AlignmentSpec(alt, newAlignment), value);
					}

				}
			}
		}

		// patch potential [uuid=>ClusterKey] entries in annotations
		//
		for (ClusterKey key : getAllAnnotations().keySet()) {
			if (includeAll || uuids.contains(key.getUuid())) {
				ClusterKey alt = cacheMap.getClusterKey(key.getUuid());
				if (null != alt && !alt.equals(key)) {
					assert alt.getUuid().equals(key.getUuid());
					patches.put(key.getUuid(), key);

					// move it to the new key and clear the old one
					//
					setAnnotations(alt, getAnnotations(key));
					setAnnotations(key, Annotations.NONE);
				}
			}
		}

		Set<UUID> updated = Sets.newHashSet();

		// record the replaced ClusterKeys by UUID
		synchronized (replacedKeysByUuid) {
			Set<UUID> keys = patches.keySet();
			for (UUID uuid : keys) {
				if (replacedKeysByUuid.containsKey(uuid)) {
					// drop the record once the recorded key equals the
					// current key for this UUID again
					ClusterKey newKey = cacheMap.getClusterKey(uuid);
					if (replacedKeysByUuid.get(uuid).equals(newKey)) {
						replacedKeysByUuid.remove(uuid);
						updated.add(uuid);
					}
				} else {
					ClusterKey key = patches.get(uuid);
					replacedKeysByUuid.put(uuid, key);
					updated.add(uuid);
				}
			}
		}

		// notify listeners
		notifyUuidsUpdated(Collections.unmodifiableSet(updated));
		// The count is of UUIDs whose record was added or dropped, not of moved entries.
		return updated.size();
	}

	/**
	 * Get the recorded {@link ClusterKey} for a {@link UUID}.
	 * 
	 * @param uuid
	 *          {@link UUID}.
	 * @return {@link ClusterKey}.
	 */
	public ClusterKey getReplacedKey(UUID uuid) {
		// A null uuid throws. An unrecorded uuid returns null.
		Preconditions.checkNotNull(uuid);

		ClusterKey result;
		synchronized (replacedKeysByUuid) {
			result = replacedKeysByUuid.get(uuid);
		}

		return result;
	}

	/**
	 * Get the number of recorded {@link UUID}s.
	 * 
	 * @return Read-only count.
	 */
	public int replacedKeyCount() {
		int result;
		synchronized (replacedKeysByUuid) {
			result = replacedKeysByUuid.size();
		}

		return result;
	}

	/**
	 * Clear the recorded {@link UUID}s.
	 */
	public void clearReplacedKeys() {
		Set<UUID> updated;
		synchronized (replacedKeysByUuid) {
			// The keys are copied before clear() so listeners still receive the set that was
			// dropped.
			updated = Sets.newHashSet(replacedKeysByUuid.keySet());
			replacedKeysByUuid.clear();
		}

		notifyUuidsUpdated(updated);
	}

	private void notifyUuidsUpdated(Set<UUID> uuids) {
		Preconditions.checkNotNull(uuids);
		getListeners().fire(receiver -> {
			receiver.uuidsUpdated(uuids, isEnabled());
		});
	}
}
