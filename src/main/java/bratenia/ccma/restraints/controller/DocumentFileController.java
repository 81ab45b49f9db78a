/*
 * Keeps the editor model's document source filled in, so the editor always has a file name to show
 * and save to. The constructor subscribes to the model for DOCUMENT_FILE changes and then runs the
 * same update once. The update installs a source only when the model has none: it builds a file
 * name ending in the XFT extension, wraps it in a source marked as not existing yet, and stores
 * it. When a source is already present, the update only logs its path. dispose unsubscribes from
 * both the model and Config, and preference changes are ignored.
 */
package bratenia.ccma.restraints.controller;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.profile.ProfileSession;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;
import bratenia.utils.io.PathUtils;

import java.nio.file.Paths;

/** Maintains doc file name in editor state. */
public final class DocumentFileController implements PreferenceListener, ModelListener {

	private final AutofitResEditor editor;

	/**
	 * The editor must be non-null. Listeners are registered before the first update, so if storing
	 * the new source reports a DOCUMENT_FILE change back, stateChanged sees a source already
	 * present and only logs it, without looping.
	 */
	public DocumentFileController(final AutofitResEditor editor) {
		if (editor == null) {
			throw new IllegalArgumentException();
		}

		this.editor = editor;

		// subscribe for changes to the document file
		registerListeners();

		// initialize doc file name
		updateDocumentFile();
	}

	public void dispose() {
		unregisterListeners();
	}

	private void registerListeners() {
		editor.getModel().addListener(this, EditorModelBase.Change.DOCUMENT_FILE);
	}

	private void unregisterListeners() {
		editor.getModel().removeListener(this);
		Config.removeListener(this);
	}

	// --------------------
	// ModelListener
	// --------------------
	@Override
	public void stateChanged(final Object key)
	{
		// The key must be non-null because equals is called on it. Keys for other changes are
		// ignored.
		if (key.equals(EditorModelBase.Change.DOCUMENT_FILE))
		{
			updateDocumentFile();
		}
	}

	// --------------------
	// PreferenceListener
	// --------------------
	@Override
	public void preferenceChanged(final String key) {
	}

	// Helpers
	private void updateDocumentFile() {
		ProfileSession session = editor.getModel();
		EditorModelBase.Source doc = session.getDocumentSource();

		// An existing source is never replaced. Only an absent one (null) leads to a new default.
		boolean updateDocFile = doc == null;

		if (updateDocFile) {
			String currentFilename = "Untitled";
			String newFilename;

			// The default-name message is used only when currentFilename is null or empty. With
			// the literal "Untitled", newFilename stays "Untitled".
			if (Strings2.isNullOrEmpty(currentFilename)) {
				newFilename = ResEditorMessages.openRestraintsDefaultNewFilename$;
			} else {
				newFilename = currentFilename;
			}

			// ensure filename has correct extension
			String updatedFilename = PathUtils.buildFileName(newFilename, FileType.XFT.getExtension(), null);

			// the document file is marked as 'not existing' since there might not be a document
			// file yet
            session.setDocumentSource(new EditorModelBase.Source(Paths.get(updatedFilename), false));
		} else {
			Log.info("the doc file name in the state is " + session.getDocumentSource().getPath());
		}
	}
}
