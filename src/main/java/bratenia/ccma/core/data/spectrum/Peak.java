package bratenia.ccma.core.data.spectrum;

import bratenia.utils.checks.Checks;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Notifies listeners of changes to the attributes of a document's spectrum (comment, acquisition
 * parameters, calibration, nucleus, solvent).
 */
public final class Peak
{
	/** The spectrum attributes that can change. */
	public enum Attribute
	{
		COMMENT, FREQ_DOMAIN_SIZE, PULSE_SEQUENCE, NUM_TRANSIENTS, TEMPERATURE, FIRST_DELAY, SPECTRAL_WIDTH,
		VERTICAL_SWEEP, MAGNET_FREQ, ACQUISITION_DATE, CONVERSION_DATE, CALIB_PEAK, PH, PH_UNCERTAINTY,
		OBSERVED_NUCLEUS_TYPE, SOLVENT_TYPE
	}

	/** Receives attribute changes. */
	public interface Listener
	{
		void attributeChanged(Spectrum spectrum, Attribute attribute);
	}

	private final Map<Listener, Set<Attribute>> listeners = new LinkedHashMap<>();

	public synchronized void addListener(Listener listener, Attribute first, Attribute... rest)
	{
		// put replaces an earlier registration of the same listener, so its attributes are not
		// merged with the old ones.
		listeners.put(listener, EnumSet.of(first, rest));
	}

	public synchronized void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners of the given attributes that they changed, on the graphics thread (at once when called
	 * there).
	 *
	 * @param spectrum the spectrum whose attributes changed
	 * @param attributes the changed attributes
	 */
	public void fire(Spectrum spectrum, Set<Attribute> attributes)
	{
		Map<Listener, Set<Attribute>> copy;
		synchronized (this)
		{
			// Listeners are copied under the lock. They may then add or remove listeners while
			// being told of a change, and their callbacks run without holding the lock.
			copy = new LinkedHashMap<>(listeners);
		}
		Runnable event = () -> copy.forEach((listener, wanted) ->
		{
			// Each listener is told, in the order the listeners were added, of every changed
			// attribute it asked for. The attribute set is read only when the event runs, so the
			// caller must not change it after firing.
			for (Attribute attribute : attributes)
			{
				if (wanted.contains(attribute))
				{
					listener.attributeChanged(spectrum, attribute);
				}
			}
		});
		if (Checks.isGraphicsThread())
		{
			event.run();
		}
		else
		{
			// The event runs later on the graphics thread. A listener removed after the copy was
			// made is still told of this change.
			Checks.runLater(event);
		}
	}
}
