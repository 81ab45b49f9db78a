package bratenia.ccma.compoundset;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * The Profiler's list of compound sets of the main profile (all, fitted, starred, locked, pinned,
 * peak-annotated, coloured compounds). Selecting sets selects their compounds; on opening a document the
 * sets activated automatically are selected.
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
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		getSelectionModel().getSelectedItems().addListener((ListChangeListener<CompoundSet>) change ->
		{
			// This is the union of the members of every selected set; a compound in several sets
			// is counted once.
			Set<ClusterKey> keys = new HashSet<>();
			getSelectionModel().getSelectedItems().stream().filter(Objects::nonNull)
				.forEach(set -> keys.addAll(set.getMembers()));
			// An empty selection leaves the model's selected compounds alone, so clearing the list
			// does not deselect them. The model is written only when the keys actually differ.
			if (!getSelectionModel().isEmpty() && !keys.equals(metadata.getSelectedKeys()))
			{
				metadata.setSelectedKeys(keys);
			}
		});
		// A profile change rebuilds the sets. A new spectrum means a document was opened, so the
		// selection is reset to the automatic sets.
		listener = key ->
		{
			refill();
			if (key == bratenia.ccma.core.app.document.Document.Property.SPECTRUM)
			{
				// Clearing first stops sets chosen for the previous document from staying selected
				// beside the automatic ones.
				getSelectionModel().clearSelection();
				selectAutomatic();
			}
		};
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
		// Items are replaced only when the new sets compare unequal, so a change that keeps the
		// same sets keeps the user's selection.
		if (!sets.equals(getItems()))
		{
			getItems().setAll(sets);
		}
	}

	/** Selects the sets activated automatically ({@code profiler.autoactive.cmpsets}): a document was opened. */
	private void selectAutomatic()
	{
		// The setting is a comma-separated list of set names, matched exactly. With "a, b", the
		// second name is " b". Disabled sets are skipped even when named.
		List<String> names = Arrays.asList(Config.getString("profiler.autoactive.cmpsets").split(","));
		getItems().stream().filter(set -> set.isEnabled() && names.contains(set.getName()))
			.forEach(getSelectionModel()::select);
	}

	/** Stops following the model; the list is no longer used. */
	public void dispose()
	{
		// After this the list no longer follows profile or spectrum changes.
		metadata.removeListener(listener);
	}
}
