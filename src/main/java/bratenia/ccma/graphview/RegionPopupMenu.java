/*
 * Context menu for a selected region of the graph. The constructor builds every item once: two
 * region-filter items, snap and fit submenus, rescale, statistics, and a batch submenu. Each
 * action reads the current state at click time, builds an operation and passes it to host.execute;
 * the region-based ones read the region in PPM. refreshItems calls the base class first and then
 * appends these items to the menu. It then enables or disables them from the current profile,
 * selected keys, region compounds and batch targets. Item construction happens once, while
 * enablement is recomputed on every refresh.
 */
package bratenia.ccma.graphview;

import bratenia.ccma.core.batch.BatchTargets;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.core.ui.common.menus.PopupMenus;
import bratenia.ccma.core.ui.graph.RescaleOperation;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.widgets.menu.items.FilterMenu;
import bratenia.ccma.core.widgets.support.actions.ItemSpec;
import bratenia.ccma.core.widgets.support.actions.MenuBuilder;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.tools.operations.FitOperation;
import bratenia.ccma.profiler.tools.operations.RegionFilter;
import bratenia.ccma.batch.BatchRunner;
import bratenia.ccma.profiler.tools.operations.fit.FitModels;
import bratenia.ccma.profiler.tools.operations.fit.SnapOperations;
import bratenia.ccma.profiler.tools.operations.stats.StatisticsOperation;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

final class RegionPopupMenu extends PopupMenus.Base {

	/**
	 * Supplies the metadata read at click time, the region filter list, and execute, which runs
	 * every operation built here.
	 */
	private final BatchContext host;

	/**
	 * Built with no spec and configured directly in the constructor, unlike the items wrapped from
	 * an ItemSpec.
	 */
	private final ActionMenuItem selectedRegionItem = new ActionMenuItem();
	private final ActionMenuItem addSelectedRegionItem = new ActionMenuItem();
	/**
	 * Submenus titled by message text. Their children are filled once in the constructor with
	 * setAll.
	 */
	private final FilterMenu findAndSnapMenu = new FilterMenu(Messages.findAndSnapSelRegPopupMenuLocFilterText$);
	private final FilterMenu fitConcMenu = new FilterMenu(Messages.fitConcSelRegPopupMenuLocFilterText$);
	private final FilterMenu batchRegionMenu = new FilterMenu(Messages.batchRegionSubMenuText$);

	/**
	 * Final items wrapped from ItemSpecs in the constructor and placed in the submenus or added
	 * directly by refreshItems.
	 */
	private final ActionMenuItem snapLineItem;
	private final ActionMenuItem snapSubLineItem;
	private final ActionMenuItem fitConcItem;
	private final ActionMenuItem fitNoGuiItem;
	private final ActionMenuItem rescaleItem;
	private final ActionMenuItem statsItem;

	private final ActionMenuItem batchSnapItem;
	private final ActionMenuItem batchLockClustersItem;
	private final ActionMenuItem batchUnlockClustersItem;
	private final ActionMenuItem batchLockCompoundsItem;
	private final ActionMenuItem batchUnlockCompoundsItem;
	private final ActionMenuItem batchClearItem;

