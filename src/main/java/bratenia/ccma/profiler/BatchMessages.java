/*
 * Holds the Profiler's batch wizard texts as public static String fields, which Eclipse NLS fills
 * from a message bundle when the class is first used. Callers read the fields directly and pass
 * texts that have placeholders through printf.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.util.TextFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Profiler's batch wizards (titles, affected profiles, spectral alignment); the bundle is shared with
 * {@link bratenia.ccma.batch.Messages}.
 */
public class BatchMessages extends NLS
{
	static
	{
		// NLS matches each public static field to the bundle key with exactly its name, trailing $
		// included. Renaming a field without renaming its key leaves that field without its text.
		NLS.initializeMessages("messages.en_US.batch-messages", BatchMessages.class);
	}

	public static String batchAutoFitWiz1Summary$;
	public static String batchAutoFitWizardTitle$;
	public static String batchEditAffectedProfileGrPaneDefault$;
	public static String batchEditAffectedProfileGrPaneImportProfile$;
	public static String batchEditAffectedProfileTitle$;
	public static String batchEditAffectedProfileTitle2$;
	public static String batchEditAllProfileLabel$;
	public static String batchEditDeleteProfilesTip$;
	public static String batchEditExtractedChemShiftsProfile$;
	public static String batchEditNewProfileLabel$;
	public static String batchEditOnlyMainProfileLabel$;
	public static String batchEditSpecificProfilesLabel$;
	public static String batchEditWiz1Summary$;
	public static String batchLinearFitWizardTitle$;
	public static String batchProfileImportWizardTitle$;
	public static String batchSpectalAlignmentTitle$;
	public static String batchSpectralAlignmentFixed$;
	public static String batchSpectralAlignmentLabel$;
	public static String batchSpectralAlignmentNoTransf$;
	public static String batchSpectralAlignmentPaneLabel$;
	public static String batchSpectralAlignmentTool1$;
	public static String batchSpectralAlignmentTool2$;

	/** Fills the {0}-style placeholders of a message. */
	public static String printf(String pattern, Object... args)
	{
		// Delegates unchanged to TextFormat.printf, so the same pattern and arguments format
		// exactly as they do through the Profiler's Messages.printf.
		return TextFormat.printf(pattern, args);
	}
}
