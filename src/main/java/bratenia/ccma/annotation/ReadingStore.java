package bratenia.ccma.annotation;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * ReadingStore extends {@link BaseKeyedStore} with storage of the
 * chemical shift readings, keyed by {@link AlignmentSpec}.
 */

abstract class ReadingStore extends BaseKeyedStore {
	/**
	 * An {@link AlignmentSpec} keyed map of {@link ChemicalShift}.
	 */
	private final TreeMap<AlignmentSpec, ChemicalShift> readings =
		Maps.newTreeMap();

	protected ReadingStore() {
		// nothing
	}

	/**
	 * Set the {@link ChemicalShift} for the specified {@code alignmentSpec},
	 * which must not be {@code null}. A {@code null} {@code reading} is treated
	 * as {@link ChemicalShift#ZERO}; zero readings remove the associated entry
	 * from the {@link #readings} map. Changes invalidate the associated cluster
	 * and notify any registered {@link CacheListener} listeners.
	 * 
	 * @param alignmentSpec
	 *          {@link AlignmentSpec}
	 * @param reading
	 *	         {@link ChemicalShift} for the specified {@code alignmentSpec}.
	 */
	public final void setShift(AlignmentSpec alignmentSpec,
		ChemicalShift reading)
	{

		ChemicalShift localReading = null != reading ? reading : ChemicalShift.ZERO;
		Preconditions.checkNotNull(alignmentSpec);

		int isDirty = 0;
		ChemicalShift was;
		ChemicalShift now;
		// The same compare-then-update pattern as setValue: the old value is read and the map
		// updated under the readings lock. Zero readings are never stored.
		synchronized (readings) {
			was = readings.get(alignmentSpec);
			was = null != was ? was : ChemicalShift.ZERO;
			now = localReading;

			// A reading equal to the stored one fires no invalidation or notification.
			isDirty = (!now.equals(was)) ? 0x1 : 0x0;
			if ((isDirty & 0x1) > 0) {
				if (now.isZero()) {
					readings.remove(alignmentSpec);
				} else {
					readings.put(alignmentSpec, now);
				}
			}
		}

		// This runs outside the lock. The cluster is invalidated before listeners are notified.
		if ((isDirty & 0x1) > 0) {
			// the reading changed -- invalidate the associated cluster
			//
			onChanged(alignmentSpec.getClusterKey());

			// notify CacheListeners
			//
			notifyReadingChanged(alignmentSpec, was, now);
		}
	}

	/**
	 * Get {@link ChemicalShift} reading for an {@link AlignmentSpec}.
	 */
	public final ChemicalShift getShift(AlignmentSpec alignmentSpec) {
		// A null or absent spec yields ZERO.
		ChemicalShift result = ChemicalShift.ZERO;

		synchronized (readings) {
			ChemicalShift reading;
			if (null != alignmentSpec
					&& null != (reading = readings.get(alignmentSpec)))
			{
				assert !reading.isZero(); // values representing default are removed
				result = reading;
			}
		}

		return result;
	}

	/**
	 * Replace all reading values in {@link #readings}
	 * using the replacement values from the specified
	 * {@link Map}. When {@code replacement} is {@code null}, all readings
	 * are reset to default.
	 * 
	 * @param replacement
	 *          {@link java.util.Map} of readings.
	 */
	public final void replaceAllReadings(
		final Map<AlignmentSpec, ChemicalShift> replacement)
	{
		// A null replacement resets every existing reading to ZERO. Pairs with a null key or null
		// value are skipped, so their keys are reset too.
		Checks.run(() -> {
			Set<AlignmentSpec> alignmentSpecs;

			// pull current set of entries whose values are to be replaced
			//
			synchronized (readings) {
				alignmentSpecs = new TreeSet<AlignmentSpec>(readings.keySet());
			}

			if (null != replacement) {
				for (AlignmentSpec alignmentSpec : replacement.keySet()) {
					ChemicalShift value = replacement.get(alignmentSpec);
					if (null != alignmentSpec && null != value) {
						setShift(alignmentSpec, value);
						alignmentSpecs.remove(alignmentSpec);
					}
				}
			}

			// set anything that is not in the now-replaced set of keys to default
			//
			for (AlignmentSpec alignmentSpec : alignmentSpecs) {
				setShift(alignmentSpec, ChemicalShift.ZERO);
			}
		});
	}

