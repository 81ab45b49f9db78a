/*
 * Keeps a table of the main profile's active compounds in step with the model. refill rebuilds the
 * rows from the profile, passing each key through the region filters in force and then the quick
 * filter, sorts them by name and restores the model's selection. The updating flag stops the two
 * selections from echoing each other: choosing rows writes the selected keys to the metadata, and
 * a selection change in the metadata reselects rows, each side doing nothing while the other runs.
 * Profile, unit and spectrum changes, region filter changes and quick filter changes all lead to
 * refill.
 */
package bratenia.ccma.profiler.table;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.ccma.common.ui.table.CompoundTableView;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.io.oddjob.beans.CompoundletData;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.tools.operations.RegionFilter;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;

/**
 * The Profiler's table of the compounds of the main profile, with their concentrations in the chosen unit.
 * Compounds missing from the library are listed by their saved name with a "missing" status. Selecting rows
 * selects the compounds in the model.
 */
public final class ProfilerCompoundTable extends CompoundTableView
{
	private final Metadata metadata;
	private final List<RegionFilter> filters;
	private final TableHelper<ChannelRule> quickFilter;
	private final TableColumn<ChannelRule, Object> concentration = new TableColumn<>();
	private final ModelListener modelListener;
	/**
	 * True while the table writes the model's selection or rewrites its own rows or selection, so
	 * the selection listener and the model listener ignore the changes that this causes.
	 */
	private boolean updating;

	public ProfilerCompoundTable(BatchContext host)
	{
		metadata = host.getMetadata();
		filters = host.regionFilters();
		// Adding or removing a region filter rebuilds the rows.
		host.regionFilters().addListener((ListChangeListener<RegionFilter>) change -> refill());
		quickFilter = host.getInputBox().getHelper();
		quickFilter.addFilterListener(this::refill);
		concentration.setCellValueFactory(cell ->
		{
			MetaProfile profile = metadata.getMetaProfile();
			// Without a profile the default classification is used; an unknown state gives an
			// empty cell, otherwise the millimolar value is converted to the chosen unit with the
			// compound's molecular weight.
			Classification state = profile == null ? Classification.DEFAULT : profile.getState(cell.getValue().getKey());
			return new ReadOnlyObjectWrapper<>(state.isUnknown() ? null
				: metadata.getConcentrationUnit().fromMillimolar(state.getValue(),
					WeightUtils.getRecord(cell.getValue().getCcid()).getMolecularWeight().getValue()));
		});
		// Index 1 places the concentration column right after the base table's first column.
		getColumns().add(1, concentration);
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		getSelectionModel().getSelectedItems().addListener((ListChangeListener<ChannelRule>) change ->
		{
			// Skipped while refill or showSelection clear and reselect rows, so those changes are
			// not written back to the model.
			if (!updating)
			{
				updating = true;
				metadata.setSelectedKeys(getSelectedCompounds());
				updating = false;
			}
		});
		// A selection change made by this table is not mirrored back into it; every other watched
		// change rebuilds the rows.
		modelListener = key ->
		{
			if (key == Metadata.Key.SELECTED_COMPOUNDS_PR)
			{
				if (!updating)
				{
					showSelection();
				}
			}
			else
			{
				refill();
			}
		};
		metadata.addListener(modelListener, Metadata.Key.PROFILE, Metadata.Key.CONC_UNIT,
			Metadata.Key.SELECTED_COMPOUNDS_PR, Document.Property.SPECTRUM);
		refill();
	}

	/** @return the compounds of the selected rows */
	public List<ClusterKey> getSelectedCompounds()
	{
		return getSelectionModel().getSelectedItems().stream().map(ChannelRule::getKey).collect(Collectors.toList());
	}

	private void refill()
	{
		concentration.setText(ProfilerMessages.printf(ProfilerMessages.concentrationColumnText$,
			metadata.getConcentrationUnit().getSymbol()));
		MetaProfile profile = metadata.getMetaProfile();
		List<ChannelRule> rows = new ArrayList<>();
		if (profile != null)
		{
			for (ClusterKey key : profile.activeKeys())
			{
				if (!RegionFilter.accepts(filters, key))
				{
					continue;
				}
				ChannelRule rule = CompoundRegistry.getInstance().get(key);
				ChannelRule row = rule != null ? rule : missing(key);
				// A row is kept when there is no quick filter or it matches; a compound missing
				// from the library is matched by its saved name.
				if (quickFilter.getFilter() == null || quickFilter.getFilter().matches(row))
				{
					rows.add(row);
				}
			}
		}
		rows.sort(Comparator.comparing(ChannelRule::getName, String.CASE_INSENSITIVE_ORDER));
		// Replacing the items can clear the selection; the flag keeps that from emptying the
		// model's selected keys.
		updating = true;
		getItems().setAll(rows);
		updating = false;
		// Row indices changed, so the selection is reapplied; refresh then redraws the
		// concentration cells, whose values come from the profile and unit rather than from the
		// rows.
		showSelection();
		refresh();
	}

	private void showSelection()
	{
		updating = true;
		getSelectionModel().clearSelection();
		for (int i = 0; i < getItems().size(); i++)
		{
			// Every row whose key the model has selected is selected, so several rows can be
			// selected at once.
			if (metadata.getSelectedKeys().contains(getItems().get(i).getKey()))
			{
				getSelectionModel().select(i);
			}
		}
		updating = false;
	}

	/** A row for a compound the library lacks, named as the profile saved it. */
	private static ChannelRule missing(ClusterKey key)
	{
		// The row carries only the key's UUID, save time and backup name.
		CompoundletData data = new CompoundletData();
		data.setUUID(key.getUuid().toString());
		data.setLastSaveDateMs(Long.toString(key.getLastSaveDateMs()));
		data.setDisplayName(key.getBackupName());
		return new ChannelRule(data)
		{
		};
	}

	@Override
	public void dispose()
	{
		// Removing the listener stops later model changes from refilling a disposed table.
		metadata.removeListener(modelListener);
		super.dispose();
	}
}
