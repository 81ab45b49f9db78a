/*
 * Holds the editor's localized strings as public static fields that Eclipse NLS fills from a
 * resource bundle when the class is first loaded. Each field is bound to the bundle key with its
 * exact name, so renaming a field also requires renaming its key in the bundle.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.core.nls.MessagesBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * The class is final and its constructor private; all text lives in static fields.
 */
@KeepPublicClassMembers
public final class Messages
        extends MessagesBase {
    public static String changeCcidUndoMenuName$;
    public static String changeCcidRedoMenuName$;

    public static String changeNameUndoMenuName$;
    public static String changeNameRedoMenuName$;

    public static String changeWeightUndoMenuName$;
    public static String changeWeightRedoMenuName$;

    public static String changeFormulaUndoMenuName$;
    public static String changeFormulaRedoMenuName$;

    public static String changeOptFieldUndoMenuName$;
    public static String changeOptFieldRedoMenuName$;

    static {
        // initialize resource bundle
        NLS.initializeMessages("messages.en_US.refeditor-messages", Messages.class);
    }

    private Messages() {
    }

    /**
     * Fields declared after the static block still get bundle values, because a static field
     * without an initializer is not reassigned later; adding an initializer such as null here
     * would overwrite the loaded text.
     */
    public static String exitRefEditorActionName$;

    public static String mCompPaneCcidLabelText$;
    public static String mCompPaneNameLabelText$;
    public static String mCompPaneFormulaLabelText$;
    public static String mCompPaneWeightLabelText$;
    public static String mCompPaneIupacLabelText$;
    public static String mCompPaneCasLabelText$;
    public static String mCompPaneInchiLabelText$;
    public static String mCompPaneSmilesLabelText$;
    public static String mCompPaneStructureLabelText$;
    public static String mCompPaneRequireMissingStatus$;
    public static String mCompPaneOptInfoBorderTitle$;
    public static String mCompPaneReqInfoBorderTitle$;
    public static String mCompPaneOverridesSystemStatus$;
    public static String mCompPaneBrateniaIDStatus$;
    public static String mCompPaneMatchesCustomStatus$;
    public static String mCompPaneMatchesNoneStatus$;
    public static String mCompPaneSavedOutsideStatus$;
    public static String mCompPaneSavedImageOutsideStatus$;
    public static String mCompPaneStructureMissingStatus$;

    public static String mCompPaneStructureChooserFilterDesc$;
    public static String mCompPaneStructureChooserTitle$;

    public static String menuBarFileMenuName$;
    public static String menuBarEditMenuName$;

    public static String openMetaCompoundDelayDialogText$;
    public static String openMetaCompoundFileChooserTitle$;

    public static String openMetaCompoundOpenActionHotKey$;
    public static String openMetaCompoundOpenActionName$;
    public static String openMetaCompoundNewActionHotKey$;
    public static String openMetaCompoundNewActionName$;
    public static String openMetaCompoundDefaultNewFilename$;
    public static String openMetaCompoundFileRecentActionName$;

    public static String saveMetaCompoundDelayDialogText$;
    public static String saveMetaCompoundFileChooserTitle$;
    public static String saveMetaCompoundSaveActionHotKey$;
    public static String saveMetaCompoundSaveActionName$;
    public static String saveMetaCompoundSaveAsActionName$;

    public static String saveMetaCompoundIntroduceTitle$;
    public static String saveMetaCompoundIntroduceText$;

    public static String closeMetaCompoundActionName$;

    public static String welcomeDialogMainText$;

    public static String unitTestString$;
}