	public RegionPopupMenu(BatchContext host) {
		super(host);

		this.host = host;

		// Both region-filter items build a RegionFilter over the current PPM range. They differ
		// only in the extra fourth true argument passed by addSelectedRegionItem.
		this.selectedRegionItem.setGraphic(new ImageView(GraphIcons.REGION_FILTER));
		this.selectedRegionItem.setOnAction(e -> {
			// The range is read when the item is clicked, not when the menu is built, so it
			// reflects the selection at that moment.
			Range reg = this.host.getMetadata().getRange(RangeUnit.PPM);
			this.host.regionFilters().add(new RegionFilter(this.host, reg, true));
		});
		this.selectedRegionItem.setText(Messages.selectedRegionPopupMenuLocFilterText$);

		this.addSelectedRegionItem.setGraphic(new ImageView(GraphIcons.REGION_FILTER));
		this.addSelectedRegionItem.setOnAction(e -> {
			Range reg = this.host.getMetadata().getRange(RangeUnit.PPM);
			this.host.regionFilters().add(new RegionFilter(this.host, reg, true, true));
		});
		this.addSelectedRegionItem.setText(Messages.addSelectedRegionPopupMenuLocFilterText$);

		// The two snap specs differ only in the last argument to SnapOperations.create: false for
		// the line item, true for the sub-line item.
		ItemSpec findAndSnapItem = MenuBuilder.create()
												 .text(Messages.snapOnLineSelRegPopupMenuLocFilterText$)
												 .icon("/graphics/icons/profiler/24x24/snapCompound.png")
												 .onAction((ActionEvent e) -> {
													 Range reg = this.host.getMetadata().getRange(RangeUnit.PPM);
													 this.host.execute(SnapOperations.create(this.host, reg, false));
												 })
												 .build();

		ItemSpec findAndSnapSubItem = MenuBuilder.create()
													.text(Messages.snapOnSubLineSelRegPopupMenuLocFilterText$)
													.icon("/graphics/icons/profiler/24x24/snapCompound.png")
													.onAction((ActionEvent e) -> {
														Range reg = this.host.getMetadata().getRange(RangeUnit.PPM);
														this.host.execute(SnapOperations.create(this.host, reg, true));
													})
													.build();

		// This local shares its name with the fitConcItem field. The field is assigned later
		// through this.fitConcItem.
		ItemSpec fitConcItem = MenuBuilder.create()
											 .text(Messages.fitConcentrationsMenuName$)
											 .icon("/graphics/icons/profiler/24x24/autofit.png")
											 .onAction((ActionEvent e) -> {
												 // The two fit items differ only in the model source:
												 // FitModels.withDialog here, and withoutDialog in
												 // the no-GUI item.
												 FitOperation fitOp = new FitOperation(this.host, FitModels.withDialog(this.host));
												 this.host.execute(fitOp);
											 })
											 .build();

		ItemSpec fitNoGuiItem = MenuBuilder.create()
											  .text(Messages.fitConcentrationsNoGUIMenuName$)
											  .icon("/graphics/icons/profiler/24x24/autofit.png")
											  .onAction((ActionEvent e) -> {
												  FitOperation fitOp = new FitOperation(this.host, FitModels.withoutDialog(this.host));
												  this.host.execute(fitOp);
											  })
											  .build();

		// Rescale works on the current PPM region. refreshItems enables it only when the region
		// has compounds.
		ItemSpec rescaleItem = MenuBuilder.create()
												  .text(Messages.rescaleSelRegPopupMenuLocFilterText$)
												  .icon("/graphics/icons/profiler/24x24/autofit.png")
												  .onAction((ActionEvent e) -> {
													  Range reg = this.host.getMetadata().getRange(RangeUnit.PPM);
													  RescaleOperation op = new RescaleOperation(this.host, reg);
													  this.host.execute(op);
												  })
												  .build();

		ItemSpec statsItem = MenuBuilder.create()
												  .text(Messages.statsSelRegPopupMenuLocFilterText$)
												  .icon("/graphics/icons/common/24x24/statistics.png")
												  .onAction((ActionEvent e) -> {
													  // Unlike the region-based items, the statistics
													  // operation receives only the host and no range.
													  StatisticsOperation statsOp = new StatisticsOperation(this.host);
													  this.host.execute(statsOp);
												  })
												  .build();

		// Each ItemSpec is wrapped into an ActionMenuItem; the snap and fit pairs become the
		// children of their submenus.
		this.snapLineItem = new ActionMenuItem(findAndSnapItem);
		this.snapSubLineItem = new ActionMenuItem(findAndSnapSubItem);
		this.fitConcItem = new ActionMenuItem(fitConcItem);
		this.fitNoGuiItem = new ActionMenuItem(fitNoGuiItem);
		this.rescaleItem = new ActionMenuItem(rescaleItem);
		this.statsItem = new ActionMenuItem(statsItem);
		this.findAndSnapMenu.getItems().setAll(this.snapLineItem, this.snapSubLineItem);
		this.fitConcMenu.getItems().setAll(this.fitConcItem, this.fitNoGuiItem);

		// Each batch item creates a new BatchRunner in its own BatchMode on every click and passes
		// it to host.execute.
		ItemSpec batchSnapItem = MenuBuilder.create()
												  .text(Messages.batchSnapClustersRegionDialogText$)
												  .icon("/graphics/icons/profiler/24x24/batch.edit.png")
												  .onAction((ActionEvent e) -> {
													  BatchRunner dlg = new BatchRunner(this.host,
																				 BatchRunner.BatchMode.CLUSTER_SNAPPING_SELECTED_REGION);
													  this.host.execute(dlg);
												  })
												  .build();

		ItemSpec batchLockClustersItem = MenuBuilder.create()
													  .text(Messages.batchLockClustersRegionDialogText$)
													  .icon("/graphics/icons/profiler/24x24/add.lock.png")
													  .onAction((ActionEvent e) -> {
														  BatchRunner dlg = new BatchRunner(this.host,
																					 BatchRunner.BatchMode.LOCK_CLUSTERS_REGION);
														  this.host.execute(dlg);
													  })
													  .build();

		ItemSpec batchUnlockClustersItem = MenuBuilder.create()
														.text(Messages.batchUnlockClustersRegionDialogText$)
														.icon("/graphics/icons/profiler/24x24/clear.lock.png")
														.onAction((ActionEvent e) -> {
															BatchRunner dlg = new BatchRunner(this.host,
																						   BatchRunner.BatchMode.UNLOCK_CLUSTERS_REGION);
															this.host.execute(dlg);
														})
														.build();

		ItemSpec batchLockCompoundsItem = MenuBuilder.create()
														  .text(Messages.batchLockCompoundsRegionDialogText$)
														  .icon("/graphics/icons/profiler/24x24/add.lock.png")
														  .onAction((ActionEvent e) -> {
															  BatchRunner dlg = new BatchRunner(this.host,
																						 BatchRunner.BatchMode.LOCK_REGION_COMPOUNDS);
															  this.host.execute(dlg);
														  })
														  .build();

		ItemSpec batchUnlockCompoundsItem = MenuBuilder.create()
															  .text(Messages.batchUnlockCompoundsRegionDialogText$)
															  .icon("/graphics/icons/profiler/24x24/clear.lock.png")
															  .onAction((ActionEvent e) -> {
																  BatchRunner dlg = new BatchRunner(this.host,
																							 BatchRunner.BatchMode.UNLOCK_REGION_COMPOUNDS);
																  this.host.execute(dlg);
															  })
															  .build();

		ItemSpec batchClearTransformsItem = MenuBuilder.create()
																.text(Messages.batchClearTransformsRegionDialogText$)
																.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
																.onAction((ActionEvent e) -> {
																	BatchRunner dlg = new BatchRunner(
																		this.host,
																		BatchRunner.BatchMode.CLEAR_TRANSFORMS_REGION);
																	this.host.execute(dlg);
																})
																.build();

		this.batchSnapItem = new ActionMenuItem(batchSnapItem);
		this.batchLockClustersItem = new ActionMenuItem(batchLockClustersItem);
		this.batchUnlockClustersItem = new ActionMenuItem(batchUnlockClustersItem);
		this.batchLockCompoundsItem = new ActionMenuItem(batchLockCompoundsItem);
		this.batchUnlockCompoundsItem = new ActionMenuItem(batchUnlockCompoundsItem);
		this.batchClearItem = new ActionMenuItem(batchClearTransformsItem);
		// Separators split the batch submenu into four groups: snapping, cluster locks, compound
		// locks, and clearing transforms.
		this.batchRegionMenu.getItems()
				.setAll(this.batchSnapItem,
						new SeparatorMenuItem(),
						this.batchLockClustersItem,
						this.batchUnlockClustersItem,
						new SeparatorMenuItem(),
						this.batchLockCompoundsItem,
						this.batchUnlockCompoundsItem,
						new SeparatorMenuItem(),
						this.batchClearItem);
	}

