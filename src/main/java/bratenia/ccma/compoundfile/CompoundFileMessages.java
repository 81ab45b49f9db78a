/*
 * Holds the localized texts of the shared document-file commands as public static strings. They
 * are filled once from the compoundfile-messages bundle when the class is loaded. Code reads the
 * fields directly and never creates an instance.
 */
package bratenia.ccma.compoundfile;

import bratenia.ccma.core.nls.MessagesBase;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the document file commands the editors share: open, save, close, undo and the sidebars.
 */
public final class CompoundFileMessages extends MessagesBase
{
	static
	{
		// Eclipse NLS assigns each public static String field below the bundle entry whose key
		// matches the field's name. Renaming a field therefore also needs the key renamed in the
		// properties file.
		NLS.initializeMessages("messages.en_US.compoundfile-messages", CompoundFileMessages.class);
	}

	/**
	 * Only static fields are used, so no instances are made.
	 */
	private CompoundFileMessages()
	{
	}

	/**
	 * These are dialog titles, filter descriptions, and action and menu names read by the editors.
	 * NLS assigns them by reflection, which is why they stay non-final.
	 */
	public static String closeCompoundFileActionHotKey$;
	public static String metaCompoundFilterDesc$;
	public static String restraintsFilterDesc$;
	public static String tsvFilterDesc$;
	public static String metaProfileFilterDesc$;
	public static String saveChangesTitle$;
	public static String saveChangesText$;
	public static String saveOption$;
	public static String dontSaveOption$;
	public static String cancelOption$;
	public static String errorTitle$;
	public static String openFailedText$;
	public static String saveFailedText$;
	public static String undoActionName$;
	public static String redoActionName$;
	public static String leftSidebarActionName$;
	public static String rightSidebarActionName$;
	public static String preferencesActionName$;
	public static String importActionName$;
	public static String exportActionName$;
	public static String viewMenuName$;
	public static String helpMenuName$;
	public static String aboutActionName$;
	public static String aboutText$;
	public static String chooseFolderActionName$;
	public static String untitledTitle$;
	public static String showAtStartText$;
}
