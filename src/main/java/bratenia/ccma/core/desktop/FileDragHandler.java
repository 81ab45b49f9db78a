package bratenia.ccma.core.desktop;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Accepts files dragged from the desktop and hands the dropped ones to {@link #handleFiles(List)}.
 */
public abstract class FileDragHandler
{
	private final boolean acceptDirectories;
	private final String extension;

	/**
	 * @param acceptDirectories whether dragged folders are accepted
	 * @param extension extension (".xft") of which at least one dragged file must be
	 */
	protected FileDragHandler(boolean acceptDirectories, String extension)
	{
		this.acceptDirectories = acceptDirectories;
		// Lower-casing here and on each file name makes the match case-insensitive. The extension
		// must not be null.
		this.extension = extension.toLowerCase();
	}

	/** Called with the dropped files. */
	protected abstract void handleFiles(List<Path> files);

	/** Accepts the drag over, or takes the drop of, files. */
	public void handleDrag(DragEvent event)
	{
		Dragboard board = event.getDragboard();
		// A drag without files, with a folder when folders are refused, or with no file of the
		// extension, is left unconsumed for other handlers. Only one file needs the extension.
		if (!board.hasFiles() || (!acceptDirectories && board.getFiles().stream().anyMatch(File::isDirectory))
			|| board.getFiles().stream().noneMatch(f -> f.getName().toLowerCase().endsWith(extension)))
		{
			return;
		}
		if (event.getEventType() == DragEvent.DRAG_OVER)
		{
			event.acceptTransferModes(TransferMode.COPY);
		}
		else if (event.getEventType() == DragEvent.DRAG_DROPPED)
		{
			// Every dropped file is passed, including ones without the extension.
			handleFiles(board.getFiles().stream().map(File::toPath).collect(Collectors.toList()));
			event.setDropCompleted(true);
		}
		// The event is consumed only once the checks above have passed.
		event.consume();
	}
}
