package bratenia.ccma.autofit.task;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.ProfilerPrefKeys;
import bratenia.ccma.core.gui.status.StatusDisplay;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;

/**
 * This task changes the concentration units associated with the metadata of the
 * specified host.
 */
public final class ConcentrationUnitsTask extends BackgroundTask
{
	private final BatchContext host;
	private final ConcentrationUnit units;
	
	//
	// constructor
	//
	/**
	 * Constructs a new instance.
	 * 
	 * @param newHost The host supplying this information, not {@code null}.
	 * @param newUnits The concentration units to use for the metadata of the batch
	 *                context.
	 * @throws NullPointerException if {@code newUnits} or {@code newHost} is {@code null}.
	 */
	public ConcentrationUnitsTask(BatchContext newHost, ConcentrationUnit newUnits)
	{
		// this task is enabled as long as it is a valid object
		super(true, false);
		Preconditions.checkNotNull(newHost);
		Preconditions.checkNotNull(newUnits);

		host = newHost;
		units = newUnits;
	}

	//
	// Task Interface
	//
	@Override
	public void run()
	{
		super.run();
		// Runs only on the thread that Checks.checkThread(true) demands.
		Checks.checkThread(true);

		Metadata metadata;
		StatusDisplay statusBar;
		
		metadata = host.getMetadata();
		statusBar = host.getStatusDisplay();

		// The batch metadata is updated first. The choice is then stored as the default for later
		// sessions, and the status bar reports the new units.
		metadata.setConcentrationUnits(units);
		setDefaultUnits(units);
		statusBar.setText(Messages.printf(Messages.toggleConcUnitsStatusBarText$, units.getLabel()));
	}
	
	//
	// statics
	//
	/**
	 * Obtains the default concentration units. If no units are stored in the
	 * application, mmol/L will be returned.
	 * 
	 * @return The concentration units in effect. Not {@code null}.
	 */
	public static ConcentrationUnit getDefaultUnits()
	{
		// An absent or unknown stored key gives null from fromKey, which falls back to mmol/L.
		ConcentrationUnit units = ConcentrationUnit.fromKey(Config.getString(ProfilerPrefKeys.CONCENTRATION_UNITS));

		if (units == null)
			units = ConcentrationUnit.MMOL_PER_LITRE;

		return units;
	}

	/**
	 * Records the units as application settings for future use.
	 * 
	 * @param units The new units to use. If {@code null}, nothing is done.
	 */
	public static void setDefaultUnits(ConcentrationUnit units)
	{
		// Stores the unit's key rather than its label, because getDefaultUnits reads it back with
		// fromKey.
		if (units != null)
			Config.put(ProfilerPrefKeys.CONCENTRATION_UNITS, units.getKey());
	}
}
