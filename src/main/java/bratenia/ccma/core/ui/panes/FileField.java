package bratenia.ccma.core.ui.panes;

import bratenia.ccma.core.ui.file.ExtensionFilter;
import bratenia.ccma.core.ui.files.FileSpec;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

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
 * A labelled field holding a file path, typed or chosen with a file chooser set up by a {@link FileSpec}.
 */
public final class FileField extends HBox
{
	/** Whether the file is chosen to read or to write. */
	public enum Mode
	{
		FILE_OPEN, FILE_SAVE
	}

	private final TextField text = new TextField();
	private EventHandler<ActionEvent> onFileChosen;

	public FileField(String label, FileSpec spec, Mode mode)
	{
		super(6);
		setAlignment(Pos.BASELINE_LEFT);
		Button browse = new Button("Browse\u2026");
		browse.setOnAction(event ->
		{
			// A fresh chooser on each click, set up from the spec, so the folder last chosen is
			// not remembered here.
			FileChooser chooser = new FileChooser();
			spec.configure(chooser);
			File file = mode == Mode.FILE_SAVE ? chooser.showSaveDialog(getScene().getWindow())
				: chooser.showOpenDialog(getScene().getWindow());
			// Cancelling leaves the text unchanged and tells no one.
			if (file != null)
			{
				text.setText(file.getPath());
				if (onFileChosen != null)
					onFileChosen.handle(new ActionEvent(this, this));
			}
		});
		// Pressing Enter in the field calls the same handler as choosing a file.
		text.setOnAction(event ->
		{
			if (onFileChosen != null)
				onFileChosen.handle(new ActionEvent(this, this));
		});
		if (spec.getInitialPath() != null)
			text.setText(spec.getInitialPath().toString());
		HBox.setHgrow(text, Priority.ALWAYS);
		if (label != null)
			getChildren().add(new Label(label));
		getChildren().addAll(text, browse);
	}

	/** A field choosing among the filter's files, starting in its folder. */
	public FileField(String label, ExtensionFilter filter, Mode mode)
	{
		this(label, spec(filter), mode);
	}

	private static FileSpec spec(ExtensionFilter filter)
	{
		FileSpec spec = new FileSpec(filter.getDirectory());
		// Each extension becomes a pattern, "cnx" giving "*.cnx"; the patterns joined by commas
		// also serve as the filter's description.
		List<String> patterns = filter.extensions().stream().map(e -> "*." + e).collect(Collectors.toList());
		FileChooser.ExtensionFilter chooserFilter = new FileChooser.ExtensionFilter(String.join(", ", patterns), patterns);
		spec.getFilters().add(chooserFilter);
		spec.setSelectedFilter(chooserFilter);
		return spec;
	}

	/** @return the path in the field, or null if it is empty */
	public Path getPath()
	{
		// Surrounding blanks are trimmed, and a blank field gives null; typed text that is not a
		// valid path makes Paths.get throw.
		String path = text.getText() == null ? "" : text.getText().trim();
		return path.isEmpty() ? null : Paths.get(path);
	}

	/** @return the path in the field, or null if it is empty ({@link #getPath()}) */
	public Path getFile()
	{
		return getPath();
	}

	/** Empties the field. */
	public void clear()
	{
		text.clear();
	}

	/** @param handler called when a file was chosen or typed; null for none */
	public void setOnFileChosen(EventHandler<ActionEvent> handler)
	{
		onFileChosen = handler;
	}

	/** @param handler called when a file was chosen or typed; null for none ({@link #setOnFileChosen}) */
	public void setOnAction(EventHandler<ActionEvent> handler)
	{
		setOnFileChosen(handler);
	}
}
