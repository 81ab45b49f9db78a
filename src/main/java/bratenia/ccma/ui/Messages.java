/*
 * Holds the English texts of the preferences pages, the processor settings and the batch edit and
 * snap wizards as public static strings, filled from a message bundle when the class is first
 * used. The formatting helpers are inherited from the core Messages class. Code reads the fields
 * directly, so there is no lookup method and no per-call cost.
 */
package bratenia.ccma.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the preferences pages and the batch edit summary; formatting helpers come from the core texts.
 */
public class Messages extends bratenia.ccma.core.Messages
{
	/**
	 * Accessing any field here first initialises this class and then runs this block, so each text
	 * is set before it is read. The superclass is initialised before this one, so the core texts
	 * are also ready.
	 */
	static
	{
		// NLS matches each key in the bundle to the public static non-final String field of the
		// same name and sets that field by reflection.
		NLS.initializeMessages("messages.en_US.ui-messages", Messages.class);
	}

	/**
	 * Each field name, including its trailing $, must be spelled exactly like its key in the
	 * bundle. If a field is renamed without renaming the key, NLS cannot fill it and it shows a
	 * missing-message text instead. The fields must stay public, static and non-final for NLS to
	 * assign them.
	 */
	public static String batchChemShiftsStatsWiz2FilesDescTxt$;
	public static String batchEditBackupWarning$;
	public static String batchEditClobberFitsDescTxt$;
	public static String batchEditFitWarning1$;
	public static String batchEditFitWarning2$;
	public static String batchEditWiz5ActionDescTxt$;
	public static String batchEditWiz5AllTxt$;
	public static String batchEditWiz5AutoDeterminepHSelClustersTxt$;
	public static String batchEditWiz5AutoDeterminepHTxt$;
	public static String batchEditWiz5AutoDeterminepHTxt2$;
	public static String batchEditWiz5AutoDeterminepHTxt3$;
	public static String batchEditWiz5ClearAllProfiledCompTxt$;
	public static String batchEditWiz5ClearAndTxt$;
	public static String batchEditWiz5ClearColorsTxt$;
	public static String batchEditWiz5ClearConcLocksTxt$;
	public static String batchEditWiz5ClearDescTxt$;
	public static String batchEditWiz5ClearFitsTxt$;
	public static String batchEditWiz5ClearPeakAnnotations$;
	public static String batchEditWiz5ClearPinsTxt$;
	public static String batchEditWiz5ClearStarsTxt$;
	public static String batchEditWiz5ClearTranfocksTxt$;
	public static String batchEditWiz5ClearTransfDescTxt$;
	public static String batchEditWiz5ClearTransfDescTxt2$;
	public static String batchEditWiz5ClearTransfDescTxt3$;
	public static String batchEditWiz5ColorDescTxt$;
	public static String batchEditWiz5ColorDescTxt2$;
	public static String batchEditWiz5ConcLockDescTxt$;
	public static String batchEditWiz5ConcLockDescTxt2$;
	public static String batchEditWiz5ConcLockDescTxt3$;
	public static String batchEditWiz5ConcUnLockDescTxt$;
	public static String batchEditWiz5ConcUnLockDescTxt2$;
	public static String batchEditWiz5FilesDescTxt$;
	public static String batchEditWiz5FinishDescTxt$;
	public static String batchEditWiz5FitDescTxt$;
	public static String batchEditWiz5FitDescTxt2$;
	public static String batchEditWiz5FitDescTxt3$;
	public static String batchEditWiz5PeakAnnotationsDescTxt$;
	public static String batchEditWiz5PinDescTxt$;
	public static String batchEditWiz5PinDescTxt2$;
	public static String batchEditWiz5ProfileDesc$;
	public static String batchEditWiz5ScaleDescTxt$;
	public static String batchEditWiz5StarDescTxt$;
	public static String batchEditWiz5StarDescTxt2$;
	public static String batchEditWiz5Summary$;
	public static String batchEditWiz5TransfLockDescTxt$;
	public static String batchEditWiz5TransfLockDescTxt2$;
	public static String batchEditWiz5TransfLockDescTxt3$;
	public static String batchEditWiz5TransfLockDescTxt4$;
	public static String batchEditWiz5TransfLockDescTxt5$;
	public static String batchEditWiz5TransfUnLockDescTxt$;
	public static String batchEditWiz5TransfUnLockDescTxt2$;
	public static String batchEditWiz5TransfUnLockDescTxt3$;
	public static String batchImportProfileWarn1$;
	public static String batchImportProfileWarn2$;
	public static String batchSnapFitWarning1$;
	public static String batchSnapFitWarning2$;
	public static String batchSnapWiz5FitDescTxt$;
	public static String batchSnapWiz5FitDescTxt2$;
	public static String batchSnapWiz5SelClustersDescTxt1$;
	public static String batchSnapWiz5SelClustersDescTxt2$;
	/**
	 * The processor texts follow the same rules; each label and tip that belongs to a control is
	 * its own key, so the bundle must list every one.
	 */
	public static String processorBaselineRangeLabel$;
	public static String processorBaselineRangeTip$;
	public static String processorCSILineLabel$;
	public static String processorExperimentalPhasingLabel$;
	public static String processorFilePanelTitle$;
	public static String processorFirstOderPhaseLabel$;
	public static String processorGraphPanelTitle$;
	public static String processorImportTitle$;
	public static String processorJEOLFilesImportLabel$;
	public static String processorOverlayLinesLabel$;
	public static String processorParameterTitle$;
	public static String processorProcessedSpectraChoiceText$;
	public static String processorProcessingToolsLabel$;
	public static String processorRawFidChoiceText$;
	public static String processorRecentFilesLabelText$;
	public static String processorSCpeakRatioLabel$;
	public static String processorSCpeakRatioTip$;
	public static String processorSpectrumCheckboxText$;
	public static String processorUseZoomCheckboxText$;
	public static String processorWaterRangeLabel$;
	public static String processorWaterRangeTip$;
	public static String processorZeroOderPhaseLabel$;
	public static String simulatorSublineCheckbox$;
}