	@Override
	protected boolean refreshItems(Node source) {
		// The base items come first, and this menu's entries are appended after them in a fixed
		// order.
		boolean result = super.refreshItems(source);

		List<MenuItem> menuItems = this.getItems();
		menuItems.add(this.findAndSnapMenu);
		menuItems.add(this.fitConcMenu);
		menuItems.add(this.batchRegionMenu);
		menuItems.add(this.selectedRegionItem);
		menuItems.add(this.addSelectedRegionItem);
		menuItems.add(this.rescaleItem);
		menuItems.add(this.statsItem);

		MetaProfile metaProfile = this.host.getMetadata().getMetaProfile();
		// Assumes a spectrum is loaded when the menu refreshes. The assert is checked only when
		// assertions are enabled.
		assert this.host.getMetadata().getSpectrum() != null;
		// Only selectedRegionItem depends on a profile here. addSelectedRegionItem and statsItem
		// keep whatever disabled state they already have.
		this.selectedRegionItem.setDisable(metaProfile == null);

		boolean compoundHighlighted = metaProfile != null && metaProfile.activeKeys().size() > 0;
		// Snapping stays enabled if the profile has active keys or any keys are selected. With no
		// profile but two selected keys it is still enabled.
		this.findAndSnapMenu.setDisable(!compoundHighlighted && this.host.getMetadata().getSelectedKeys().size() <= 0);

		// Same test as compoundHighlighted: fitting needs a profile with at least one active key,
		// regardless of the selection.
		boolean compoundInMetaProfile = metaProfile != null && metaProfile.activeKeys().size() > 0;
		this.fitConcMenu.setDisable(!compoundInMetaProfile);

		boolean rescale = this.host.getMetadata().regionCompounds().count() > 0;
		this.rescaleItem.setDisable(!rescale);

		// The batch submenu is enabled only when BatchTargets.find returns at least one target.
		boolean batchApplicable = BatchTargets.find(this.host).size() > 0;
		this.batchRegionMenu.setDisable(!batchApplicable);

		return result;
	}
}
