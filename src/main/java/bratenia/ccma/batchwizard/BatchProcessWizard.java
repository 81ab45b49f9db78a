package bratenia.ccma.batchwizard;

import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.app.Messages;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.utils.checks.Checks;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.List;

/**
 * Batch processing wizard whose pages follow the order they are added; pages for unchosen steps
 * are skipped through getNextStepKey.
 */
public final class BatchProcessWizard extends PageHost<BatchProcessSettings>
	{
		/**
		 * A BiMap so a page key can be mapped back to its step through inverse(). Putting a key
		 * already bound to another step throws IllegalArgumentException.
		 */
		private final BiMap<ProcessingStep, String> stepKeys = HashBiMap.create();


		public BatchProcessWizard(ProcessorContext app)
			{
				super (new BatchProcessSettings(), Messages.batchProcessWizardTitle$, true, app.getOwnerWindow());

				Checks.run (() ->
				{
					addPage(new ChooseFilesStep (app, this));
					addPage(new SourceProfileStep(this));
					addPage(new ProcessingStepChoiceStep(this));

					//maps each processing step to the key of its settings page
					stepKeys.put (ProcessingStep.CLEAR, "clearSettingsStep");
					addPage(new ClearSettingsStep (this));

					stepKeys.put (ProcessingStep.CHANGE_CSI, "csiSettingsStep");
					addPage(new CsiStep (this));
					addPage(new PhStep (app, this));

					stepKeys.put (ProcessingStep.CHANGE_PH, "pHSettingsStep");
					addPage(new LineBroadeningStep (this));

					stepKeys.put (ProcessingStep.LINE_BROADENING, "lbSettingsStep");
					addPage(new AutoPhasingStep (this));

					stepKeys.put (ProcessingStep.AUTO_PHASING, "apSettingsStep");
					addPage(new BaselineStep (app, this));

					stepKeys.put (ProcessingStep.AUTO_BASELINE, "bcSettingsStep");
					addPage(new LineWidthStep (this));

					stepKeys.put (ProcessingStep.AUTO_SHIM_CORRECTION, "scSettingsStep");
					addPage(new WaterDeleteStep (this));

					stepKeys.put(ProcessingStep.REGION_DELETION, "rdSettingsStep");
					addPage(new SummaryStep(this));

				});
			}


		/**
		 * Returns the settings page key of the next chosen step after the given page,
		 * "summaryStep" when there is none, or null for a page whose step was not chosen.
		 */
		String getNextStepKey(String thisStepKey)
			{
				//determine the processing step that corresponds to thisStepKey
				List<ProcessingStep> steps = getModel().getProcessingSteps();
				// A key missing from stepKeys maps to null, and indexOf(null) gives -1.
				int thisStepIndex = steps.indexOf (stepKeys.inverse().get (thisStepKey));

				//keys without a chosen processing step, other than the step choice page, have no next page
				if (thisStepIndex < 0 && thisStepKey != "chooseProcessingSteps")
					{
					return null;
				}

				//use linear search to find the next step in the stepKeys map that is also in the processingSteps list
				String nextStepKey = null;
				// From the step choice page the index is -1, so the search starts at the first
				// chosen step. For example, with steps [CLEAR, REVERSE_SPECTRUM, CHANGE_PH] and
				// "clearSettingsStep", index 0 leads to "pHSettingsStep".
				for (int i = thisStepIndex + 1; i < steps.size(); i++)
					{
						ProcessingStep nextStep = steps.get (i);
						// Steps without a settings page, such as REVERSE_SPECTRUM, give null and
						// the search continues.
						nextStepKey = stepKeys.get (nextStep);
						if (nextStepKey != null)
							{
								break;
							}
					}


				//non-null keys are assumed to be valid page keys so return the found key
				//or return the summary step indicating the end of the wizard
				return nextStepKey == null ? "summaryStep" : nextStepKey;
			}

	}
