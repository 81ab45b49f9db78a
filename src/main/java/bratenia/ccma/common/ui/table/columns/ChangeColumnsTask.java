/*
 * Builds a modal-less dialog listing the table's columns as check boxes, each ticked when its
 * column is visible, and waits for the user's answer. Only OK writes the ticks back as column
 * visibility; Cancel or closing the dialog leaves every column as it was.
 */
package bratenia.ccma.common.ui.table.columns;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.Messages;
import bratenia.utils.tasks.BackgroundTask;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Asks which columns a table shows, with a check box per column, and shows those chosen.
 */
public final class ChangeColumnsTask extends BackgroundTask
{
	private final ContextHolder host;
	private final TableView<?> table;

	public ChangeColumnsTask(ContextHolder host, TableView<?> table)
	{
		super(true, false);
		this.host = host;
		this.table = table;
	}

	@Override
	public void run()
	{
		super.run();
		// Insertion order keeps the boxes in the table's column order, and keying by column lets
		// the OK step write each tick back to its own column.
		Map<TableColumn<?, ?>, CheckBox> boxes = new LinkedHashMap<>();
		for (TableColumn<?, ?> column : table.getColumns())
		{
			CheckBox box = new CheckBox(column.getText());
			box.setSelected(column.isVisible());
			boxes.put(column, box);
		}
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(host.getWindowHolder());
		dialog.setTitle(Messages.changeCompoundTableColumnsActionName$);
		dialog.getDialogPane().setContent(new VBox(6, boxes.values().toArray(new CheckBox[0])));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Closing the window returns no button, which counts as Cancel here.
		if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
		{
			boxes.forEach((column, box) -> column.setVisible(box.isSelected()));
		}
	}
}
