package bratenia.ccma.batchwizard;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.ui.controls.status.StatusMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextArea;

/**
 * Last page of the batch process wizard: shows the chosen settings; finishing processes and saves the files,
 * which the licence must allow.
 */
final class SummaryStep extends WizardStep
{
	private final TextArea summary = new TextArea();

	SummaryStep(BatchProcessWizard host)
	{
		super("summaryStep", host, "Summary");
		summary.setEditable(false);
		summary.setStyle("-fx-font-family: monospace");
		getChildren().add(summary);
	}

	@Override
	protected void refresh()
	{
		summary.setText(getHost().getModel().summary());
	}

	@Override
	protected boolean finish()
	{
		// Without a licence, shows the restriction dialog and returns false so the wizard stays
		// open.
		if (!Activation.getInstance().isLicensed())
			{
				FeatureDialogs.showRestrictedFeature(getHost().getWindow(), LicenseFeature.PROCESSOR_SAVE);
				return false;
			}
		// Returns false here too; the task closes the wizard itself once every file has been
		// processed.
		getHost().getTaskRunner().run(new ProcessTask());
		return false;
	}

	/**
	 * Processes each chosen .cnx file and saves it in place.
	 *
	 * @return the files that could not be read, processed or written (a file not processed is left as it was)
	 */
	static List<Path> run(BatchProcessSettings settings)
	{
		List<Path> failed = new ArrayList<>();
		for (Path path : settings.getCnxFiles())
			{
				// A null read counts as a failure, and the remaining files are still tried.
				SampleFile sample = CnxFiles.read(path);
				if (sample == null)
					{
						failed.add(path);
						continue;
					}
				Spectrum spectrum = sample.spectrumData();
				// Short-circuit: the file is written only if processing succeeded, so a failed
				// file is left as it was. The spectrum given to process is the one written back,
				// with the original info and profiles.
				if (!BatchProcessor.process(spectrum, sample.profile(), settings, path.getFileName().toString())
					|| !CnxFiles.write(path, new SampleFile(sample.info(), spectrum, sample.profiles())))
					{
						failed.add(path);
					}
			}
		return failed;
	}

	/**
	 * Processes and saves the chosen files, then closes the wizard or names the files that failed.
	 */
	private final class ProcessTask extends PageTask<BatchProcessSettings>
	{
		private List<Path> failed;

		ProcessTask()
		{
			super(SummaryStep.this, SessionAction.NONE, true, true);
		}

		@Override
		protected void load()
		{
			// Runs the whole batch; apply then acts on the failures collected here.
			failed = run(getHost().getModel());
		}

		@Override
		protected void apply()
		{
			// The wizard closes only if every file succeeded.
			if (failed.isEmpty())
				{
					getHost().close();
				}
			else
				{
					// Lists the failed paths as a list, for example "[/data/a.cnx, /data/b.cnx]",
					// and keeps the wizard open.
					setMessage(new StatusMessage("Not processed: " + failed, Severity.ERR));
				}
		}

		@Override
		protected String getTitle()
		{
			return "Processing " + getHost().getModel().getCnxFiles().size() + " file(s)";
		}
	}
}
