/*
 * Holds the names of the Profiler's actions, their hot key strings and a few region dialog texts
 * as public static String fields that Eclipse NLS fills from a separate properties bundle at class
 * initialization. Two helpers format those texts or pick their plural form through TextFormat.
 */
package bratenia.ccma.profiler.actions;

import bratenia.ccma.common.util.TextFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Names and hot keys of the Profiler's actions.
 */
public class ActionStrings extends NLS
{
	static
	{
		// Class initialization guarantees this runs before any field is read. The class loads its
		// own bundle, so a key placed in the profiler-ui bundle never reaches these fields. Each
		// field is filled from the key that equals its name, trailing dollar sign included.
		NLS.initializeMessages("messages.en_US.profiler-actions", ActionStrings.class);
	}

	/**
	 * A field whose key is absent from the bundle is not left null. NLS fills it with a
	 * missing-message text instead, so a misspelt key shows up as odd visible text in a menu, not
	 * as a NullPointerException.
	 */
	public static String adjustColorsAssignActionName$;
	public static String adjustColorsClearActionName$;
	public static String adjustConcLocksAddLockActionName$;
	public static String adjustConcMaximumActionName$;
	public static String adjustConcScaleActionName$;
	public static String adjustPeakAnnotationsAddAnnotationActionName$;
	public static String adjustPinsAddPinActionName$;
	public static String adjustPinsUnpinActionName$;
	public static String adjustStarsAddStarActionName$;
	public static String adjustStarsUnstarActionName$;
	public static String adjustTransfLocksAddLockActionName$;
	/**
	 * Fields ending in HotKey hold key text, not display names. They follow the same rule that the
	 * field name equals the bundle key.
	 */
	public static String autofitLegacyHotKey$;
	public static String autofitMenuName$;
	public static String autofitQuickSelectedHotKey$;
	public static String autofitSelectedHotKey$;
	public static String batchAlignActionName$;
	public static String batchAutoFitActionName$;
	public static String batchAutoPhSelectedClustersActionName$;
	public static String batchAutoPhSelectedCompoundsActionName$;
	public static String batchAutoPhdActionName$;
	public static String batchCSIActionName$;
	public static String batchCSILineWidthFromSelClusterName$;
	public static String batchChemShiftsStatisticsActionName$;
	/**
	 * The names ending in RegionDialogText hold dialog wording, not menu names. They share this
	 * bundle with the action names all the same.
	 */
	public static String batchClearTransformsRegionDialogText$;
	public static String batchClearTransformsSelectedClustersActionName$;
	public static String batchClearTransformsSelectedcompoundsActionName$;
	public static String batchEditActionName$;
	public static String batchEreticConcCorrectionActionName$;
	public static String batchEreticQuantificationName$;
	public static String batchImportProfileActionName$;
	public static String batchLegacyAutoFitActionName$;
	public static String batchLinearFitActionName$;
	public static String batchLinearFitSelectedCompoundsActionName$;
	public static String batchLockClustersRegionDialogText$;
	public static String batchLockCompoundsRegionDialogText$;
	public static String batchLockConcSelectedCompoundsActionName$;
	public static String batchLockSelectedClustersActionName$;
	public static String batchLockSelectedCompoundsActionName$;
	public static String batchSnapClustersRegionDialogText$;
	public static String batchSnapCompoundActionName$;
	public static String batchSnapSelectedClustersActionName$;
	public static String batchSnapSelectedCompoundsActionName$;
	public static String batchUnLockConcSelectedCompoundsActionName$;
	public static String batchUnLockSelectedCompoundsActionName$;
	public static String batchUnlockClustersRegionDialogText$;
	public static String batchUnlockCompoundsRegionDialogText$;
	public static String batchUnlockSelectedClustersActionName$;
	public static String calculateConcConfInterval$;
	public static String calculateMatchFactors$;
	public static String chooseColorActionName$;
	public static String clearConcLocks$;
	public static String clearConcentrations$;
	public static String clearFitClearSelectedActionName$;
	public static String clearLockConcentrationHotKey$;
	public static String clearLockTransformHotKey$;
	public static String clearPeakAnnotations$;
	public static String clearTransfLocks$;
	public static String clearTransforms$;
	public static String closeSpectrumActionHotKey$;
	public static String closeSpectrumActionName$;
	public static String exitProfilerActionName$;
	public static String exportCompoundTableActionName$;
	public static String exportDMActionName$;
	public static String exportDataActionName$;
	public static String exportProfiledPackActionName$;
	public static String filterCompoundActionName$;
	public static String fitConcentrationsMenuName$;
	public static String fitConcentrationsNoGUIMenuName$;
	public static String importMetaProfileActionName$;
	public static String lockConcentrationHotKey$;
	public static String lockTransformHotKey$;
	public static String openSpectrumOpenActionHotKey$;
	public static String openSpectrumOpenActionName$;
	public static String proposepH$;
	public static String regenerateSumLineActionName$;
	public static String rememberSelectionActionName$;
	public static String resetCompoundActionHotkey$;
	public static String resetCompoundActionName$;
	public static String restoreSelectionActionHotkey$;
	public static String restoreSelectionActionName$;
	public static String saveCNXFileSaveActionHotKey$;
	public static String saveCNXFileSaveActionName$;
	public static String saveCNXFileSaveAsActionName$;
	public static String selectAllActionHotKey$;
	public static String selectAllActionName$;
	public static String sendToProcessorActionHotKey$;
	public static String sendToProcessorActionName$;
	public static String snapOnSubtractionLine$;
	public static String snapOnSumLine$;
	public static String snapSelectedClustersOnSubLine$;
	public static String snapSelectedClustersOnSumLine$;
	public static String spectralBinningActionName$;
	public static String toggleClusterNavigatorActionName$;
	public static String toggleEnforceXformWindowsActionHotKey$;
	public static String toggleEnforceXformWindowsActionName$;

	/** Fills the {0}-style placeholders of a message. */
	public static String printf(String pattern, Object... args)
	{
		// Makes the same call as the dialog texts' printf, so patterns from both bundles are
		// formatted identically.
		return TextFormat.printf(pattern, args);
	}

	/** Picks the singular or plural form of a {@code "singular|plural"} message. */
	public static String pluralize(String text, boolean plural)
	{
		// The form is chosen from the caller's flag alone, so counting the items and deciding on
		// the plural is up to the caller. How a text without the separator is treated is set by
		// TextFormat.
		return TextFormat.pluralize(text, plural);
	}
}
