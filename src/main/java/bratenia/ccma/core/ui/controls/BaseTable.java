package bratenia.ccma.core.ui.controls;

import javafx.scene.control.TableView;

/**
 * Table view of the editors.
 */
public class BaseTable<T> extends TableView<T> implements Refreshable<T>
{
}
