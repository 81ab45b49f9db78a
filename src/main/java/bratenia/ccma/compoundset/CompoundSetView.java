package bratenia.ccma.compoundset;

import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;

/**
 * The Profiler's list of compound sets of the main profile (all, fitted, starred, locked, pinned,
 * peak-annotated, coloured compounds). Selecting a set selects its compounds.
 */
public final class CompoundSetView extends ListView<CompoundSet>
{
	private final Metadata metadata;
	private final ModelListener listener;

	public CompoundSetView(BatchContext host)
	{
		metadata = host.getMetadata();
		AutoSelectMenu menu = new AutoSelectMenu(host);
		setCellFactory(view -> new CompoundSetCell(menu));
		getSelectionModel().selectedItemProperty().addListener((o, before, set) ->
		{
			if (set != null && !set.getMembers().equals(metadata.getSelectedKeys()))
			{
				metadata.setSelectedKeys(set.getMembers());
			}
		});
		listener = key -> refill();
		metadata.addListener(listener, Metadata.Key.PROFILE, bratenia.ccma.core.app.document.Document.Property.SPECTRUM);
		refill();
	}

	private void refill()
	{
		List<CompoundSet> sets = new ArrayList<>();
		for (CompoundSetList.CompoundSetType type : CompoundSetList.CompoundSetType.values())
		{
			sets.add(new CompoundSetList(metadata.getMetaProfile(), type));
		}
		getItems().setAll(sets);
	}

	/** Stops following the model; the list is no longer used. */
	public void dispose()
	{
		metadata.removeListener(listener);
	}
}
