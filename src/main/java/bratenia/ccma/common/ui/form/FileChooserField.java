package bratenia.ccma.common.ui.form;

import bratenia.ccma.common.ui.chooser.FileChooserSpec;
import bratenia.ccma.core.ui.layout.LayoutScale;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

/**
 * A form row that shows the chosen file(s) and a button opening a file chooser; it fires its action after a choice.
 */
public class FileChooserField extends HBox
{
	/**
	 * Whether one file or several are chosen.
	 */
	public enum Mode
	{
		FILE_OPEN,
		MULTI_OPEN
	}

	private final TextField pathText = new TextField();
	private final ObservableList<Path> selected = FXCollections.observableArrayList();
	private EventHandler<ActionEvent> onAction;

	/**
	 * @param label the row's label, or null for none
	 */
	public FileChooserField(String label, FileChooserSpec spec, Mode mode)
	{
		// Children are spaced half a layout unit apart.
		super(LayoutScale.scale(0.5));
		setAlignment(Pos.BASELINE_LEFT);
		pathText.setEditable(false);
		// The text shows the list, paths joined by "; ", and follows every change to it, including
		// changes made through getSelectedFiles.
		selected.addListener((InvalidationListener) o -> pathText
			.setText(selected.stream().map(Path::toString).collect(Collectors.joining("; "))));
		pathText.setPrefColumnCount(24);
		HBox.setHgrow(pathText, Priority.ALWAYS);
		Button browse = new Button("Browse\u2026");
		browse.setOnAction(e ->
			{
				FileChooser chooser = spec.toChooser();
				// Both dialogs give null on cancel; single wraps one file so both modes are
				// handled the same below.
				List<File> files = mode == Mode.MULTI_OPEN ? chooser.showOpenMultipleDialog(getScene().getWindow())
					: single(chooser.showOpenDialog(getScene().getWindow()));
				// A cancelled or empty choice keeps the previous files and fires nothing.
				if (files != null && !files.isEmpty())
					{
						select(files.stream().map(File::toPath).collect(Collectors.toList()));
					}
			});
		if (label != null)
			{
				getChildren().add(new Label(label));
			}
		getChildren().addAll(pathText, browse);
	}

	private static List<File> single(File file)
	{
		return file == null ? null : List.of(file);
	}

	/**
	 * Replaces the whole selection, then calls the handler directly, not through event dispatch,
	 * with this field as source and target.
	 */
	private void select(List<Path> paths)
	{
		selected.setAll(paths);
		if (onAction != null)
			{
				onAction.handle(new ActionEvent(this, this));
			}
	}

	/**
	 * Holds one handler; a later call replaces it, and null removes it.
	 */
	public void setOnAction(EventHandler<ActionEvent> handler)
	{
		this.onAction = handler;
	}

	/**
	 * Returns the chosen file, or null.
	 */
	public Path getSelectedPath()
	{
		// In MULTI_OPEN mode, this is the first of the chosen files.
		return selected.isEmpty() ? null : selected.get(0);
	}

	/**
	 * Returns the chosen file, or null ({@link #getSelectedPath()}).
	 */
	public Path getSelectedFile()
	{
		return getSelectedPath();
	}

	/**
	 * Returns the chosen files, to change in place.
	 */
	public List<Path> getSelectedFiles()
	{
		// Changing this list updates the text but does not fire the action.
		return selected;
	}
}
