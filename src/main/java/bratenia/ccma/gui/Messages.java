/*
 * Holds the Processor window's texts as public static string fields, which NLS fills by name from
 * the messages.en_US.gui-messages bundle when the class loads.
 */
package bratenia.ccma.gui;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Processor window: its menus, tool pages (line broadening, pH calibration) and messages.
 */
public class Messages extends NLS
{
	/**
	 * Runs once when the class loads, so every field is set before any text is read.
	 */
	static
	{
		NLS.initializeMessages("messages.en_US.gui-messages", Messages.class);
	}

	/**
	 * Each field name, trailing dollar sign included, must match a key in the bundle; renaming a
	 * field without its key breaks that text's lookup.
	 */
	public static String applyOperationRedoName$;
	public static String applyOperationUndoName$;
	public static String batchProcessWizLbConstantUnit$;
	public static String lbTabBroadeningConstantLabel$;
	public static String lbTabBroadeningTargetLabel$;
	public static String moduletLBroadeningModelName$;
	public static String phPanelDescription$;
	public static String phPanelPhLabel$;
	public static String phPanelToleranceLabel$;
	public static String processingPageApplyButtonText$;
	public static String processingPageRunningStatus$;
	public static String processorAutoPhaseActionName$;
	public static String processorBatchActionName$;
	public static String processorBroadeningActionName$;
	public static String processorCloseToolText$;
	public static String processorEditMenu$;
	public static String processorExitActionName$;
	public static String processorFileMenu$;
	public static String processorNotSpectrumText$;
	public static String processorOpenActionName$;
	public static String processorOpenFailedText$;
	public static String processorOpenedStatus$;
	public static String processorPhActionName$;
	public static String processorProcessMenu$;
	public static String processorSpectrumFilesFilter$;
	public static String processorTooSmallToPhaseText$;
	public static String processorWelcomeText$;
	public static String processorZeroPhaseActionName$;
}
