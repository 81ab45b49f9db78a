package bratenia.ccma.batchwizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;

/**
 * A page of the batch process wizard; the page after it is the settings page of the next chosen processing step.
 */
abstract class WizardStep extends ConfigurablePage<BatchProcessSettings>
{
	WizardStep(String key, PageHost<BatchProcessSettings> host, String summary)
	{
		super(key, host, summary);
	}

	@Override
	protected String getNextPageKey()
	{
		// The host must be a BatchProcessWizard; it chooses the next page from this page's key.
		return ((BatchProcessWizard) getHost()).getNextStepKey(getKey());
	}
}