	/**
	 * Put all readings from the specified {@link Map}
	 * into this store. Do nothing when
	 * {@code valuesMap} is {@code null}.
	 * 
	 * @param valuesMap
	 *          {@link Map} of readings to add.
	 */
	public final void putAllReadings(
		final Map<AlignmentSpec, ChemicalShift> valuesMap)
	{
		// Readings absent from valuesMap keep their values. Pairs with a null key or null value
		// are skipped.
		Checks.run(() -> {
			// keys not in specified map are not removed
			//
			Set<AlignmentSpec> alignmentSpecs;
			synchronized (readings) {
				alignmentSpecs = new TreeSet<AlignmentSpec>(readings.keySet());
			}

			if (null != valuesMap) {
				for (AlignmentSpec alignmentSpec : valuesMap.keySet()) {
					ChemicalShift value = valuesMap.get(alignmentSpec);
					if (null != alignmentSpec && null != value) {
						setShift(alignmentSpec, value);
						alignmentSpecs.remove(alignmentSpec);
					}
				}
			}
		});
	}

	/**
	 * Take a snapshot of all of readings known by this
	 * {@link ReadingStore}.
	 * 
	 * @return {@link SortedMap} of reading values.
	 */
	public final SortedMap<AlignmentSpec, ChemicalShift> snapshotReadings() {
		TreeMap<AlignmentSpec, ChemicalShift> result = null;

		synchronized (readings) {
			result = new TreeMap<AlignmentSpec, ChemicalShift>(readings);
		}

		return result;
	}

	/**
	 * Get all the chemical shift readings of profiles that belong to the
	 * given {@link ClusterKey}.
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey}
	 * @return {@link SortedMap} of chemical shift readings capable
	 *         of being empty, keyed by their spec.
	 */
	public final SortedMap<AlignmentSpec, ChemicalShift> readingsFor(
		ClusterKey clusterKey)
	{
		Preconditions.checkNotNull(clusterKey);
		SortedMap<AlignmentSpec, ChemicalShift> result = Maps.newTreeMap();

		synchronized (readings) {
			for (AlignmentSpec spec : readings.keySet()) {
				if (spec.getClusterKey().equals(clusterKey)) {
					// getShift takes the readings lock again, which is allowed because Java
					// monitors are reentrant.
					result.put(spec, getShift(spec));
				}
			}
		}

		return result;
	}

	/**
	 * Whether readings data exists in association with this cluster.
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey} to test for readings data.
	 * @return {@code true} if this store has readings data related to
	 *         {@code clusterKey}, otherwise {@code false}.
	 */
	public final boolean hasReadingsFor(ClusterKey clusterKey) {
		boolean result;
		synchronized (readings) {
			result = readingsFor(clusterKey).size() > 0;
		}
		return result;
	}

	/**
	 * Get the number of readings pertaining to the passed {@link ClusterKey}.
	 * 
	 * Provide {@code clusterKey} {@code null} to pull the count of all
	 * {@link AlignmentSpec}s in this store.
	 * 
	 * @param clusterKey
	 *          {@link ClusterKey} to count, {@code null} to count everything.
	 * @return Read-only count.
	 */
	public final int countReadingsFor(ClusterKey clusterKey) {
		int result;

		synchronized (readings) {
			if (null == clusterKey) {
				// A null clusterKey counts every stored reading.
				result = readings.size();
			} else {
				result = 0;
				for (AlignmentSpec spec : readings.keySet()) {
					if (spec.getClusterKey().equals(clusterKey)) {
						result++;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Pass each entry in {@link #readings} to the specified
	 * {@code consumer}.
	 * 
	 * @param consumer
	 *          {@link BiConsumer}.
	 */
	public final void forEachReading(
		BiConsumer<AlignmentSpec, ChemicalShift> consumer)
	{
		Preconditions.checkArgument(null != consumer);
		// Iterates a copy, so the consumer may call setShift without disturbing the iteration.
		snapshotReadings().forEach(consumer);
	}

	private void notifyReadingChanged(AlignmentSpec spec, ChemicalShift was,
		ChemicalShift after)
	{
		Preconditions.checkNotNull(was);
		Preconditions.checkNotNull(after);
		Preconditions.checkNotNull(spec);

		getListeners().fire(receiver -> {
			receiver.readingChanged(spec, was, after, isEnabled());
		});
	}

	/**
	 * Shift all readings by subtracting the given offset, keeping their
	 * automatic and locked states.
	 * 
	 * @param frequencyOffset
	 *          ppm to shift readings by.
	 */
	public void shiftFrequencies(double frequencyOffset) {
		setFlag("freqChange", true);

		// creating a new tree map will allow us to modify the contents of entries
		TreeMap<AlignmentSpec, ChemicalShift> newValues = Maps.newTreeMap();
		forEachReading((AlignmentSpec spec, ChemicalShift reading) -> {
			ChemicalShift value = getShift(spec);
			newValues.put(spec,
				ChemicalShift.create(value.getValue() - frequencyOffset,
					value.isAutomatic(), value.isLocked()));

		});
		// Only specs present when the copy was taken are shifted. Each changed reading fires its
		// own notification.
		putAllReadings(newValues);

		setFlag("freqChange", false);
	}

}
