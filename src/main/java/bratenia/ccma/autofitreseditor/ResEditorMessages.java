/*
 * Holds the restraints editor's user-visible strings as public static fields, which the static
 * initializer fills from the English bundle named by BUNDLE_NAME. NLS matches each field to the
 * bundle key with the same name, so renaming a field without renaming its key leaves the field
 * without that text. Callers read the fields directly; ResEditorActions, for example, takes action
 * names and hot keys from them. The keep annotation stops the shrinking step from renaming or
 * removing the public fields that NLS looks up by name. The private constructor means the class is
 * never instantiated.
 */
package bratenia.ccma.autofitreseditor;

import bratenia.ccma.core.nls.MessagesBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Message bundle for the restraints editor.
*/
@KeepPublicClassMembers
public final class ResEditorMessages extends MessagesBase
{
//  --------------------------------------------------------------------------
//  Resource Bundle
//  --------------------------------------------------------------------------
    private static final String BUNDLE_NAME = "messages.en_US.autofitreseditor-messages";

    /**
     * Runs once, when the class is first used, so every field is filled before any caller reads
     * it.
     */
    static
    {
        // Keys are matched by reflection to field names exactly, including case and the trailing
        // dollar sign.
        NLS.initializeMessages(BUNDLE_NAME, ResEditorMessages.class);
    }

//  --------------------------------------------------------------------------
//  Messages - MUST MATCH CASE OF BUNDLE KEYS EXACTLY!
//  --------------------------------------------------------------------------
    //WINDOW > File Menu Options
    public static String exitRefEditorActionName$;
    public static String menuBarFileMenuName$;
    public static String menuBarEditMenuName$;

    /**
     * Name of the import action on the File menu.
     */
    public static String importFromAnotherFile$;

    //Popup options
    public static String deleteSelectionPosResTable$;
    /**
     * Name of the pad action, shown beside delete.
     */
    public static String padPosResBounds$;

    public static String enterNumbericalValueError$;
    public static String compoundColumnLabel$;
    public static String clusterColumnLabel$;

    public static String lowerBoundColLabel$;
    public static String upperBoundColLabel$;
    public static String lowerBoundValueError$;
    public static String upperBoundValueError$;

    public static String multipleFileDragError$;
    public static String multipleFileDragDialogError$;

    public static String widenBoundWarningLabel$;

    /**
     * Undo and redo labels come in pairs, with separate texts for one compound, several items of
     * one compound, and several compounds.
     */
    public static String undoPaddingOneCompound$;
    public static String redoPaddingOneCompound$;
    public static String undoPaddingSeveralForOneCompound$;
    public static String redoPaddingSeveralForOneCompound$;
    public static String undoPaddingSeveralCompounds$;
    public static String redoPaddingSeveralCompounds$;

    public static String undoAddingResForOneCompound$;
    public static String redoAddingResForOneCompound$;
    public static String undoAddingSeveralResForOneCompound$;
    public static String redoAddingSeveralResForOneCompound$;
    public static String redoAddingSeveralRes$;
    public static String undoAddingSeveralRes$;

    public static String undoDeleteResForOneCompound$;
    public static String redoDeleteResForOneCompound$;
    public static String undoDeleteSeveralResForOneCompound$;
    public static String redoDeleteSeveralResForOneCompound$;
    public static String redoDeleteSeveralRes$;
    public static String undoDeleteSeveralRes$;

    /**
     * The open, new and save groups each carry an action name, and most carry a hot key string;
     * ResEditorActions passes those strings to AppActionBuilder.hotKey.
     */
    public static String openRestraintDelayDialogText$;
    public static String openRestraintsFileChooserTitle$;
    public static String openRestraintsOpenActionHotKey$;
    public static String openRestraintsOpenActionName$;
    public static String openRestraintsNewActionHotKey$;
    public static String openRestraintsNewActionName$;
    public static String openRestraintsDefaultNewFilename$;

    public static String saveRestraintDelayDialogText$;
    public static String saveRestraintsFileChooserTitle$;
    public static String saveRestraintsSaveActionHotKey$;
    public static String saveRestraintsSaveActionName$;
    public static String saveRestraintsSaveAsActionName$;
    public static String saveRestraintsIntroduceTitle$;

    /**
     * Name and hot key for the close action.
     */
    public static String closeResEditorDocumentActionName$;
    public static String closeResEditorDocumentActionHotKey$;

    /**
     * Formatted with one argument by WelcomeDialog.
     */
    public static String welcomeDialogMainText$;

    public static String unitTestString$;
//  --------------------------------------------------------------------------
//  Constructors
//  --------------------------------------------------------------------------
    /**
     * Keep private.
     */
    private ResEditorMessages()
    {}
}
