/*
 * Collects the suite-wide localized texts as public static strings and adds two helpers that turn
 * a looked-up text into the one shown. Eclipse NLS fills the fields from the core-messages bundle
 * the first time the class is used. A caller reads a field and may pick its singular or plural
 * form with pluralize. It then fills the numbered placeholders with printf, so a text can carry
 * both a "singular|plural" split and {0}-style arguments.
 */
package bratenia.ccma.core;

import bratenia.utils.Strings2;

import org.eclipse.osgi.util.NLS;

/**
 * Texts shared by the suite: common dialogs, tables, spectrum details, licensing.
 */
public class Messages extends NLS
{
	static
	{
		// This runs once, on first use of the class. Afterwards each field below holds the bundle
		// text whose key equals the field's name.
		NLS.initializeMessages("messages.en_US.core-messages", Messages.class);
	}

	/**
	 * Fills a message's {0}, {1}... placeholders with the arguments.
	 */
	public static String printf(String message, Object... args)
	{
		// Delegates to Strings2.format. As the method's description says, arguments fill the
		// placeholders in order, so the first argument replaces {0}.
		return Strings2.format(message, args);
	}

	/**
	 * Picks the singular or plural form of a message written as "singular|plural".
	 */
	public static String pluralize(String message, boolean plural)
	{
		// Only the first bar splits the message, so "a|b|c" gives "a" for singular and "b|c" for
		// plural. A null message throws NullPointerException here.
		int bar = message.indexOf('|');
		// Without a bar, the whole message is returned for both forms. For example, in
		// "file|files" the bar is at index 4, so plural returns substring(5) = "files" and
		// singular returns substring(0, 4) = "file".
		return bar < 0 ? message : plural ? message.substring(bar + 1) : message.substring(0, bar);
	}

	/**
	 * Each field gets its text from the bundle entry with the same name, and the fields are listed
	 * alphabetically. A field added here needs a matching key in the core-messages properties file
	 * to receive a text.
	 */
	public static String batchLinearFitConcSetupSummary$;
	public static String batchLinearFitUserGuideRef$;
	public static String binSizeLabel$;
	public static String changeCommentRedoMenuName$;
	public static String changeCommentUndoMenuName$;
	public static String changeCompoundTableColumnsActionName$;
	public static String changeNucleusTypeRedoMenuName$;
	public static String changeNucleusTypeUndoMenuName$;
	public static String changeSolventTypeRedoMenuName$;
	public static String changeSolventTypeUndoMenuName$;
	public static String cmpTableCompoundMissingText$;
	public static String cmpTableNameColumnHeaderText$;
	public static String cmpTableTitleBarSearchText$;
	public static String commonErrUnexpectedErrorText$;
	public static String commonErrUnknownErrCancelButtonText$;
	public static String commonErrUnknownErrSaveLogButtonText$;
	public static String commonErrUnknownErrText$;
	public static String commonErrUnknownErrTitle$;
	public static String compoundQuickFilterFieldText$;
	public static String compoundQuickFilterFocusHotKey$;
	public static String concFittingOptionsLabel$;
	public static String concOptionsLabel$;
	public static String desktopUtilsFailedBrowseCopyButton$;
	public static String desktopUtilsFailedBrowseText$;
	public static String desktopUtilsFailedBrowseTitle$;
	public static String desktopUtilsFailedMailText$;
	public static String desktopUtilsFailedMailTitle$;
	public static String desktopUtilsFailedOpenText$;
	public static String desktopUtilsFailedOpenTitle$;
	public static String evalFittingFeatureDialogText$;
	public static String excludedRegionsLabel$;
	public static String exclusionRegionToolTipLabel$;
	public static String fileutilsOverwriteText$;
	public static String fileutilsOverwriteTitle$;
	public static String includedRegionsLabel$;
	public static String inclusionRegionToolTipLabel$;
	public static String linearFitWarning1Label$;
	public static String linearFitWarning2Label$;
	public static String outOfMemoryDialogText$;
	public static String outOfMemoryDialogTitleText$;
	public static String overfittingPenaltyLabel$;
	public static String potConcLineLabel$;
	public static String processorSaveFeatureAddlDialogText$;
	public static String quickFilterAllQFTypeName$;
	public static String regionSelectionLabel$;
	public static String specDetailsPaneAcqDateLabelText$;
	public static String specDetailsPaneAcquisitionGroupText$;
	public static String specDetailsPaneCalibrationGroupText$;
	public static String specDetailsPaneCommentLabelText$;
	public static String specDetailsPaneFieldLabelText$;
	public static String specDetailsPaneFreqDomainLabelText$;
	public static String specDetailsPanePHLabelText$;
	public static String specDetailsPanePointsText$;
	public static String specDetailsPanePulseSeqLabelText$;
	public static String specDetailsPaneShapeIndConcLabelText$;
	public static String specDetailsPaneShapeIndLabelText$;
	public static String specDetailsPaneSourceLabelText$;
	public static String specDetailsPaneSpecFreqLabelText$;
	public static String specDetailsPaneSpecFreqUnitText$;
	public static String specDetailsPaneSpectralWidthLabelText$;
	public static String specDetailsPaneSpectralWidthUnitText$;
	public static String specDetailsPaneTempLabelText$;
	public static String specDetailsPaneTempUnitText$;
	public static String specDetailsPaneTimeDomainLabelText$;
	public static String specDetailsPaneTransientsLabelText$;
	public static String specDetailsPaneUknownValueText$;
	public static String specPaneSideBarName$;
	public static String textContextMenuCopyItemText$;
	public static String unconstrainedLabel$;
	public static String unlicensedFeatureDialogText$;
	public static String unlicensedFeatureDialogTitle$;
	public static String useLabel$;
	public static String weightRegionToolTipLabel$;
	public static String weightRegionsLabel$;
}
