/*
 * Holds the batch process wizard's texts as public static string fields, filled by NLS from the
 * messages.en_US.wizard-messages bundle.
 */
package bratenia.ccma.gui;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the batch process wizard's settings pages.
 */
public class WizardMessages extends NLS
{
	/**
	 * Loads on first use of the class; this bundle is separate from the Processor window's.
	 */
	static
	{
		NLS.initializeMessages("messages.en_US.wizard-messages", WizardMessages.class);
	}

	public static String batchProcessWizLbConstantLabel$;
	/**
	 * Messages has a field of the same name, but each class fills its own from its own bundle, so
	 * the two texts can differ.
	 */
	public static String batchProcessWizLbConstantUnit$;
	public static String batchProcessWizLbLabelTxt$;
	public static String batchProcessWizLbSummary$;
	public static String batchProcessWizLbTargetLabel$;
	public static String batchProcessWizLbWarning$;
	public static String batchProcessWizPhAutoChoice$;
	public static String batchProcessWizPhCustompHfile$;
	public static String batchProcessWizPhManChoice$;
	public static String batchProcessWizPhPhCheckbox$;
	public static String batchProcessWizPhPhPlusMinus$;
	public static String batchProcessWizPhPhUncertaintyCheckbox$;
	public static String batchProcessWizPhSummary$;
	public static String batchProcessWizRdFieldUnit$;
	public static String batchProcessWizRdRangeChoice$;
	public static String batchProcessWizRdSummary$;
	public static String batchProcessWizRdWaterDelChoice$;
	public static String batchProcessWizScDescription$;
	public static String batchProcessWizScLineWidthChoice$;
	public static String batchProcessWizScLineWidthUnit$;
	public static String batchProcessWizScNoLineWidthChoice$;
	public static String batchProcessWizScSummary$;
}
