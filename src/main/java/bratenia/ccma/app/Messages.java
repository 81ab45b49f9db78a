/*
 * Holds the Processor's user texts in public static String fields that NLS fills from the
 * app-messages bundle when the class first loads; ProcessingEffect reads the processingEffect
 * fields for its labels.
 */
package bratenia.ccma.app;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Processor application and its batch process wizard.
 */
public class Messages extends NLS
{
	static
	{
		// NLS matches each field below to the bundle key of the same name, so renaming a field
		// means renaming its key in the bundle too.
		NLS.initializeMessages("messages.en_US.app-messages", Messages.class);
	}

	public static String batchProcessWizBaselineStep$;
	public static String batchProcessWizCSIStep$;
	public static String batchProcessWizClearStep$;
	public static String batchProcessWizLBStep$;
	public static String batchProcessWizPHStep$;
	public static String batchProcessWizPhasingStep$;
	public static String batchProcessWizRDStep$;
	public static String batchProcessWizReverseStep$;
	public static String batchProcessWizSCStep$;
	public static String batchProcessWizardTitle$;
	public static String processingEffectBaseline$;
	public static String processingEffectLineBroadening$;
	public static String processingEffectPhasing$;
	public static String processingEffectRegionDeletion$;
	public static String processingEffectReverse$;
	public static String processingEffectShim$;
}
