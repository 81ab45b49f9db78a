package bratenia.ccma.core.editor.document;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorTask;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;

import java.nio.file.Path;

/**
 * Saves an editor's document: to its file, or (Save As, or a document never saved) to a file the user
 * chooses, which becomes the document's file.
 */
public abstract class SaveTask extends EditorTask
{
	private final boolean saveAs;

	/**
	 * @param saveAs true to always let the user choose the file
	 */
	protected SaveTask(EditorModel editorModel, boolean saveAs)
	{
		super(editorModel, null);
		this.saveAs = saveAs;
	}

	@Override
	public void run()
	{
		// beforeSave may cancel the task, and then no chooser is shown.
		beforeSave();
		Path file = isCancelled() ? null : chooseFile();
		if (file == null || isCancelled())
		{
			setCancelled(true);
			return;
		}
		showStatus(getDelayDialogText());
		boolean ok;
		try
		{
			// A runtime error in write is logged and counted as a failed save.
			ok = write(file);
		}
		catch (RuntimeException e)
		{
			Log.error("cannot save " + file, e);
			ok = false;
		}
		showStatus(null);
		if (!ok)
		{
			fail(CompoundFileMessages.printf(CompoundFileMessages.saveFailedText$, file));
			return;
		}
		Checks.run(() -> {
			DocumentModel doc = getEditorModel().getDocumentModel();
			// The saved file becomes the document's file, marked user-defined, so the next Save
			// writes there directly.
			doc.setDocumentSource(new EditorModelBase.Source(file.toAbsolutePath(), true));
			doc.setDirty(false);
		});
	}

	/** Checks the licence feature saving needs; refused, the task is cancelled. */
	protected void beforeSave()
	{
		LicenseFeature feature = getRequiredFeature();
		// Only a non-null feature is checked, and any licensed activation allows it.
		if (feature != null && !Activation.getInstance().isLicensed())
		{
			FeatureDialogs.showRestrictedFeature(getEditorModel().getEditorWindow(), feature);
			setCancelled(true);
		}
	}

	/**
	 * @return the document's file for Save, else the file the user chooses; null if cancelled
	 */
	protected Path chooseFile()
	{
		EditorModelBase.Source source = getEditorModel().getDocumentModel().getDocumentSource();
		// Save asks for no file only when the document already has a user-defined file.
		if (!saveAs && source != null && source.isUserDefined())
			return source.getPath();
		Path dir = getEditorModel().getLocation().getDirectory();
		// A file that is not user-defined is taken as relative to the context folder. For example,
		// "doc1" with folder "/work" starts the chooser at "/work/doc1".
		Path savedTo = source == null ? dir : source.isUserDefined() ? source.getPath() : dir.resolve(source.getPath());
		Path[] chosen = new Path[1];
		Checks.run(() -> chosen[0] = createFileChooser(savedTo).showSaveDialog(getEditorModel().getEditorWindow()));
		// A null result means the user closed the chooser, so the task is cancelled.
		if (chosen[0] == null)
			setCancelled(true);
		return chosen[0];
	}

	/** @return the chooser of the file to save to, starting at the given file */
	protected abstract FileChooser createFileChooser(Path savedTo);

	/** Writes the document to the file (on the task thread). @return true if it was written */
	protected abstract boolean write(Path toFile);

	/** @return the text shown in the status bar while the file is written, or null */
	protected abstract String getDelayDialogText();

	/** @return the licence feature saving needs, or null */
	protected abstract LicenseFeature getRequiredFeature();
}
