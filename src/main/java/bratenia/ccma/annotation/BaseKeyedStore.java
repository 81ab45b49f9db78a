package bratenia.ccma.annotation;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Profile;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Store of {@link Profile} values keyed by {@link AlignmentSpec}.
 */

abstract class BaseKeyedStore extends ScoreStore {

	/**
	 * Every read and write of this map locks on the map itself. Empty profiles are never stored,
	 * so each entry holds a non-empty value.
	 */
	private final TreeMap<AlignmentSpec, Profile> entries =
		new TreeMap<AlignmentSpec, Profile>();

	protected BaseKeyedStore() {
		// nothing
	}

	/**
	 * Sets the {@link Profile} for the specified {@link AlignmentSpec}.
	 * A {@code null} value is treated as {@link Profile#EMPTY}. If
	 * {@link Profile#isEmpty()}, remove the entry from the underlying map.
	 * Listeners are notified when the value changes.
	 * 
	 * @param alignmentSpec
	 *          {@link AlignmentSpec}, must not be {@code null}.
	 * @param value
	 *          {@link Profile} for the specified {@code alignmentSpec}.
	 */
	public final void setValue(AlignmentSpec alignmentSpec, Profile value) {
		// A null value becomes EMPTY before the key is checked, so a null value clears the entry
		// the same way EMPTY does.
		Profile localValue = null != value ? value : Profile.EMPTY;
		Preconditions.checkNotNull(alignmentSpec);

		int isDirty = 0;
		Profile was;
		Profile now;
		// The old value is read and the map updated under one lock, so was and now describe the
		// same change.
		synchronized (entries) {
			was = entries.get(alignmentSpec);
			was = null != was ? was : Profile.EMPTY;
			now = localValue;

			// Setting a value equal to the current one changes nothing and fires no notification.
			// EMPTY on an absent key is such a no-op.
			isDirty = (!now.equals(was)) ? 0x1 : 0x0;
			if ((isDirty & 0x1) > 0) {
				// Removing instead of storing EMPTY keeps the non-empty rule that getValue
				// asserts.
				if (now.isEmpty()) {
					entries.remove(alignmentSpec);
				} else {
					entries.put(alignmentSpec, now);
				}
			}
		}

		// This runs outside the lock, so listeners are never called while the map is locked. The
		// cluster is invalidated before listeners hear of the change.
		if ((isDirty & 0x1) > 0) {
			// the value changed -- invalidate the associated cluster
			//
			onChanged(alignmentSpec.getClusterKey());
			notifyChanged(alignmentSpec, was, now);
		}
	}

	/**
	 * Getter for the {@link Profile} of the specified {@link AlignmentSpec}.
	 * 
	 * @param alignmentSpec
	 *          {@link AlignmentSpec}
	 * 
	 * @return {@link Profile}, {@link Profile#EMPTY} if there is none.
	 */
	public final Profile getValue(AlignmentSpec alignmentSpec) {
		// A null or absent spec yields EMPTY rather than an exception.
		Profile result = Profile.EMPTY;

		synchronized (entries) {
			Profile entry;
			if (null != alignmentSpec && null != (entry = entries.get(alignmentSpec))) {
				assert !entry.isEmpty(); // values representing default are removed
				result = entry;
			}
		}

		return result;
	}

	/**
	 * Replace all profile values in {@link #entries}
	 * using the replacement values from the specified
	 * {@link Map}. When {@code replacement} is {@code null}, all entries
	 * are reset to default.
	 * 
	 * @param replacement
	 *          {@link java.util.Map} of profiles.
	 */
	public final void replaceAll(final Map<AlignmentSpec, Profile> replacement) {
		// Each setValue locks on its own, so other threads may interleave between entries. Pairs
		// with a null key or null value are skipped, so their existing keys are reset to EMPTY. An
		// EMPTY replacement value removes its key.
		Checks.run(() -> {
			Set<AlignmentSpec> alignmentSpecs;

			// pull current set of entries whose values are to be replaced
			//
			synchronized (entries) {
				alignmentSpecs = new TreeSet<AlignmentSpec>(entries.keySet());
			}

			if (null != replacement) {
				for (AlignmentSpec alignmentSpec : replacement.keySet()) {
					Profile value = replacement.get(alignmentSpec);
					if (null != alignmentSpec && null != value) {
						setValue(alignmentSpec, value);
						alignmentSpecs.remove(alignmentSpec);
					}
				}
			}

			// set anything that is not in the now-replaced set of keys to default
			//
			for (AlignmentSpec alignmentSpec : alignmentSpecs) {
				setValue(alignmentSpec, Profile.EMPTY);
			}
		});
	}

