/*
 * Holds the batch wizard texts as public static String fields that NLS fills from one bundle when
 * the class loads. It also offers helpers that format these texts through TextFormat. Callers read
 * a field directly and, where the text has placeholders, pass it to printf; plural and singular
 * pick one or the other form of a text.
 */
package bratenia.ccma.batch;

import bratenia.ccma.common.util.TextFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the batch wizard pages (file choice, clear options, chemical shift options); the bundle is shared with
 * {@link bratenia.ccma.profiler.BatchMessages}.
 */
public class Messages extends NLS
{
	/**
	 * Runs once when the class loads, before any field is read. NLS gives each public static
	 * String field the bundle value whose key equals the field name, including the trailing $, so
	 * a renamed field no longer matches its key.
	 */
	static
	{
		NLS.initializeMessages("messages.en_US.batch-messages", Messages.class);
	}

	public static String batchChemShiftsExtraHighLabel$;
	public static String batchChemShiftsExtraLowLabel$;
	public static String batchChemShiftsOptionPaneTitle$;
	public static String batchEditWiz1ScanningDelayMsg$;
	public static String batchEditWiz1SomeCNXChosenMsg$;
	public static String batchEditWiz1SourceChooserTitleText$;
	public static String batchEditWiz2ReadingProfiledDelayMsg$;
	public static String batchEditWiz2aClearAllChoice$;
	public static String batchEditWiz2aClearColorsCheckbox$;
	public static String batchEditWiz2aClearConcLocksCheckbox$;
	public static String batchEditWiz2aClearFitCheckbox$;
	public static String batchEditWiz2aClearOnlyChoice$;
	public static String batchEditWiz2aClearPeakAnnotationsCheckbox$;
	public static String batchEditWiz2aClearPinsCheckbox$;
	public static String batchEditWiz2aClearStarsCheckbox$;
	public static String batchEditWiz2aClearTransfLocksCheckbox$;
	public static String batchEditWiz2aNoClearOpsMsg$;
	public static String batchEditWiz2aSummary$;
	public static String batchEditWiz3chooseProfiledCNXMsg$;
	public static String batchFileSelectionTitle$;
	public static String batchImportProfileFileChooserLabel$;
	public static String batchImportProfileFileNotValid$;
	public static String batchImportProfileNoSourceFile$;
	public static String batchImportProfileNoTargetFiles$;
	public static String batchImportProfileTargetFilesChooserLabel$;

	/** Fills the {0}-style placeholders of a message. */
	public static String printf(String pattern, Object... args)
	{
		return TextFormat.printf(pattern, args);
	}

	/**
	 * Passes true to TextFormat.pluralize; singular below passes false on the same text.
	 */
	public static String plural(String text)
	{
		return TextFormat.pluralize(text, true);
	}

	public static String singular(String text)
	{
		return TextFormat.pluralize(text, false);
	}
}
