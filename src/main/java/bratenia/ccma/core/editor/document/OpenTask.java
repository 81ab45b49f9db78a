package bratenia.ccma.core.editor.document;

import bratenia.ccma.application.files.types.DocumentFile;
import bratenia.ccma.application.tasks.options.TaskOptions;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorTask;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Opens a document in an editor: chooses the file (unless the options name it), asks whether to save the
 * current document's changes, closes it, reads the file and makes it the editor's document.
 */
public abstract class OpenTask extends EditorTask
{
	/** The path standing for a new document, which is no file. */
	public static final Path NEW_DOCUMENT_PATH = Paths.get("");

	protected OpenTask(EditorModel editorModel, TaskOptions options)
	{
		super(editorModel, options);
	}

	@Override
	public void run()
	{
		Path file = chooseFile();
		// A cancelled chooser or a declined save prompt cancels the task before the current
		// document is touched.
		if (file == null || !promptSave(this::createSaveTask))
		{
			setCancelled(true);
			return;
		}
		// The current document is closed through the close task, and a cancellation there stops
		// the open.
		Task close = createLoadTask();
		close.run();
		if (close.isCancelled())
		{
			setCancelled(true);
			return;
		}
		// The model is emptied again before reading, so load always starts from an empty document.
		Checks.run(this::closeCurrentDocument);
		showStatus(getDelayDialogText());
		LoadResult result;
		try
		{
			result = load(file);
		}
		catch (RuntimeException e)
		{
			// A runtime error in load is logged and counted as a failure, so the status text is
			// still cleared below.
			Log.error("cannot open " + file, e);
			result = LoadResult.FAILURE;
		}
		showStatus(null);
		// On failure the editor keeps the emptied document and the undo history is left as it was.
		if (result != LoadResult.SUCCESS)
		{
			fail(CompoundFileMessages.printf(CompoundFileMessages.openFailedText$, file));
			return;
		}
		Checks.run(() -> {
			finishLoad(file);
			getEditorModel().getHistoryActions().clearHistory();
		});
	}

	/** @return the chooser of the file to open */
	protected abstract FileChooser createFileChooser();

	/** @return the task that closes the current document */
	protected abstract Task createLoadTask();

	/** @return the task that saves the current document when the user asks to */
	protected abstract Task createSaveTask();

	/** @return the text shown in the status bar while the file is read, or null */
	protected abstract String getDelayDialogText();

	/** Reads the file into the editor's model (on the task thread). */
	protected abstract LoadResult load(Path file);

	/** Empties the document model before the file is read. */
	protected void closeCurrentDocument()
	{
		getEditorModel().getDocumentModel().reset();
	}

	/**
	 * @return the file the options name, else the one the user chooses; null if cancelled
	 */
	protected Path chooseFile()
	{
		// When the options name a file, it is opened without showing a chooser.
		if (getTaskOptions() instanceof DocumentFile && ((DocumentFile) getTaskOptions()).getPath() != null)
			return ((DocumentFile) getTaskOptions()).getPath();
		// A one-element array carries the chooser's result out of the graphics-thread lambda.
		Path[] chosen = new Path[1];
		Checks.run(() -> chosen[0] = createFileChooser().showOpenDialog(getEditorModel().getEditorWindow()));
		return chosen[0];
	}

	/** Makes the file read the editor's document, with no unsaved changes (on the graphics thread). */
	protected void finishLoad(Path sourceFile)
	{
		DocumentModel doc = getEditorModel().getDocumentModel();
		// An absolute path, marked user-defined, lets a later Save write there without asking.
		doc.setDocumentSource(new EditorModelBase.Source(sourceFile.toAbsolutePath(), true));
		doc.setDirty(false);
	}
}
