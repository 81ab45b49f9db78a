package bratenia.ccma.core.editor.component;

import bratenia.ccma.application.files.FileHandle;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorTask;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.panels.DefaultSidebarPanel;
import bratenia.utils.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

/**
 * The files pane: lists the editor's files in a folder (kept in a preference); double-click or Enter opens
 * one. The list is read again when the folder changes or the editor's document file does.
 */
public abstract class AbstractFilesPane extends DefaultSidebarPanel
{
	private final AbstractEditor owner;
	private final String folderKey;
	private final Label folderLabel = new Label();
	private final ListView<FileHandle> files = new ListView<>();
	/**
	 * Any registered model change relists the folder.
	 */
	private final ModelListener listener = change -> refresh();

	/**
	 * @param folderKey the preference holding the folder shown
	 */
	protected AbstractFilesPane(AbstractEditor owner, String folderKey)
	{
		this.owner = owner;
		this.folderKey = folderKey;
		Button choose = new Button(CompoundFileMessages.chooseFolderActionName$);
		choose.setOnAction(e -> {
			DirectoryChooser chooser = new DirectoryChooser();
			// The chooser starts at the shown folder only while that folder still exists.
			if (Files.isDirectory(getFolder()))
				chooser.setInitialDirectory(getFolder().toFile());
			// The dialog has no owner while the pane is not yet in a scene.
			File dir = chooser.showDialog(getScene() == null ? null : getScene().getWindow());
			if (dir != null)
				setFolder(dir.toPath());
		});
		setTop(new BorderPane(folderLabel, null, choose, null, null));
		setCenter(files);
		files.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2)
				openSelected();
		});
		files.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER)
				openSelected();
		});
		// Relisting on document file changes makes a file just saved or opened in the folder show
		// up.
		owner.getModel().addListener(listener, EditorModelBase.Change.DOCUMENT_FILE);
		refresh();
	}

	protected AbstractEditor getOwner()
	{
		return owner;
	}

	/** @return the folder shown */
	public Path getFolder()
	{
		// Read from the preference on each call, so the pane always follows what is stored there.
		return Paths.get(Config.getString(folderKey));
	}

	public void setFolder(Path folder)
	{
		Config.put(folderKey, folder.toString());
		refresh();
	}

	/** Lists the folder's files again. */
	public void refresh()
	{
		Path folder = getFolder();
		folderLabel.setText(folder.toString());
		// The list is cleared before the check, so a missing folder shows an empty list.
		files.getItems().clear();
		if (!Files.isDirectory(folder))
			return;
		// Try-with-resources closes the directory stream. If the folder cannot be listed, a
		// warning is logged and the list stays empty.
		try (Stream<Path> list = Files.list(folder))
		{
			// Entries are sorted by path order before handles are made.
			list.filter(getPathMatcher()::matches).sorted().map(this::createFileHandle).forEach(files.getItems()::add);
		}
		catch (IOException e)
		{
			Log.warn("cannot list " + folder + ": " + e.getMessage());
		}
	}

	/** Opens the selected file in the editor. */
	public void openSelected()
	{
		FileHandle handle = files.getSelectionModel().getSelectedItem();
		// With nothing selected, Enter or a double-click does nothing. Otherwise the open task
		// joins the editor's task queue.
		if (handle != null)
			getOwner().execute(createOpenTask(handle.getFile().getPath()));
	}

	@Override
	public void dispose()
	{
		// Unhooks from the model before the panel itself is disposed.
		owner.getModel().removeListener(listener);
		super.dispose();
	}

	/** @return which files the pane lists */
	protected abstract PathMatcher getPathMatcher();

	/** @return the task opening the file */
	protected abstract EditorTask createOpenTask(Path selectedPath);

	/** @return the list entry of the file */
	protected abstract FileHandle createFileHandle(Path selectedPath);
}
