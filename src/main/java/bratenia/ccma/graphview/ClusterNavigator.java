/*
 * Lists the clusters of the compound shown in detail, numbered from one with each cluster's centre
 * in ppm, and keeps the list's multiple selection in step with the metadata's selected clusters in
 * both directions. Changes to the view option, selected compounds or clusters, profile or spectrum
 * call refresh, which rebuilds the items and restores the selection. A selection the user makes is
 * written back to the metadata. The updating flag keeps refresh's own selection changes from being
 * written back.
 */
package bratenia.ccma.graphview;

import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.fitting.LocationFilter;
import bratenia.ccma.core.widgets.support.format.UnitFormat;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The cluster navigator, shown while its view option is on ({@link Metadata#isClusterNavigatorShown()}): the clusters of
 * the compound shown in detail, with their centres; choosing clusters selects them in the document. It lives
 * as long as its window's model.
 */
public final class ClusterNavigator extends VBox
{
	private final Metadata metadata;
	private final ListView<AlignmentSpec> list = new ListView<>();
	private final UnitFormat ppmFormat = new UnitFormat(RangeUnit.PPM);
	/**
	 * True only while refresh runs, so the selection events it causes are not echoed back into the
	 * metadata.
	 */
	private boolean updating;

	public ClusterNavigator(BatchContext host)
	{
		metadata = host.getMetadata();
		getChildren().addAll(new Label(ActionStrings.toggleClusterNavigatorActionName$), list);
		VBox.setVgrow(list, Priority.ALWAYS);
		setPrefWidth(200);
		list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		list.setCellFactory(view -> new ListCell<>()
		{
			@Override
			protected void updateItem(AlignmentSpec spec, boolean empty)
			{
				super.updateItem(spec, empty);
				LocationFilter placed = metadata.locationFilter();
				// No text for empty cells or without a location filter; otherwise the index is
				// shown one-based, so cluster index 0 reads as 1.
				setText(empty || spec == null || placed == null ? null : Messages.printf(
					Messages.clusterNavigatorItemText$, spec.getIndex() + 1, ppmFormat.format(placed.center(spec.getIndex()))));
			}
		});
		list.getSelectionModel().getSelectedItems().addListener((ListChangeListener<AlignmentSpec>) c ->
		{
			if (!updating)
			{
				// Copies the selected items, since the selection model's list keeps changing after
				// this call.
				metadata.setSelectedClusterSpecs(List.copyOf(list.getSelectionModel().getSelectedItems()));
			}
		});
		ModelListener listener = key -> refresh();
		metadata.addListener(listener, Metadata.Key.OTHER_OPTION, Metadata.Key.SELECTED_COMPOUNDS_PR,
			Metadata.Key.SELECTED_CLUSTERS_PR, Metadata.Key.PROFILE, Document.Property.SPECTRUM);
		// Fills the list once at creation, before any model change arrives.
		refresh();
	}

	/** Shows or hides the navigator, lists the clusters of the compound shown in detail and marks the selected ones. */
	private void refresh()
	{
		setVisible(metadata.isClusterNavigatorShown());
		// Turning off managed as well as visible lets a hidden navigator give up its layout space.
		setManaged(metadata.isClusterNavigatorShown());
		ClusterKey active = metadata.getActiveKey();
		AlignmentSettings settings = metadata.getLookup().getSettings(active);
		// Empty without settings or a spectrum; otherwise one spec per cluster index, so a count
		// of 3 gives indices 0, 1 and 2.
		List<AlignmentSpec> clusters = settings == null || metadata.getSpectrum() == null ? List.of()
			: IntStream.range(0, settings.getClusterCount()).mapToObj(c -> new AlignmentSpec(active, c))
				.collect(Collectors.toList());
		updating = true;
		try
		{
			// The items are left alone when unchanged, so an identical list is not reset.
			if (!Objects.equals(clusters, list.getItems()))
			{
				list.getItems().setAll(clusters);
			}
			// Redraws the cells even with unchanged items, because their centres are read from the
			// current location filter.
			list.refresh();
			// Compares a set of the list's selection with the metadata's, ignoring order; on a
			// mismatch the selection is cleared and rebuilt from the metadata.
			if (!Set.copyOf(list.getSelectionModel().getSelectedItems()).equals(metadata.getSelectedClusterSpecs()))
			{
				list.getSelectionModel().clearSelection();
				metadata.getSelectedClusterSpecs().forEach(spec -> list.getSelectionModel().select(spec));
			}
		}
		finally
		{
			// Reset in finally so that an exception in refresh does not leave later user
			// selections ignored.
			updating = false;
		}
	}
}
