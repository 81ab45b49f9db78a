package bratenia.ccma.annotation;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Keeps one score per key. Double.MAX_VALUE means "no score" and is never stored.
 */
abstract class ScoreStore extends FactorStore
{
    // fields
    private final SortedMap<ClusterKey, Double> scores;

    protected ScoreStore ()
    {
        scores = Maps.newTreeMap();
    }
    
    // scores

    /**
     * Convenience method to set a single score for the given {@code ClusterKey}.
     * @param _key the given {@code ClusterKey}.
     * @param _score the new {@code Score}.
     */
    public final void setScore (ClusterKey _key, Double _score)
    {
        if (_score == null) {
            // A null score becomes Double.MAX_VALUE, which removes any entry.
            _score = Double.MAX_VALUE;
        }
        Preconditions.checkNotNull (_key);
        boolean differ = false;
        Double previous;
        synchronized (scores) {
            previous = getScore (_key);
            assert ((_score != null) && (previous != null));
            // Values are compared as primitives, so a NaN score is always reported as a change.
            differ = _score.doubleValue() != previous.doubleValue();
            if (differ) {
                // Storing MAX_VALUE removes the key. hasScore then reports false and onChanged may
                // deactivate the location.
                if (_score.doubleValue() == Double.MAX_VALUE) {
                    scores.remove (_key);
                } else {
                    scores.put (_key, _score);
                }
            }
        }
        // The change hook and listeners run outside the lock, and only after a real change.
        if (differ) {
            onChanged (_key);
            notifyScoreChanged (_key, previous, _score);
        }
    }
    
    /**
     * Retrieves the score for the given key.  If no score is found for the given
     * key, {@link Double#MAX_VALUE} is assumed and returned.
     * 
     * @param _key the given key.
     * @return the key's score, or {@link Double#MAX_VALUE} if the key is not found.
     */
    public final Double getScore (ClusterKey _key)
    {
        Double result;
        synchronized (scores) {
            // An absent or null key yields MAX_VALUE, so the result is never null.
            result = Double.MAX_VALUE;
            if (_key != null) {
                Double score = scores.get (_key);
                if (score != null) {
                    assert (score != null);
                    result = score;
                }
            }
        }
        return result;
    }

    /**
     * Replaces the scores with those defined by the given scores map.
     * <p>
     * All {@code Scores} objects not referenced in the given map are reset.
     * </p>
     * @param _scores a map $ClusterKey->Score$.
     */
    public final void putScores (Map<ClusterKey, Double> _scores)
    {
        Checks.run (() -> {
            Set<ClusterKey> remaining;
            synchronized (scores) {
                // Keys that are missing from the given map, or given with null, are reset to
                // MAX_VALUE and so removed. Example: store {a, b}, given {b→1.5}: b is set and a
                // is removed.
                remaining = Sets.newTreeSet (scores.keySet());
            }
            if (_scores != null) {
                for (ClusterKey key : _scores.keySet()) {
                    Double score = _scores.get (key);
                    if (score != null) {
                        remaining.remove (key);
                        setScore (key, score);
                    }
                }
            }
            for (ClusterKey key : remaining) {
                setScore (key, null);
            }
        });
    }
    
    /**
     * Retrieves all score {@code ClusterKey, Score} pairs.
     * 
     * @return a copy of the {@code ClusterKey, Score} pairs.
     */
    public final SortedMap<ClusterKey, Double> getAllScores ()
    {
        synchronized (scores) {
            // Returns a sorted copy, safe to iterate without the lock.
            return Maps.newTreeMap (scores);
        }
    }
    
    /**
     * Indicates whether or not there are scores for the given {@code ClusterKey}.
     *
     * @param _key the given {@code ClusterKey}.
     * @return true if a score is stored for the given key.
     */
    public final boolean hasScore (ClusterKey _key)
    {
        synchronized (scores) {
            return scores.containsKey (_key);
        }
    }

    /**
     * Returns the number of scores in the collection.
     * @return the number of scores.
     */
    public final int scoreCount ()
    {
        synchronized (scores) {
            return scores.size();
        }
    }

    private void notifyScoreChanged (ClusterKey _key, Double _old, Double _new)
    {
        Preconditions.checkNotNull (_key);
        // The old and new values are never null here, because setScore substitutes MAX_VALUE
        // first.
        getListeners().fire (list -> list.scoreChanged (_key, _old, _new, isEnabled()));
    }
}
