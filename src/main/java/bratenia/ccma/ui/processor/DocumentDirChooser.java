/*
 * Shows a check box, a read-only folder field and a Browse button in one row. useStandard and
 * directory are the values callers bind to. The field and button are enabled only while the check
 * box is ticked. The field is filled only through the directory listener, and Browse is the only
 * way the user can change the folder.
 */
package bratenia.ccma.ui.processor;

import bratenia.ccma.core.ui.layout.LayoutScale;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

/**
 * Chooses whether documents are saved in a standard folder, and which folder.
 */
public final class DocumentDirChooser extends HBox
{
	private final BooleanProperty useStandard = new SimpleBooleanProperty();
	private final ObjectProperty<Path> directory = new SimpleObjectProperty<>();
	private final CheckBox useCheck = new CheckBox("Save documents in:");
	private final TextField dirText = new TextField();
	private final Button browse = new Button("Browse\u2026");
	/**
	 * Keeps the text in step with directory; null shows an empty field.
	 */
	private final InvalidationListener showDirectory = o -> dirText.setText(directory.get() == null ? "" : directory.get().toString());

	public DocumentDirChooser()
	{
		super(LayoutScale.scale(0.5));
		setAlignment(Pos.BASELINE_LEFT);
		dirText.setEditable(false);
		HBox.setHgrow(dirText, Priority.ALWAYS);
		useCheck.selectedProperty().bindBidirectional(useStandard);
		// Both bindings follow useStandard, so unticking the box greys out the field and Browse.
		dirText.disableProperty().bind(useStandard.not());
		browse.disableProperty().bind(useStandard.not());
		directory.addListener(showDirectory);
		browse.setOnAction(e ->
			{
				DirectoryChooser chooser = new DirectoryChooser();
				// Only an existing folder is given as the start folder; otherwise the chooser
				// opens wherever it chooses.
				if (directory.get() != null && Files.isDirectory(directory.get()))
					{
						chooser.setInitialDirectory(directory.get().toFile());
					}
				// Browse can only be pressed while the row is shown, so getScene() is not null
				// here.
				File chosen = chooser.showDialog(getScene().getWindow());
				// Cancelling the chooser returns null, and the current folder is kept.
				if (chosen != null)
					{
						directory.set(chosen.toPath());
					}
			});
		getChildren().addAll(useCheck, dirText, browse);
	}

	/**
	 * Whether documents are saved in the standard folder.
	 */
	public BooleanProperty useStandardProperty()
	{
		return useStandard;
	}

	/**
	 * The standard folder.
	 */
	public ObjectProperty<Path> directoryProperty()
	{
		return directory;
	}

	/**
	 * Unbinds the chooser's controls from its properties.
	 */
	public void dispose()
	{
		// Removes the check box link, the listener and the handler, so the row no longer updates
		// the properties or reacts to them.
		useCheck.selectedProperty().unbindBidirectional(useStandard);
		directory.removeListener(showDirectory);
		browse.setOnAction(null);
	}
}
