package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.profiler.actions.BatchContext;

/**
 * Exports the profiled compounds as a compound pack whose peak centres are where the profile placed them
 * (library centre moved by the spectrum's pH and the cluster's transform).
 */
public final class ExportProfiledCentersTask extends ExportProfiledPackTask
{
	public ExportProfiledCentersTask(BatchContext host)
	{
		super(host);
	}

	@Override
	protected AlignmentSettings model(AlignmentSettings bound)
	{
		return new AlignmentSettings(bound)
		{
			@Override
			public double getPeakCenter(int cluster, int peak)
			{
				// Reports the profiled position as the centre, so the written pack carries where
				// the profile placed each peak rather than the library centre.
				return bound.getPeakPosition(cluster, peak);
			}
		};
	}
}
