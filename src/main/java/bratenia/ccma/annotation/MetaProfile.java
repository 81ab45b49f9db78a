package bratenia.ccma.annotation;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.spec.CompoundRegistry;

import bratenia.utils.Strings2;
import bratenia.utils.event.ListenerSet;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Consumer;

/**
 * A {@code MetaProfile} holds the states, readings, values, annotations and scores of a profile by location,
 * tracks which locations are active, and can snapshot and restore single locations.
 */
public final class MetaProfile extends PeakModeStore
{
    // fields
    private ListenerSet<CacheListener> listeners;
    /**
     * Keys that hold data in any of the state, annotation, reading, score or value stores. It is
     * kept in step by onChanged and guarded by its own monitor.
     */
    private final Set<ClusterKey> activeLocations;

    public MetaProfile ()
    {
        // Created on first use by getListeners.
        listeners = null;
        activeLocations = Sets.newHashSet();
    }

    public MetaProfile (MetaProfile _other)
    {
        this();
        if (_other != null) {
            copyFrom (_other);
        } else {
            // A null source is rejected with IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    public void copyFrom (MetaProfile _other)
    {
        try {
            // The flag named after this class is held for the whole copy and reaches listeners
            // through isEnabled(). The finally block releases it even if a step throws.
            setFlag (getClass().getName(), true);
            // Peak modes are copied only for keys that are active in the source.
            _other.forEachActive (key -> setMode (key, _other.getMode (key)));
            replaceStates (_other.getAllStates());
            replaceAllReadings (_other.snapshotReadings());
            replaceAnnotations (_other.getAllAnnotations());
            setName (_other.getName());
            replaceAll (_other.snapshot());
            putScores (_other.getAllScores());
        } finally {
            setFlag (getClass().getName(), false);
        }
    }

    public void setListenerRegistered (boolean _registered, CacheListener _listener)
    { getListeners().setRegistered (_registered, _listener); }

    public void addListener (CacheListener _listener)
    { getListeners().add (_listener); }

    /**
     * Takes a snapshot of the given active location and then clears its data.
     *
     * @param _key the given key.
     * @return the snapshot, or null if the key is not active.
     */
    public Object snapshotLocation (ClusterKey _key)
    {
        Object[] result = null;
        if (isActive (_key)) {
            // Layout [key, state, readings, annotations, score, values]. restoreLocation reads
            // these indices, so the order must stay the same. Everything is captured before any
            // reset.
            result = new Object[] { _key, getState (_key), readingsFor (_key), getAnnotations (_key), getScore (_key), valuesFor (_key) };
            // Each store is reset to its default value. After the last reset the key holds no data
            // and onChanged drops it from the active set.
            setState (_key, Classification.DEFAULT);
            for (AlignmentSpec spec : readingsFor (_key).keySet()) {
                setShift (spec, ChemicalShift.ZERO);
            }
            // Double.MAX_VALUE is the score store's "no score" value and removes the entry.
            setScore (_key, Double.MAX_VALUE);
            for (AlignmentSpec spec : valuesFor (_key).keySet()) {
                setValue (spec, Profile.EMPTY);
            }
            setAnnotations (_key, null);
        }
        return result;
    }

    /**
     * Takes snapshots of all active locations, clearing them.
     *
     * @return the snapshots.
     */
    public List<Object> snapshotAll ()
    {
        // activeKeys() returns a copy, so keys can leave the active set while the loop snapshots
        // them. Inactive keys yield null and are not added.
        List<Object> result = new ArrayList<> (activeCount());
        for (ClusterKey key : activeKeys()) {
            Object snapshot = snapshotLocation (key);
            if (snapshot != null) {
                result.add (snapshot);
            }
        }
        // Every active key has been snapshotted and cleared, so none should remain active.
        assert (activeCount() == 0);
        return result;
    }

    @Override
    protected void onChanged (ClusterKey _location)
    {
        if (_location != null) {
            boolean added = false;
            boolean removed = false;
            synchronized (activeLocations) {
                if (hasState (_location) ||
                    hasAnnotations (_location) ||
                    hasReadingsFor (_location) ||
                    hasScore (_location) ||
                    hasValuesFor (_location))
                {
                    added = ! activeLocations.contains (_location);
                    if (added) {
                        activeLocations.add (_location);
                    }
                } else {
                    removed = activeLocations.contains (_location);
                    if (removed) {
                        activeLocations.remove (_location);
                    }
                }
            }
            // When the system property platform.mathematica.mode is "true", peak modes are not
            // taken from the registry.
            if (! "true".equals (System.getProperty ("platform.mathematica.mode"))) {
                // Called for every change, but refreshMode sets a mode only when the key has just
                // become active.
                refreshMode (_location, added);
            }
            // Activity events fire outside the activeLocations lock, and only when membership
            // actually changed.
            if (added) {
                fireActiveChanged (_location, true);
            } else if (removed) {
                fireActiveChanged (_location, false);
            }
        }
    }

    @Override
    public ListenerSet<CacheListener> getListeners ()
    {
        if (listeners == null) {
            listeners = new ListenerSet<>();
        }
        return listeners;
    }

    private void fireActiveChanged (ClusterKey _location, boolean _active)
    { getListeners().fire (lis -> lis.activeChanged (_location, _active, isEnabled())); }

    // active checking
    /**
     * Retrieves a set of locations that are currently active.
     *
     * @return the active set.
     */
    public SortedSet<ClusterKey> activeKeys ()
    {
        synchronized (activeLocations) {
            return Sets.newTreeSet (activeLocations);
        }
    }

    /**
     * Indicates whether or not the given key is active.
     *
     * @param _key key to be tested.
     * @return true if the given key is active.
     */
    public boolean isActive (ClusterKey _key)
    {
        if (_key == null) {
            return false;
        }
        synchronized (activeLocations) {
            return activeLocations.contains (_key);
        }
    }

    /**
     * Retrieves the number of active locations.
     */
    public int activeCount ()
    {
        synchronized (activeLocations) {
            return activeLocations.size();
        }
    }

    /**
     * Restores a snapshot taken by {@link #snapshotLocation(ClusterKey)}.
     *
     * @param _snap the snapshot; null is ignored.
     */
    public void restoreLocation (Object _snap)
    {
        if (_snap != null) {
            // Expects the array built by snapshotLocation. Any other type throws
            // ClassCastException.
            Object[] values = (Object[]) _snap;
            ClusterKey sKey = (ClusterKey) values[0];
            // Restoring a non-default state or annotations makes the key active again before its
            // other data is set.
            setState (sKey, (Classification) values[1]);
            setAnnotations (sKey, (Annotations) values[3]);
            Map<AlignmentSpec, ChemicalShift> readings = (Map<AlignmentSpec, ChemicalShift>) values[2];
            // Readings present now but absent from the snapshot are zeroed first. The snapshot's
            // readings are then set, leaving exactly the captured set.
            Set<AlignmentSpec> nix = Sets.difference (readingsFor (sKey).keySet(), readings.keySet());
            for (AlignmentSpec spec : nix) {
                setShift (spec, ChemicalShift.ZERO);
            }
            for (AlignmentSpec spec : readings.keySet()) {
                setShift (spec, readings.get (spec));
            }

            setScore (sKey, (Double) values[4]);

            Map<AlignmentSpec, Profile> profiles = (Map<AlignmentSpec, Profile>) values[5];
            // Values are treated the same way: extra specs are emptied, then the captured profiles
            // are set.
            nix = Sets.difference (valuesFor (sKey).keySet(), profiles.keySet());
            for (AlignmentSpec spec : nix) {
                setValue (spec, Profile.EMPTY);
            }
            for (AlignmentSpec spec : profiles.keySet()) {
                setValue (spec, profiles.get (spec));
            }
        }
    }

    @Override
    public boolean equals (Object o)
    {
        boolean result = false;
        if (o instanceof MetaProfile) {
            MetaProfile p = (MetaProfile) o;
            // Compares only states, readings, annotations, scores and values. Name and peak modes
            // are ignored. Active sets follow from these stores, so they are expected to match.
            result = getAllStates().equals            (p.getAllStates()) && 
                    snapshotReadings().equals          (p.snapshotReadings()) &&
                    getAllAnnotations().equals       (p.getAllAnnotations()) &&
                    getAllScores().equals            (p.getAllScores()) &&
                    snapshot().equals   (p.snapshot());
            if (result) {
                synchronized (p) {
                    assert (activeLocations.equals (p.activeLocations));
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode ()
    {
        // Uses the same five parts as equals, so equal profiles hash alike.
        return getAllStates().hashCode() + snapshotReadings().hashCode() +
                getAllAnnotations().hashCode() + getAllScores().hashCode() + 
                snapshot().hashCode();
    }

    @Override
    public String toString ()
    { return Strings2.format ("[MetaProfile: %d concs, %d xforms, %d anns, %d concUpperBounds, %d windowOverwrite]", stateCount(), countReadingsFor (null), annotationCount(), scoreCount(), countFor (null)); }
    
    /** @return true if the location holds a concentration set by hand */
    public boolean isFitted (ClusterKey _key)
    { return ! getState (_key).isUnknown() && ! getState (_key).isAutomatic(); }

    /** @return true if the location holds a concentration found by a fit */
    public boolean isAutoFitted (ClusterKey _key)
    { return ! getState (_key).isUnknown() && getState (_key).isAutomatic(); }

    /** @return true if the location holds shifts, annotations or values beyond its concentration */
    public boolean isEdited (ClusterKey _key)
    { return hasReadingsFor (_key) || hasAnnotations (_key) || hasValuesFor (_key); }

    /** Makes the compound an active location with its data cleared and a concentration of zero. */
    public void activate (ClusterKey _key)
    {
        // Clears any data the location already has, so it ends up with only the new state.
        snapshotLocation (_key);
        setState (_key, Classification.of (0.0));
    }

    /** Activates the library compounds of the given ids ({@link ClusterKey#id()}) that no active location has. */
    public void setActiveKeys (Collection<Integer> _ids)
    {
        for (Integer id : _ids) {
            ClusterKey key = CompoundRegistry.getInstance().lookup (id);
            // Skips ids the registry does not know and ids that an active location already has.
            if (key != null && activeKeys().stream().noneMatch (k -> k.id() == id)) {
                activate (key);
            }
        }
    }

    /** Sets the concentrations of a fit. */
    public void setBest (Map<ClusterKey, Classification> _best)
    { _best.forEach (this::setState); }

    /** Clears the given locations, for the best profile's snapshots of them to be restored. */
    public void setBest (Collection<ClusterKey> _keys)
    { _keys.forEach (this::snapshotLocation); }

    /** Restores snapshots taken by {@link #snapshotAll()}. */
    public void setSnapshot (List<Object> _snaps)
    { _snaps.forEach (this::restoreLocation); }

    /** @return true if the compound carries peak annotations */
    public boolean isPeakFlagged (ClusterKey _key)
    { return getAnnotations (_key).isPeakAnnotated(); }

    /** @return true if the compound is pinned */
    public boolean isPinnedKey (ClusterKey _key)
    { return getAnnotations (_key).isPinned(); }

    public final void forEachActive (Consumer<ClusterKey> _op)
    {
        Preconditions.checkArgument (_op != null);
        // Iterates a copy, so _op may change which keys are active.
        activeKeys().forEach (_op);
    }    
}
