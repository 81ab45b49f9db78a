/*
 * Holds the Profiler's texts as public static String fields, which Eclipse NLS fills from the
 * profiler-messages bundle when the class is first touched. Callers read a field directly, and for
 * texts with placeholders or a singular and plural form they pass it through printf or the
 * pluralizing helpers. All four helpers only delegate to TextFormat, so the formatting rules live
 * there. The fields are shared state that is set once at class initialization and only read
 * afterwards.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.util.TextFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Profiler's graph, compound sets, tasks and batch runs.
 */
public class Messages extends NLS
{
	static
	{
		// Runs once, when the class initializes, which the first read of any field or the first
		// call to any helper triggers. The bundle is therefore loaded before any text is returned,
		// and later reads cost nothing extra.
		NLS.initializeMessages("messages.en_US.profiler-messages", Messages.class);
	}

	/**
	 * NLS sets each field from the bundle key spelled exactly as the field name, trailing $
	 * included. The fields must stay public, static and non-final for NLS to assign them, and a
	 * field whose key is missing gets NLS's missing-message text instead of staying null.
	 */
	public static String addSelectedRegionPopupMenuLocFilterText$;
	public static String batchAlignFinishedDialogFailedText$;
	public static String batchAlignmentFinishedDialogCompletedText$;
	public static String batchAlignmentFinishedDialogTitle$;
	public static String batchAutoFitDelayDialogText$;
	public static String batchAutoFitFinishedDialogCompletedText$;
	public static String batchAutoFitFinishedDialogTitle$;
	public static String batchAutoPhDelayDialogText$;
	public static String batchAutoPhFinishedDialogCompletedText$;
	public static String batchAutoPhFinishedDialogTitle$;
	/**
	 * The fields are kept in case-sensitive alphabetical order, in which uppercase letters sort
	 * before lowercase ones. That is why batchAutoPh... comes before batchAutofit..., since "P"
	 * sorts before "f".
	 */
	public static String batchAutofitAllCpusBusy$;
	public static String batchAutofitAllCpusBusyTitle$;
	public static String batchAutofitFirstRun1$;
	public static String batchAutofitFirstRun2$;
	public static String batchAutofitFirstRun3$;
	public static String batchAutofitTitle$;
	public static String batchCSILWDialogText$;
	public static String batchCSIlinewidthFinishedDialogCompleted$;
	public static String batchCSIlinewidthFinishedDialogTitle$;
	public static String batchChemShiftReportLocationMessage$;
	public static String batchChemicalShiftExtractionFinishedDialogCompleted$;
	public static String batchChemicalShiftExtractionFinishedDialogTitle$;
	public static String batchChemicalStatisticsDialogText$;
	public static String batchClearTransformDialogText$;
	public static String batchClearTransformsFinishedDialogCompleted$;
	public static String batchClearTransformsRegionDialogText$;
	public static String batchCompoundSnapFinishedDialogCompletedText$;
	public static String batchCompoundSnappingDelayDialogText$;
	public static String batchCompoundSnappingFinishedDialogTitle$;
	public static String batchEditDelayDialogText$;
	public static String batchEditFinishedDialogCompletedText$;
	public static String batchEditFinishedDialogFailedMoreText$;
	public static String batchEditFinishedDialogFailedText$;
	public static String batchEditFinishedDialogSkippedText$;
	public static String batchEditFinishedDialogTitle$;
	public static String batchEditMissingCompounds$;
	public static String batchEditMissingCompoundsTitle$;
	/**
	 * This field has the same name as one in BatchMessages but is filled from this class's own
	 * bundle. The two fields are independent and can hold different texts.
	 */
	public static String batchEditWiz1Summary$;
	public static String batchEditWiz2ReadingProfiledDelayMsg$;
	public static String batchEditWiz3ClearSummaryString$;
	public static String batchEditWiz3ColorSummaryString$;
	public static String batchEditWiz3ConcLockSummaryString$;
	public static String batchEditWiz3FitSummaryString$;
	public static String batchEditWiz3NumCompsMsg$;
	public static String batchEditWiz3PeakAnnotationsSummaryString$;
	public static String batchEditWiz3PhSummaryString$;
	public static String batchEditWiz3PinSummaryString$;
	public static String batchEditWiz3ProfiledInBatchOperationMsg$;
	public static String batchEditWiz3RefCompsToInstallMsg$;
	public static String batchEditWiz3ScaleSummaryString$;
	public static String batchEditWiz3SnapSummaryString$;
	public static String batchEditWiz3StarSummaryString$;
	public static String batchEditWiz3Summary$;
	public static String batchEditWiz3allProfiledChoice$;
	public static String batchEditWiz3badProfiledCNXMsg$;
	public static String batchEditWiz3chooseProfiledCNXMsg$;
	public static String batchEditWiz3compoundSetChoice$;
	public static String batchEditWiz3emptyCompSetMsg$;
	public static String batchEditWiz3fromCompoundTableChoice$;
	public static String batchEditWiz3fromCompoundsInSelRegionChoice$;
	public static String batchEditWiz3fromProfiledCNXChoice$;
	public static String batchEditWiz3noCompoundsInRegionMsg$;
	public static String batchEditWiz3noProfiledCompsMsg$;
	public static String batchEditWiz3refCompsChoice$;
	public static String batchEditWiz3refCompsComboText$;
	public static String batchEditWiz3transformsFromProfiledCheckboxTxt$;
	public static String batchEditWizardTitle$;
	public static String batchEreticDialogText$;
	public static String batchEreticFinishedDialogCompleted$;
	public static String batchEreticFinishedDialogTitle$;
	public static String batchEreticReportLocationMessage$;
	public static String batchFitReportLocationMessage$;
	public static String batchImportDialogText$;
	public static String batchImportProfileFinishedDialogCompletedText$;
	public static String batchLinearFitDelayDialogText$;
	public static String batchLinearFitFinishedDialogCompletedText$;
	public static String batchLinearFitFinishedDialogTitle$;
	public static String batchLockClustersRegionDialogText$;
	public static String batchLockCompoundsRegionDialogText$;
	public static String batchLockSelectedClustersDialogText$;
	public static String batchLockSelectedCompoundsDialogText$;
	public static String batchLockingClustersFinishedDialogCompleted$;
	public static String batchLockingClustersFinishedDialogTitle$;
	public static String batchLockingConcentrationFinishedDialogCompleted$;
	public static String batchLockingConcentrationFinishedDialogTitle$;
	public static String batchNoFileProcessed$;
	public static String batchProfileImportFinishedDialogTitle$;
	public static String batchProfileUpdateDialogText$;
	public static String batchProfileupdatingFinishedDialogCompleted$;
	public static String batchProfileupdatingFinishedDialogTitle$;
	public static String batchRegionSubMenuText$;
	public static String batchSnapClustersRegionDialogText$;
	public static String batchSpectralAlignmentDelayDialogText$;
	public static String batchUnLockSelectedCompoundsDialogText$;
	public static String batchUnlockClustersRegionDialogText$;
	public static String batchUnlockCompoundsRegionDialogText$;
	public static String batchUnlockSelectedClustersDialogText$;
	public static String batchUnlockingClustersFinishedDialogCompleted$;
	public static String batchUnlockingClustersFinishedDialogTitle$;
	public static String batchUnlockingConcentrationFinishedDialogCompleted$;
	public static String batchUnlockingConcentrationFinishedDialogTitle$;
	public static String btchClearTransformsFinishedDialogTitle$;
	public static String clusterNavigatorItemText$;
	public static String cslistMPCompoundAllSetName$;
	public static String cslistMPCompoundSetColoredName$;
	public static String cslistMPCompoundSetFitName$;
	public static String cslistMPCompoundSetLockedName$;
	public static String cslistMPCompoundSetPeakAnnotatedName$;
	public static String cslistMPCompoundSetPinnedName$;
	public static String cslistMPCompoundSetStarredName$;
	public static String customCompoundClusterTranformsDialogLabel$;
	public static String customCompoundClusterTranformsFileNotWritable$;
	public static String customCompoundClusterTranformsNoFileError$;
	public static String customCompoundClusterTranformsPaneLabel$;
	public static String customCompoundClusterTranformsSaveFieldLabel$;
	public static String exportPDataDateOutput$;
	public static String filterCompoundsDialogPpmLabel$;
	public static String findAndSnapSelRegPopupMenuLocFilterText$;
	public static String fitConcSelRegPopupMenuLocFilterText$;
	public static String fitConcentrationsMenuName$;
	public static String fitConcentrationsNoGUIMenuName$;
	public static String graphInfoLinesCenterText$;
	public static String graphInfoLinesClusterTransformedText$;
	public static String graphInfoLinesClusterUnmovedText$;
	public static String graphInfoLinesKnownAreaText$;
	public static String graphInfoLinesKnownConcText$;
	public static String graphInfoLinesSelectedClusterIDText$;
	public static String graphInfoLinesSelectedClustersText$;
	public static String graphInfoLinesSumlineAreaText$;
	public static String rescaleSelRegPopupMenuLocFilterText$;
	public static String selectedRegionPopupMenuLocFilterText$;
	public static String snapOnLineSelRegPopupMenuLocFilterText$;
	public static String snapOnSubLineSelRegPopupMenuLocFilterText$;
	public static String statsSelRegPopupMenuLocFilterText$;
	public static String toggleConcUnitsStatusBarText$;

	/** Fills the {0}-style placeholders of a message. */
	public static String printf(String pattern, Object... args)
	{
		// Delegates unchanged to TextFormat.printf, so its output matches BatchMessages.printf for
		// the same pattern and arguments.
		return TextFormat.printf(pattern, args);
	}

	/** Picks the singular or plural form of a {@code "singular|plural"} message. */
	public static String pluralize(String text, boolean plural)
	{
		// Passes both arguments straight to TextFormat.pluralize, so callers pick the form with a
		// boolean, for example plural set to count != 1.
		return TextFormat.pluralize(text, plural);
	}

	public static String plural(String text)
	{
		// A shorthand for pluralize(text, true) that always takes the plural form.
		return TextFormat.pluralize(text, true);
	}

	public static String singular(String text)
	{
		// A shorthand for pluralize(text, false) that always takes the singular form.
		return TextFormat.pluralize(text, false);
	}
}
