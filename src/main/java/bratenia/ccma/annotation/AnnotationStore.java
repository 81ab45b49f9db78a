package bratenia.ccma.annotation;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.utils.checks.Checks;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Keeps one Annotations value per key. Only values other than NONE are stored, so a missing key
 * means NONE.
 */
abstract class AnnotationStore extends ReadingStore
{
    // fields
    private final Map<ClusterKey, Annotations>  annotations;

    AnnotationStore ()
    {
        annotations = Maps.newTreeMap();
    }

    // update

    /**
     * Convenience method to set a single {@code Annotations} object for the given {@code ClusterKey}.
     * @param _key the given {@code ClusterKey}.
     * @param _annotations the new {@code Annotations}.
     * @throws IllegalArgumentException if the key is null.
     */
    public final void setAnnotations (ClusterKey _key, Annotations _annotations)
    {
        if (_key == null) {
            throw new IllegalArgumentException();
        }
        // Null and any value equal to NONE are mapped to the NONE instance. Comparisons and
        // listeners therefore never see null.
        if ((_annotations == null) || _annotations.equals (Annotations.NONE)) {
            _annotations = Annotations.NONE;
        }
        boolean differ = false;
        Annotations previous;
        // Lookup, comparison and write share one lock, so no other setter can change the key in
        // between. getAnnotations re-enters the same monitor.
        synchronized (annotations) {
            previous = getAnnotations (_key);
            differ = ! previous.equals (_annotations);
            if (differ) {
                // Default values remove the key rather than being stored, which keeps
                // hasAnnotations and annotationCount limited to real annotations.
                if (_annotations.isDefault()) {
                    annotations.remove (_key);
                } else {
                    annotations.put (_key, _annotations);
                }
            }
        }
        // The change hook and listeners run outside the lock, and only when the value really
        // changed. onChanged runs first, so the active set is updated before listeners hear of the
        // change.
        if (differ) {
            onChanged (_key);
            notifyAnnotationsChanged (_key, previous, _annotations);
        }
    }

    /**
     * Retrieves the annotations for the given {@code ClusterKey}.  If no annotation are found for the key then
     * {@link Annotations#NONE} is returned.
     * 
     * @param _key the given {@code ClusterKey}.
     * @return location annotations.  This value is never null.
     */
    public final Annotations getAnnotations (ClusterKey _key)
    {
        Annotations result;
        synchronized (annotations) {
            result = null;
            if (_key != null) {
                result = annotations.get (_key);
                // Stored values are never the NONE instance, because setAnnotations removes the
                // key instead.
                assert (result != Annotations.NONE);
            }
            if (result == null) {
                result = Annotations.NONE;
            }
        }
        return result;
    }

    /**
     * Replaces the annotations with those defined by the given map.
     * <p>
     * All {@code Annotation} objects not referenced in the given map are removed.
     * </p>
     * @param _annotations a map $ClusterKey->Annotations$.
     */
    public final void replaceAnnotations (Map<ClusterKey, Annotations> _annotations)
    {
        Checks.run (() -> {
            Set<ClusterKey> remaining;
            synchronized (annotations) {
                // Copy of the current keys, taken under the lock. A key still in it after the loop
                // had no usable entry in the given map and is reset to NONE. Example: store {a,
                // b}, given {b→x, c→y}: b and c are set, a is cleared.
                remaining = new TreeSet<> (annotations.keySet());
            }
            if (_annotations != null) {
                for (ClusterKey key : _annotations.keySet()) {
                    Annotations ann = _annotations.get (key);
                    // Entries with a null key or a null value are skipped, so an existing key
                    // given only with null is cleared.
                    if ((key != null) && (ann != null)) {
                        remaining.remove (key);
                        setAnnotations (key, ann);
                    }
                }
            }
            for (ClusterKey key : remaining) {
                setAnnotations (key, Annotations.NONE);
            }
        });
    }

    /**
     * Merges the given annotations into the existing ones.
     * <p>
     * Those {@code Annotations} objects for the same {@code ClusterKey} are replaced.
     * </p>
     * @param _annotations the given annotations.
     */
    public final void mergeAnnotations (Map<ClusterKey, Annotations> _annotations)
    {
        Checks.run (() -> {
            Set<ClusterKey> remaining;
            synchronized (annotations) {
                remaining = Sets.newTreeSet (annotations.keySet());
            }
            if (_annotations != null) {
                // Keys not in the given map keep their annotations, and null values are ignored.
                for (ClusterKey key : _annotations.keySet()) {
                    Annotations ann = _annotations.get (key);
                    if (ann != null) {
                        remaining.remove (key);
                        setAnnotations (key, ann);
                    }
                }
            }
        });
    }

    /**
     * Retrieves all annotation {@code ClusterKey, Annotations} pairs.
     * 
     * @return a copy of the {@code ClusterKey, Annotations} pairs.
     */
    public final SortedMap<ClusterKey, Annotations> getAllAnnotations ()
    {
        synchronized (annotations) {
            // Returns a sorted copy, so callers can iterate it without holding the lock.
            return new TreeMap<> (annotations);
        }
    }

    /**
     * Indicates whether or not there are any annotations for the given {@code ClusterKey}.
     *
     * @param _key the given {@code ClusterKey}.
     * @return true if the given key has a non-{@link Annotations#NONE} annotation.
     */
    public final boolean hasAnnotations (ClusterKey _key)
    {
        synchronized (annotations) {
            return annotations.containsKey (_key);
        }
    }

    /**
     * Returns the number of annotations in the collection.
     * @return the number of annotations.
     */
    public final int annotationCount ()
    {
        synchronized (annotations) {
            return annotations.size();
        }
    }
    
    /**
     * Returns a stream to iterate over the annotations.
     * @return a stream to iterate over the annotations.
     */
    public final Stream<Annotations> annotationStream ()
    { return getAllAnnotations().values().stream(); }
    
    /**
     * Both values must be non-null, otherwise IllegalArgumentException is thrown. setAnnotations
     * always passes non-null values.
     */
    private void notifyAnnotationsChanged (ClusterKey _key, Annotations _old, Annotations _new)
    {
        if ((_old != null) && (_new != null)) {
            getListeners().fire (ip -> ip.annotationsChanged (_key, _old, _new, isEnabled()));
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    
}
