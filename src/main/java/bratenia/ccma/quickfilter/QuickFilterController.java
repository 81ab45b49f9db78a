/*
 * Quick-filter field wired to one AutofitResEditor: each filter update pushes the current filter
 * to the editor's results table, and focus moves there when filtering will apply. It offers a
 * shared, unmodifiable list of filter types, with the composite first and the table-name filter
 * second. A key-press filter goes onto the scene root once the field first gets a scene with a
 * root. dispose removes it and the update listener before the base class removes its own hotkey.
 */
package bratenia.ccma.quickfilter;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.filter.FilterType;
import bratenia.ccma.common.ui.filter.FilterUpdateListener;
import bratenia.ccma.common.ui.fx.input.KeyHandler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public final class QuickFilterController extends QuickFilterField
{
	public static final CompositeFilter compositeFilter;
	public static final TableNameFilter tableNameFilter = new TableNameFilter();
	
	private static final List<FilterType<Map.Entry<AlignmentSpec, Profile>>> defaultFilters;
	
	static
	{
		List<FilterType<Map.Entry<AlignmentSpec, Profile>>> filters = Lists.newArrayList();
		filters.add(tableNameFilter);		
		// The composite is built while the list holds only the table-name filter, and it copies
		// that list into its own set, so inserting the composite at index 0 afterwards does not
		// make it contain itself.
		compositeFilter = new CompositeFilter(filters);		
		filters.add(0, compositeFilter);
		
		defaultFilters = Collections.unmodifiableList(filters);
	}
	
	private final AutofitResEditor editor;
	
	private ModelListener currentSelection;
	private FilterUpdateListener updateAction;
	private KeyHandler escapeHandler;
		
	public QuickFilterController(AutofitResEditor editor)
	{
		if (editor == null)
		{
			throw new IllegalArgumentException("received null profiler");
		}
		this.editor = editor;
		initialize();
	}

	@Override
	public void dispose()
	{
		tearDown();
		super.dispose();
	}

	@Override
	protected List<FilterType<Map.Entry<AlignmentSpec, Profile>>> getFilterTypes()
	{
		return defaultFilters;
	}

	@Override
	public void onFilterChanged(boolean isNewFilter, boolean willFilter)
	{
		super.onFilterChanged(isNewFilter, willFilter);
		// Focus moves to the results table only when the change will filter; otherwise it stays
		// where it is.
		if (willFilter) editor.getResultsTable().requestFocus();
	}
	
	private void initialize()
	{
		/*
		 * Pass the current filter to the panel on update
		 */		
		updateAction = () -> editor.getResultsTable().setFilter(getFilter());
		// The lambda reads getFilter() at each update, so the table always receives the latest
		// filter, which may be null.
		addFilterListener(updateAction);
		
		/*
		 * Escape key filter; it currently takes no action
		 */
		escapeHandler = e ->
		{
			if(   getFilter() != null
			   && KeyCombination.valueOf("ESC").match(e) )
			{
			}
		};
		
		/*
		 * Stuff that can only happen once this is installed in the UI
		 */
		sceneProperty().addListener(new ChangeListener<Scene>()
		{

			@Override
			public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue)
			{
				if (newValue != null && newValue.getRoot() != null)
				{
					QuickFilterController.this.getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, escapeHandler);
					// The listener removes itself after the first scene with a root, so the
					// handler is added once; a scene without a root leaves the listener waiting
					// for the next change.
					sceneProperty().removeListener(this);
				}
			}
		});
	}
	
	private void tearDown()
	{
		editor.getModel().removeListener(currentSelection);
		removeFilterListener(updateAction);
		
		if (getScene() != null)
		{
			this.getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, escapeHandler);
		}
	}
}
