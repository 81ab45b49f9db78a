package bratenia.ccma.annotation;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.ccma.ph.csi.Classification;

import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;

/**
 * Keeps one Classification per key. Only non-default states are stored, so a missing key means
 * DEFAULT.
 */
abstract class StateStore extends NamedNotifier
{
    // fields
    // state
    private final SortedMap<ClusterKey, Classification> states;

    protected StateStore ()
    {
        states = Maps.newTreeMap();
    }

    // states

    /**
     * Convenience method to set a single state for the given {@code ClusterKey}.
     * @param _key the given {@code ClusterKey}.
     * @param _state the new {@code State}.
     */
    public final void setState (ClusterKey _key, Classification _state)
    {
        if (_state == null) {
            // A null state becomes DEFAULT, which removes any entry.
            _state = Classification.DEFAULT;
        }
        // A null key throws NullPointerException before any lock is taken.
        Preconditions.checkNotNull (_key);
        boolean differ = false;
        Classification previous;
        // Lookup, comparison and write share one lock. getState re-enters the same monitor.
        synchronized (states) {
            previous = getState (_key);
            assert ((_state != null) && (previous != null));
            differ = ! previous.equals (_state);
            if (differ) {
                // Default states are removed rather than stored, so hasState and stateCount count
                // only non-default states.
                if (_state.isDefault()) {
                    states.remove (_key);
                } else {
                    states.put (_key, _state);
                }
            }
        }
        // onChanged runs before the listeners, so activity events come before the state event.
        // Both run outside the lock.
        if (differ) {
            onChanged (_key);
            notifyStateChanged (_key, previous, _state);
        }
    }

    /**
     * Retrieves the state for the given key.  If no state is found for the given
     * key, {@link Classification#DEFAULT} is assumed and returned.
     *
     * @param _key the given key.
     * @return the key's state, or {@link Classification#DEFAULT} if the key is not found.
     */
    public final Classification getState (ClusterKey _key)
    {
        Classification result;
        synchronized (states) {
            result = Classification.DEFAULT;
            if (_key != null) {
                Classification state = states.get (_key);
                if (state != null) {
                    // Stored states are never default, because setState removes those keys.
                    assert (! state.isDefault());
                    result = state;
                }
            }
        }
        return result;
    }

    /**
     * Replaces the states with those defined by the given states map.
     * <p>
     * All {@code States} objects not referenced in the given map are removed.
     * </p>
     * @param _states a map $ClusterKey->State$.
     */
    public final void replaceStates (Map<ClusterKey, Classification> _states)
    {
        Checks.run (() -> {
            Set<ClusterKey> remaining;
            synchronized (states) {
                // Copy of the current keys, taken under the lock. A key not given a non-null state
                // ends up reset to DEFAULT. Example: store {a, b}, given {b→s, c→t}: b and c are
                // set, a is removed.
                remaining = Sets.newTreeSet (states.keySet());
            }
            if (_states != null) {
                for (ClusterKey key : _states.keySet()) {
                    Classification state = _states.get (key);
                    if (state != null) {
                        remaining.remove (key);
                        setState (key, state);
                    }
                }
            }
            for (ClusterKey key : remaining) {
                setState (key, null);
            }
        });
    }

    /**
     * Merges the given states into the existing ones.
     * <p>
     * Those {@code States} objects for the same {@code ClusterKey} are replaced.
     * </p>
     * @param _states the given states.
     */
    public final void mergeStates (Map<ClusterKey, Classification> _states)
    {
        Checks.run (() -> {
            Set<ClusterKey> remaining;
            synchronized (states) {
                remaining = Sets.newTreeSet (states.keySet());
            }
            // Keys not in the given map keep their states, and null values are ignored.
            if (_states != null) {
                for (ClusterKey key : _states.keySet()) {
                    Classification state = _states.get (key);
                    if (state != null) {
                        remaining.remove (key);
                        setState (key, state);
                    }
                }
            }
        });
    }

    /**
     * Retrieves all state {@code ClusterKey, State} pairs.
     *
     * @return a copy of the {@code ClusterKey, State} pairs.
     */
    public final SortedMap<ClusterKey, Classification> getAllStates ()
    {
        synchronized (states) {
            // Returns a sorted copy, so callers can iterate it without holding the lock.
            return Maps.newTreeMap (states);
        }
    }

    /**
     * Indicates whether or not there are states for the given {@code ClusterKey}.
     *
     * @param _key the given {@code ClusterKey}.
     * @return true if the given key has a non-default state.
     */
    public final boolean hasState (ClusterKey _key)
    {
        synchronized (states) {
            return states.containsKey (_key);
        }
    }

    /**
     * Returns the number of states in the collection.
     * @return the number of states.
     */
    public final int stateCount ()
    {
        synchronized (states) {
            return states.size();
        }
    }

    public final void forEachState (BiConsumer<ClusterKey, Classification> _op)
    {
        Preconditions.checkArgument (_op != null);
        // Iterates a copy, so _op may call setState without disturbing the iteration.
        getAllStates().forEach (_op);
    }

    private void notifyStateChanged (ClusterKey _key, Classification _old, Classification _new)
    {
        // All three arguments must be non-null. setState guarantees this for the states by mapping
        // null to DEFAULT.
        Preconditions.checkNotNull (_old);
        Preconditions.checkNotNull (_new);
        Preconditions.checkNotNull (_key);
        getListeners().fire (list -> list.statusChanged (_key, _old, _new, isEnabled()));
    }
}