	/**
	 * Put all profile entries from the specified {@link Map}
	 * into this store. Do nothing when
	 * {@code valuesMap} is {@code null}.
	 * 
	 * @param valuesMap
	 *          {@link Map} of profiles to add.
	 */
	public final void putAll(final Map<AlignmentSpec, Profile> valuesMap) {
		// Existing keys absent from valuesMap keep their values. Pairs with a null key or null
		// value are skipped.
		Checks.run(() -> {
			// keys not in specified map are not removed
			//
			Set<AlignmentSpec> alignmentSpecs;
			synchronized (entries) {
				alignmentSpecs = new TreeSet<AlignmentSpec>(entries.keySet());
			}

			if (null != valuesMap) {
				for (AlignmentSpec alignmentSpec : valuesMap.keySet()) {
					Profile value = valuesMap.get(alignmentSpec);
					if (null != alignmentSpec && null != value) {
						setValue(alignmentSpec, value);
						alignmentSpecs.remove(alignmentSpec);
					}
				}
			}
		});
	}

	/**
	 * Take a snapshot of all of the profiles.
	 * 
	 * @return {@link SortedMap} of profiles.
	 */
	public final SortedMap<AlignmentSpec, Profile> snapshot() {
		TreeMap<AlignmentSpec, Profile> result = null;

		synchronized (entries) {
			// A copy taken under the lock, so callers can iterate it without locking.
			result = new TreeMap<AlignmentSpec, Profile>(entries);
		}

		return result;
	}

	/**
	 * Get the underlying map of entries.
	 */
	public final TreeMap<AlignmentSpec, Profile> getEntries() {
		// This is the live map, not a copy, and it is also the lock object. Callers reading it
		// synchronize on it.
		return entries;
	}

	/**
	 * Get all the {@link Profile}s that belong to the
	 * given {@link ClusterKey}.
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey}
	 * @return {@link SortedMap} of {@link Profile}s capable
	 *         of being empty, keyed by their spec.
	 */
	public final SortedMap<AlignmentSpec, Profile> valuesFor(ClusterKey clusterKey) {
		Preconditions.checkNotNull(clusterKey);
		SortedMap<AlignmentSpec, Profile> result = new TreeMap<AlignmentSpec, Profile>();

		synchronized (entries) {
			for (AlignmentSpec spec : entries.keySet()) {
				if (spec.getClusterKey().equals(clusterKey)) {
					// getValue takes the same lock again, which is allowed because Java monitors
					// are reentrant.
					result.put(spec, getValue(spec));
				}
			}
		}

		return result;
	}

	/**
	 * Whether profile data exists in association with this cluster
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey} to test for profile data.
	 * @return 
	 *         {@code true} if this store has profile data related to 
	 *         {@code clusterKey}, otherwise {@code false}.
	 */
	public final boolean hasValuesFor(ClusterKey clusterKey) {
		boolean result;
		synchronized (entries) {
			result = valuesFor(clusterKey).size() > 0;
		}
		return result;
	}

	/**
	 * Get the number of profiles pertaining to the passed
	 * {@link ClusterKey}. Provide {@code clusterKey} {@code null}
	 * to pull the count of all {@link AlignmentSpec}s in this
	 * store.
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey} to count, {@code null} to count
	 *          everything.
	 * @return Read-only count.
	 */
	public final int countFor(ClusterKey clusterKey) {
		// A null clusterKey counts every entry, e.g. 3 specs across 2 clusters gives 3.
		synchronized (entries) {
			if (null == clusterKey) {
				return entries.size();
			} else {
				int result = 0;
				for (AlignmentSpec spec : entries.keySet()) {
					if (spec.getClusterKey().equals(clusterKey)) {
						result++;
					}
				}
				return result;
			}
		}
	}

	private void notifyChanged(AlignmentSpec spec, Profile was, Profile after) {
		Preconditions.checkNotNull(was);
		Preconditions.checkNotNull(after);
		Preconditions.checkNotNull(spec);

		// The enabled flag passed to listeners is read when each notification fires.
		getListeners().fire(receiver -> {
			receiver.valueChanged(spec, was, after, isEnabled());
		});
	}
}
