/*
 * Holds the Profiler's dialog, menu, file-filter and status texts as public static String fields
 * that Eclipse NLS fills from a properties bundle when the class is first initialized. Callers
 * read the fields directly and pass any pattern with placeholders through printf.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.util.TextFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Profiler's dialogs.
 */
public class ProfilerMessages extends NLS
{
	static
	{
		// Runs once during class initialization, before any field can be read. NLS matches each
		// public static String field to the bundle key of the same name, trailing dollar sign
		// included. Renaming a field without renaming its key therefore leaves the field holding
		// NLS's missing-message text, not null and not the intended text.
		NLS.initializeMessages("messages.en_US.profiler-ui", ProfilerMessages.class);
	}

	/**
	 * Each field's exact spelling is its bundle key, so any of these names may change only
	 * together with the matching key in the properties file.
	 */
	public static String batchAlignTitle$;
	public static String batchAutofitProfileOuputMultFile$;
	public static String batchAutofitProfileOuputOptionsTitle$;
	public static String batchAutofitProfileOuputSingleFile$;
	public static String batchAutofitProfileOuputTitle$;
	public static String batchEditDeleteProfilesCheckbox$;
	public static String batchEditDeleteProfilesTip$;
	public static String batchEditWiz2ConcLockCheckbox$;
	public static String batchEditWiz2NeutralScaleMsg$;
	public static String batchEditWiz2PeakAnnotationsCheckbox$;
	public static String batchEditWiz2PinCheckbox$;
	public static String batchEditWiz2Summary$;
	public static String batchEditWiz2clearCheckbox$;
	public static String batchEditWiz2colorCheckbox$;
	public static String batchEditWiz2scaleConcCheckbox$;
	public static String batchEditWiz2starCheckbox$;
	public static String filterCompoundsDialogMultiLabel$;
	public static String filterCompoundsDialogPpmLabel$;
	public static String filterCompoundsDialogSingleLabel$;
	public static String filterCompoundsDialogText1$;
	public static String filterCompoundsDialogText2$;
	public static String filterCompoundsDialogTitle$;
	public static String importMetaProfileCancelledStatusBarText$;
	public static String importMetaProfileFileChooserTitle$;
	public static String monteCarloCpuTip$;
	public static String monteCarloGroupPaneLabel$;
	public static String monteCarloNumberOutputLabel$;
	public static String monteCarloNumberOutputTip$;
	public static String monteCarloNunberCpuLabel$;
	public static String monteCarloNunberFitAttemptsLabel$;
	public static String monteCarloNunberFitResultsTip$;
	public static String monteCarloNunberInternalRoundLabel$;
	public static String monteCarloSetupTitle$;
	public static String monteCarloSnappingLoopTip$;
	public static String welcomeDialogBenchtopSampleText$;
	public static String welcomeDialogMainText$;
	public static String welcomeDialogSampleText$;

	/** Fills the {0}-style placeholders of a message. */
	public static String sumLineText$;
	public static String subtractionLineText$;
	public static String undoActionName$;
	public static String redoActionName$;
	public static String snapToLineText$;
	public static String taskFailedText$;
	public static String concentrationColumnText$;
	public static String openSpectrumTitle$;
	public static String spectrumFilesText$;
	public static String cnxFilesText$;
	public static String openFailedText$;
	public static String saveSpectrumTitle$;
	public static String saveFailedText$;
	public static String saveChangesTitle$;
	public static String saveChangesText$;
	public static String saveText$;
	public static String dontSaveText$;
	public static String cancelText$;
	public static String fileMenuText$;
	public static String editMenuText$;
	public static String viewMenuText$;
	public static String fitMenuText$;
	public static String batchMenuText$;
	public static String toolsMenuText$;
	public static String debugMenuText$;
	public static String unitsMenuText$;
	public static String exportMenuText$;
	public static String sampleMissingText$;
	public static String nothingSelectedText$;
	public static String chooseColorTitle$;
	public static String concScaleText$;
	public static String concMaximumText$;
	public static String notNumberText$;
	public static String importFailedText$;
	public static String exportTitle$;
	public static String exportFailedText$;
	public static String exportedText$;
	public static String importCnxTitle$;
	public static String infoTitle$;

	/**
	 * Hands the pattern and arguments straight to TextFormat.printf. The placeholder syntax and
	 * the handling of missing or extra arguments are whatever that helper defines. The fields of
	 * this class supply the patterns.
	 */
	public static String printf(String pattern, Object... args)
	{
		return TextFormat.printf(pattern, args);
	}
}
