package bratenia.ccma.annotation;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.SortedMap;

//  FactorStore (indexed by ClusterKey)
abstract class FactorStore extends StateStore
{
    // fields
    // factor
    private final SortedMap<ClusterKey, Double> factors;

    /**
     * Keeps one factor per key. getFactor reports 0.0 for a key with no entry.
     */
    protected FactorStore ()
    {
        factors = Maps.newTreeMap();
    }

    // factors

    /**
     * Convenience method to set a single factor for the given {@code ClusterKey}.
     * @param _key the given {@code ClusterKey}.
     * @param _factor the new {@code Factor}.
     */
    public final void setFactor (ClusterKey _key, Double _factor)
    {
        // A null factor is treated as 0.0, the value reported for an absent key.
        if (_factor == null) {
            _factor = 0.0;
        }
        Preconditions.checkNotNull (_key);
        boolean differ = false;
        Double previous;
        synchronized (factors) {
            previous = getFactor (_key);
            assert ((_factor != null) && (previous != null));
            // Values are compared as primitives, so a NaN factor never equals the previous one and
            // is always reported as a change.
            differ = _factor.doubleValue() != previous.doubleValue();
            if (differ) {
                if (previous == null) {
                    factors.remove (_key);
                } else {
                    factors.put (_key, _factor);
                }
            }
        }
        // Runs outside the lock, only after a real change. The log line records both the old and
        // the new factor.
        if (differ) {
            Log.debug ("match factor has changed from " + previous + " to " + _factor);
            onChanged (_key);
            notifyFactorChanged (_key, previous, _factor);
        }
    }

    /**
     * Retrieves the factor for the given key.  If no factor is found for the given
     * key, the factor 0 is assumed and returned.
     *
     * @param _key the given key.
     * @return the key's factor, or 0 if the key is not found.
     */
    public final Double getFactor (ClusterKey _key)
    {
        Double result;
        synchronized (factors) {
            // An absent key or a null key yields 0.0, so the result is never null.
            result = 0.0;
            if (_key != null) {
                Double factor = factors.get (_key);
                if (factor != null) {
                    assert (factor != null);
                    result = factor;
                }
            }
        }
        return result;
    }

    private void notifyFactorChanged (ClusterKey _key, Double _old, Double _new)
    {
        Preconditions.checkNotNull (_key);
        // The old and new values are not checked here. setFactor always supplies non-null values.
        getListeners().fire (list -> list.factorChanged (_key, _old, _new, isEnabled()));
    }
}
