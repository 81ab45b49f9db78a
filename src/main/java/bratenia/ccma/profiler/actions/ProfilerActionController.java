package bratenia.ccma.profiler.actions;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.desktop.AppTypeListener;
import bratenia.ccma.application.desktop.AppTypeRegistry;
import bratenia.ccma.application.desktop.dialogs.SpectrumOpenDialog;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.spec.Cache;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundListener;
import bratenia.ccma.spec.CompoundObserver;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.common.ui.table.columns.ChangeColumnsTask;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.common.util.AlignmentUtils;
import bratenia.ccma.common.util.TextFormat;
import bratenia.ccma.common.view.chart.lines.SubtractionLineToggle;
import bratenia.ccma.common.view.chart.lines.SumLineToggle;
import bratenia.ccma.common.view.controller.BaseController;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.profiler.core.ModelListenerBase;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.ccma.profiler.core.tasks.ExitTask;
import bratenia.ccma.profiler.core.tasks.LocationFilterTask;
import bratenia.ccma.profiler.core.tasks.OpenRestraintsEditorTask;
import bratenia.ccma.profiler.core.tasks.SelectAllTask;
import bratenia.ccma.profiler.core.tasks.SendToProcessorTask;
import bratenia.ccma.batch.BatchRunner;
import bratenia.ccma.profiler.core.tasks.batch.ExportCompoundTableTask;
import bratenia.ccma.profiler.core.tasks.batch.ExportConcentrationsTask;
import bratenia.ccma.profiler.core.tasks.batch.ExportProfiledCentersTask;
import bratenia.ccma.profiler.core.tasks.batch.ExportProfiledPackTask;
import bratenia.ccma.profiler.core.tasks.batch.ImportMetaProfileFileTask;
import bratenia.ccma.profiler.core.tasks.batch.ImportMetaProfileTask;
import bratenia.ccma.profiler.core.tasks.batch.RememberSelectionTask;
import bratenia.ccma.profiler.core.tasks.batch.RestoreSelectionTask;
import bratenia.ccma.profiler.core.tasks.batch.SpectralBinningTask;
import bratenia.ccma.profiler.core.tasks.debug.ConfidenceIntervalTask;
import bratenia.ccma.profiler.core.tasks.debug.DoThatThingTask;
import bratenia.ccma.profiler.core.tasks.debug.GetInfoTask;
import bratenia.ccma.profiler.core.tasks.debug.MatchFactorTask;
import bratenia.ccma.profiler.core.tasks.debug.OverwriteTransformTask;
import bratenia.ccma.profiler.core.tasks.debug.RegenerateSumLineTask;
import bratenia.ccma.profiler.core.tasks.edit.ChooseColorTask;
import bratenia.ccma.profiler.core.tasks.edit.ClearConcentrationsTask;
import bratenia.ccma.profiler.core.tasks.edit.ColorClearEdit;
import bratenia.ccma.profiler.core.tasks.edit.ConcLockEdit;
import bratenia.ccma.profiler.core.tasks.edit.ConcMaximumTask;
import bratenia.ccma.profiler.core.tasks.edit.ConcScaleTask;
import bratenia.ccma.profiler.core.tasks.edit.PeakAnnotationEdit;
import bratenia.ccma.profiler.core.tasks.edit.PinEdit;
import bratenia.ccma.profiler.core.tasks.edit.ProposePhTask;
import bratenia.ccma.profiler.core.tasks.edit.ResetCompoundTask;
import bratenia.ccma.profiler.core.tasks.edit.StarEdit;
import bratenia.ccma.profiler.core.tasks.edit.TransformEditTask;
import bratenia.ccma.profiler.core.tasks.file.CloseSpectrumTask;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.ccma.profiler.core.tasks.file.SaveSpectrumTask;
import bratenia.ccma.profiler.core.tasks.fit.ClearFitTask;
import bratenia.ccma.profiler.core.tasks.fit.ConcentrationFit;
import bratenia.ccma.profiler.core.tasks.fit.LegacyAutofit;
import bratenia.ccma.profiler.core.tasks.fit.SnapToLine;
import bratenia.ccma.autofit.dialog.AutofitWriteTask;
import bratenia.ccma.autofit.task.ConcentrationUnitsTask;
import bratenia.ccma.autofit.task.ToggleClusterNavigatorTask;
import bratenia.ccma.autofit.task.ToggleTransformWindowsTask;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.table.ProfilerCompoundTable;
import bratenia.utils.Equality;
import bratenia.utils.PlatformDetector;
import bratenia.utils.checks.Checks;

import java.util.HashSet;
import java.util.Set;

import javafx.collections.ListChangeListener;

/**
 * Defines and binds all actions for the profiler.
 *
 */
public final class ProfilerActionController extends BaseController
{
	/**
	 * Host instance of Profiler.
	 */
	private BatchContext host = null;

	/**
	 * An action to open spectra via file dialog.
	 */
	public final AppAction openSpectrumAction =
		AppActionBuilder.create()
			.name(ActionStrings.openSpectrumOpenActionName$)
			.icon("/graphics/icons/common/24x24/open.png")
			.hotKey(ActionStrings.openSpectrumOpenActionHotKey$)
			.onAction(event ->
				host.execute(new OpenSpectrumTask(host,
				                                  new SpectrumOpenDialog())))
			.build();

	/**
	 * An action to save the current spectrum to a file.
	 */
	public final AppAction saveSpectrumAction =
		AppActionBuilder.create()
			.name(ActionStrings.saveCNXFileSaveActionName$)
			.icon("/graphics/icons/common/24x24/save.png")
			.hotKey(ActionStrings.saveCNXFileSaveActionHotKey$)
			.onAction(event -> host.execute(new SaveSpectrumTask(host, false)))
			.build();

	/**
	 * An action to save the current spectrum to a file with a specific file name.
	 */
	public final AppAction saveSpectrumAsAction =
		AppActionBuilder.create()
			.name(ActionStrings.saveCNXFileSaveAsActionName$)
			.icon("/graphics/icons/common/24x24/save.as.png")
			.onAction(event -> host.execute(new SaveSpectrumTask(host, true)))
			.build();

	/**
	 * An action to close the current spectrum.
	 */
	public final AppAction closeSpectrumAction =
		AppActionBuilder.create()
			.name(ActionStrings.closeSpectrumActionName$)
			.icon("/graphics/icons/common/24x24/folder.closed.png")
			.hotKey(ActionStrings.closeSpectrumActionHotKey$)
			.onAction(event -> host.execute(new CloseSpectrumTask(host, true)))
			.build();

	/**
	 * An action to import a metaprofile.
	 */
	public final AppAction importMetaProfileAction =
		AppActionBuilder.create()
			.name(ActionStrings.importMetaProfileActionName$)
			.icon("/graphics/icons/common/24x24/import.png")
			.onAction(event -> host.execute(ImportMetaProfileTask.create(host, null)))
			.build();

	/**
	 * A second action to import a metaprofile, sharing the label of the first.
	 */
	public final AppAction importMetaProfileFileAction =
		AppActionBuilder.create()
			.name(ActionStrings.importMetaProfileActionName$)
			.icon("/graphics/icons/common/24x24/import.png")
			.onAction(event -> host.execute(new ImportMetaProfileFileTask(host)))
			.build();

	/**
	 * An action to export the profiled compounds to a new compound pack.
	 */
	public final AppAction exportProfiledPackAction =
		AppActionBuilder.create()
			.name(ActionStrings.exportProfiledPackActionName$)
			.icon("/graphics/icons/common/24x24/export.compound.pack.png")
			.onAction(event -> host.execute(new ExportProfiledPackTask(host)))
			.build();

	/**
	 * An action to export the profiled compounds to a new compound pack, using profiled centers.
	 */
	public final AppAction exportProfiledCompoundsAction =
		AppActionBuilder.create()
			.name("Profiled Compounds (profiled centers)")
			.icon("/graphics/icons/common/24x24/export.compound.pack.png")
			.onAction(event -> host.execute(new ExportProfiledCentersTask(host)))
			.build();

	/**
	 * An action to export the compound table.
	 */
	public final AppAction exportCompoundTableAction =
		AppActionBuilder.create()
			.name(ActionStrings.exportCompoundTableActionName$)
			.icon("/graphics/icons/profiler/24x24/export.compound.table.png")
			.onAction(event ->
				host.execute(new BackgroundTask(host,
				                                new ExportCompoundTableTask(host))))
			.build();

	/**
	 * An action to add or remove the sum line.
	 */
	public final AppAction sumLineAction =
		AppActionBuilder.create()
			.name(sumLineDefinition.getText())
			.graphic(sumLineDefinition.getGraphic())
			.accelerator(sumLineDefinition.getAccelerator())
			.onAction(event ->
				host.execute(new BackgroundTask(host,
				                                new SumLineToggle(host))))
			.build();

	/**
	 * An action to send the current spectrum to a Processor window.
	 */
	public final AppAction sendToProcessorAction =
		AppActionBuilder.create()
			.name(TextFormat.printf(ActionStrings.sendToProcessorActionName$, AppType.PROCESSOR.getTitle()))
			.icon("/graphics/icons/profiler/24x24/send.to.processor.png")
			.hotKey(ActionStrings.sendToProcessorActionHotKey$)
			.onAction(event -> host.execute(new SendToProcessorTask(host)))
			.build();

	/**
	 * An action to exit the profiler.
	 */
	public final AppAction exitProfilerAction =
		AppActionBuilder.create()
			.name(ActionStrings.exitProfilerActionName$)
			.icon("/graphics/icons/common/24x24/exit.png")
			.onAction(event -> host.execute(new ExitTask(host)))
			.build();

	/**
	 * An action to select all compounds in the metaprofile table.
	 */
	public final AppAction selectAllAction =
		AppActionBuilder.create()
			.name(ActionStrings.selectAllActionName$)
			.icon("/graphics/icons/common/24x24/select.all.png")
			.hotKey(ActionStrings.selectAllActionHotKey$)
			.onAction(event -> host.execute(new SelectAllTask(host)))
			.build();

	/**
	 * An action to toggle the using of transformation windows to limit the
	 * transformation application behavior.
	 */
	public final AppAction enforceXformWindowsAction =
		AppActionBuilder.create()
			.name(ActionStrings.toggleEnforceXformWindowsActionName$)
			.hotKey(ActionStrings.toggleEnforceXformWindowsActionHotKey$)
			.onAction(event -> host.execute(new ToggleTransformWindowsTask(host.getMetadata())))
			.build();

	/**
	 * An action to save the current UI selection in the application. An identical
	 * selection can be restored with the Restore Selection action.
	 */
	public final AppAction rememberSelectionAction =
		AppActionBuilder.create()
			.name(ActionStrings.rememberSelectionActionName$)
			.icon("/graphics/icons/profiler/24x24/remember.selection.png")
			.onAction(event -> host.execute(new RememberSelectionTask(host)))
			.build();

	/**
	 * An action to restore a previously saved UI selection in the application.
	 * See the Remember Selection action.
	 */
	public final AppAction restoreSelectionAction =
		AppActionBuilder.create()
			.name(ActionStrings.restoreSelectionActionName$)
			.icon("/graphics/icons/profiler/24x24/restore.selection.png")
			.hotKey(ActionStrings.restoreSelectionActionHotkey$)
			.onAction(event -> host.execute(new RestoreSelectionTask(host)))
			.build();

	/**
	 * An action to add or remove the subtraction line.
	 */
	public final AppAction subtractionLineAction =
		AppActionBuilder.create()
			.name(subtractionLineDefinition.getText())
			.graphic(subtractionLineDefinition.getGraphic())
			.accelerator(subtractionLineDefinition.getAccelerator())
			.onAction(event ->
				host.execute(new BackgroundTask(host,
				                                new SubtractionLineToggle(host))))
			.build();

	/**
	 * An action to convert the display to mmol/L.
	 */
	public final AppAction mmolPerLitreAction =
		AppActionBuilder.create()
			.name(ConcentrationUnit.MMOL_PER_LITRE.getLabel())
			.onAction(event ->
				host.execute(new ConcentrationUnitsTask(host,
				                                 ConcentrationUnit.MMOL_PER_LITRE)))
			.build();

	/**
	 * An action to convert the display to micromol/L.
	 */
	public final AppAction micromolPerLitreAction =
		AppActionBuilder.create()
			.name(ConcentrationUnit.MICROMOL_PER_LITRE.getLabel())
			.onAction(event ->
				host.execute(new ConcentrationUnitsTask(
				        host,
				        ConcentrationUnit.MICROMOL_PER_LITRE)))
			.build();

	/**
	 * An action to convert the display to mg/dL.
	 */
	public final AppAction mgPerDlitreAction =
		AppActionBuilder.create()
			.name(ConcentrationUnit.MG_PER_DLITRE.getLabel())
			.onAction(event ->
				host.execute(new ConcentrationUnitsTask(host,
				                                 ConcentrationUnit.MG_PER_DLITRE)))
			.build();

	/**
	 * An action to toggle the display of the cluster navigator.
	 */
	public final AppAction toggleClusterNavigatorAction =
		AppActionBuilder.create()
			.name(ActionStrings.toggleClusterNavigatorActionName$)
			.onAction(event -> host.execute(new ToggleClusterNavigatorTask(host.getMetadata())))
			.build();

	/**
	 * An action to change which columns to show in the combined profiled compound table.
	 */
	public final AppAction changeCompoundTableColumnsAction =
		AppActionBuilder.create()
			.name(Messages.changeCompoundTableColumnsActionName$)
			.icon("/graphics/icons/common/comptable/24x24/change.columns.png")
			.onAction(event -> host.execute(new ChangeColumnsTask(host, host.getTable())))
			.build();

	/**
	 * An action to snap to the sum line.
	 */
	public final AppAction snapOnSumLineAction =
		AppActionBuilder.create()
			.name(ActionStrings.snapOnSumLine$)
			.icon("/graphics/icons/profiler/24x24/snapCompound.png")
			.hotKey(",")
			.onAction(event -> host.execute(new BackgroundTask(host, SnapToLine.create(host, false))))
			.build();

	/**
	 *  An action to snap to the subtraction line.
	 */
	public final AppAction snapOnSubtractionLineAction =
		AppActionBuilder.create()
			.name(ActionStrings.snapOnSubtractionLine$)
			.icon("/graphics/icons/profiler/24x24/snapCompound.png")
			.hotKey(";")
			.onAction(event -> host.execute(new BackgroundTask(host, SnapToLine.create(host, true))))
			.build();

	/**
	 * An action to clear transforms from the selected clusters.
	 */
	public final AppAction clearTransformsAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearTransforms$)
			.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
			.onAction(event ->
				host.execute(new TransformEditTask(host,
				                                   TransformEditTask.Mode.CLEAR_ALL_TRANSFORMS, false)))
			.build();

	/**
	 * An action to clear transform locks from the selected clusters.
	 */
	public final AppAction clearTransfLocksAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearTransfLocks$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.hotKey(ActionStrings.clearLockTransformHotKey$)
			.onAction(event ->
				host.execute(new TransformEditTask(host,
				                                   TransformEditTask.Mode.CHANGE_LOCK_STATUS, false)))
			.build();

	/**
	 * An action to lock transforms from the selected clusters.
	 */
	public final AppAction addTransfLockAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustTransfLocksAddLockActionName$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.hotKey(ActionStrings.lockTransformHotKey$)
			.onAction(event ->
				host.execute(new TransformEditTask(host, TransformEditTask.Mode.CHANGE_LOCK_STATUS, true)))
			.build();

	/**
	 * An action to clear the concentrations from the selected clusters.
	 */
	public final AppAction clearConcentrationsAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearConcentrations$)
			.icon("/graphics/icons/profiler/24x24/clear.concentration.png")
			.onAction(event -> host.execute(new ClearConcentrationsTask(host)))
			.build();

	/**
	 * An action to autofit the selected clusters.
	 */
	public final AppAction autofitAction =
		AppActionBuilder.create()
			.name(ActionStrings.autofitMenuName$)
			.icon("/graphics/icons/profiler/24x24/autofit.png")
			.hotKey(ActionStrings.autofitLegacyHotKey$)
			.onAction(event -> host.execute(new BackgroundTask(host, LegacyAutofit.create(host))))
			.build();

	/**
	 * An action to toggle stars on selected clusters.
	 */
	public final AppAction addStarAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustStarsAddStarActionName$)
			.icon("/graphics/icons/profiler/24x24/add.star.png")
			.onAction(event -> host.execute(StarEdit.add(host)))
			.build();

	/**
	 * An action to toggle conc locks on selected clusters.
	 */
	public final AppAction addConcLockAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustConcLocksAddLockActionName$)
			.hotKey(ActionStrings.lockConcentrationHotKey$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.onAction(event -> host.execute(ConcLockEdit.add(host)))
			.build();

	/**
	 * An action to toggle peak annotation on selected clusters.
	 */
	public final AppAction addPeakAnnotationAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustPeakAnnotationsAddAnnotationActionName$)
			.icon("/graphics/icons/profiler/24x24/add.peakannotation.png")
			.onAction(event ->
				host.execute(new BackgroundTask(host, PeakAnnotationEdit
						                                .add(host))))
			.build();

	/**
	 * An action to toggle pins on selected clusters.
	 */
	public final AppAction addPinAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustPinsAddPinActionName$)
			.icon("/graphics/icons/profiler/24x24/add.pin.png")
			.onAction(event -> host.execute(PinEdit.add(host)))
			.build();

	/**
	 * An action to set a color for the selected cluster via a dialog.
	 */
	public final AppAction assignColorAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustColorsAssignActionName$)
			.icon("/graphics/icons/profiler/24x24/custom.color.png")
			.build();

	/**
	 * An action to set a color for the selected cluster via a color picking dialog.
	 */
	public final AppAction chooseColorAction =
		AppActionBuilder.create()
			.name(ActionStrings.chooseColorActionName$)
			.icon("/graphics/icons/profiler/24x24/custom.color.png")
			.onAction(event -> host.execute(new ChooseColorTask(host)))
			.build();

	/**
	 * An action to set manually scale concentrations for the selected cluster.
	 */
	public final AppAction concScaleAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustConcScaleActionName$)
			.icon("/graphics/icons/profiler/24x24/scale.concentration.png")
			.onAction(event -> host.execute(new ConcScaleTask(host)))
			.build();

	/**
	 * An action to clear the autofit from the selected clusters.
	 */
	public final AppAction clearFitAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearFitClearSelectedActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.fit.png")
			.onAction(event -> host.execute(ClearFitTask.create(host)))
			.build();

	/**
	 * An action to clear any assigned colors for selected clusters.
	 */
	public final AppAction clearColorsAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustColorsClearActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.custom.color.png")
			.onAction(event -> host.execute(ColorClearEdit.create(host)))
			.build();

	/**
	 * An action to clear any assigned pins for selected clusters.
	 */
	public final AppAction unpinAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustPinsUnpinActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.pin.png")
			.onAction(event -> host.execute(PinEdit.clear(host)))
			.build();

	/**
	 * An action to clear assigned stars for selected clusters.
	 */
	public final AppAction unstarAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustStarsUnstarActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.star.png")
			.onAction(event -> host.execute(StarEdit.clear(host)))
			.build();

	/**
	 * An action to clear concentration locks for selected clusters.
	 */
	public final AppAction clearConcLocksAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearConcLocks$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.hotKey(ActionStrings.clearLockConcentrationHotKey$)
			.onAction(event -> host.execute(ConcLockEdit.clear(host)))
			.build();

	/**
	 * An action to clear peak annotations for selected clusters.
	 */
	public final AppAction clearPeakAnnotationsAction =
		AppActionBuilder.create()
			.name(ActionStrings.clearPeakAnnotations$)
			.icon("/graphics/icons/profiler/24x24/clear.peakannotation.png")
			.onAction(event -> host.execute(new BackgroundTask(host, PeakAnnotationEdit
					                                .clear(host))))
			.build();

	/**
	 * An action to reset compounds to their default state in the profile.
	 */
	public final AppAction resetCompoundAction =
		AppActionBuilder.create()
			.name(ActionStrings.resetCompoundActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.everything.png")
			.hotKey(ActionStrings.resetCompoundActionHotkey$)
			.onAction(event -> host.execute(ResetCompoundTask.create(host)))
			.build();

	/**
	 * An action to spectrally bin selected compounds.
	 */
	public final AppAction spectralBinningAction =
		AppActionBuilder.create()
			.name(ActionStrings.spectralBinningActionName$)
			.icon("/graphics/icons/profiler/24x24/spectral.binning.png")
			.onAction(event -> host.execute(new SpectralBinningTask(host)))
			.build();

	/**
	 * An action to apply a location filter to the compound table.
	 */
	public final AppAction filterCompoundAction =
		AppActionBuilder.create()
			.name(ActionStrings.filterCompoundActionName$)
			.icon("/graphics/icons/profiler/24x24/location.filter.png")
			.onAction(event -> host.execute(new LocationFilterTask(host)))
			.build();

	/**
	 * An action to propose a pH value.
	 */
	public final AppAction proposePhAction =
		AppActionBuilder.create()
			.name(ActionStrings.proposepH$)
			.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
			.hotKey("shortcut+P")
			.onAction(event -> host.execute(new ProposePhTask(host)))
			.build();

	/**
	 * Applies an autofit to all selected compounds.
	 */
	public final AppAction fitConcentrationsAction =
		AppActionBuilder.create()
			.name(ActionStrings.fitConcentrationsMenuName$)
			.icon("/graphics/icons/profiler/24x24/autofit.png")
			.hotKey(ActionStrings.autofitSelectedHotKey$)
			.onAction(event -> host.execute(new BackgroundTask(host, ConcentrationFit.create(host))))
			.build();

	/**
	 * Applies a quick autofit to all selected compounds.
	 */
	public final AppAction fitConcentrationsQuickAction =
		AppActionBuilder.create()
			.name(ActionStrings.fitConcentrationsNoGUIMenuName$)
			.icon("/graphics/icons/profiler/24x24/autofit.png")
			.hotKey(ActionStrings.autofitQuickSelectedHotKey$)
			.onAction(event -> host.execute(new BackgroundTask(host, ConcentrationFit.createQuick(host))))
			.build();

	/**
	 * Exports the concentrations of the selected clusters.
	 */
	public final AppAction exportDataAction =
		AppActionBuilder.create()
			.name(ActionStrings.exportDataActionName$)
			.icon("/graphics/icons/profiler/24x24/export.concentrations.png")
			.onAction(event -> host.execute(new ExportConcentrationsTask(host, false)))
			.build();

	/**
	 * Exports the concentrations of the selected clusters in DiscoverM format.
	 */
	public final AppAction exportDmAction =
		AppActionBuilder.create()
			.name(ActionStrings.exportDMActionName$)
			.icon("/graphics/icons/profiler/24x24/export.for.discoverm.png")
			.onAction(event -> host.execute(new ExportConcentrationsTask(host, true)))
			.build();

	/**
	 * An action to batch autofit clusters using legacy fit.
	 */
	public final AppAction batchLegacyAutoFitAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLegacyAutoFitActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.LEGACY_AUTOFIT)))
			.build();

	/**
	 * An action to batch autofit clusters using autofit.
	 */
	public final AppAction batchAutoFitAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchAutoFitActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.AUTOFIT)))
			.build();

	/**
	 * An action to open a dialog for batch edits.
	 */
	public final AppAction batchEditAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchEditActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.edit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.EDIT)))
			.build();

	/**
	 * An action to batch import a metaprofile.
	 */
	public final AppAction batchImportProfileAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchImportProfileActionName$)
			.icon("/graphics/icons/common/24x24/import.png")
			.onAction(
				event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.PROFILE_IMPORT)))
			.build();

	/**
	 * An action to batch fit concentrations in the metaprofile.
	 */
	public final AppAction batchLinearFitAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLinearFitActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(
					new BatchRunner(host, BatchRunner.BatchMode.CONCENTRATION_FIT)))
			.build();

	/**
	 * An action to batch fit selected compounds.
	 */
	public final AppAction batchLinearFitSelectedAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLinearFitSelectedCompoundsActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.CONCENTRATION_FIT_SELECTED_COMPOUNDS)))
			.build();

	/**
	 * An action to batch snap compounds.
	 */
	public final AppAction batchSnapCompoundAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchSnapCompoundActionName$)
			.icon("/graphics/icons/profiler/24x24/snapCompound.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.COMPOUND_SNAPPING)))

			.build();
	/**
	 * An action to batch snap selected compounds.
	 */
	public final AppAction batchSnapSelectedCompoundsAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchSnapSelectedCompoundsActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.edit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.COMPOUND_SNAPPING_SELECTED_COMPOUNDS)))
			.build();
	/**
	 * An action to batch snap selected clusters.
	 */
	public final AppAction batchSnapSelectedClustersAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchSnapSelectedClustersActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.edit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.COMPOUND_SNAPPING_SELECTED_CLUSTERS)))
			.build();

	/**
	 * An action to batch auto pH.
	 */
	public final AppAction batchAutoPhAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchAutoPhdActionName$)
			.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.AUTO_PH)))
			.build();
	/**
	 * An action to batch auto pH selected compounds.
	 */
	public final AppAction batchAutoPhSelectedCompoundsAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchAutoPhSelectedCompoundsActionName$)
			.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.AUTO_PH_SELECTED_COMPOUNDS)))
			.build();
	/**
	 * An action to batch auto pH selected clusters.
	 */
	public final AppAction batchAutoPhSelectedClustersAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchAutoPhSelectedClustersActionName$)
			.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.AUTO_PH_SELECTED_CLUSTERS)))
			.build();


	/**
	 * An action to lock selected clusters
	 */
	public final AppAction batchLockSelectedClustersAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLockSelectedClustersActionName$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.LOCK_SELECTED_CLUSTERS)))
			.build();

	/**
	 * An action to unlock selected clusters
	 */
	public final AppAction batchUnlockSelectedClustersAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchUnlockSelectedClustersActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.UNLOCK_SELECTED_CLUSTERS)))
			.build();

	/**
	 * An action to lock concentrations of selected compounds
	 */
	public final AppAction batchLockConcSelectedAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLockConcSelectedCompoundsActionName$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.LOCK_CONC_SELECTED_COMPOUNDS)))
			.build();

	/**
	 * An action to unlock concentrations of selected compounds
	 */
	public final AppAction batchUnlockConcSelectedAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchUnLockConcSelectedCompoundsActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.UNLOCK_CONC_SELECTED_COMPOUNDS)))
			.build();

	/**
	 * An action to clear transformations of selected compounds
	 */
	public final AppAction batchClearTransformsSelectedCompoundsAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLockConcSelectedCompoundsActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.CLEAR_TRANSFORMS_SELECTED_COMPOUNDS)))
			.build();	
	/**
	 * An action to clear transformations of selected clusters
	 */
	public final AppAction batchClearTransformsSelectedClustersAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchClearTransformsSelectedClustersActionName$)
			.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.CLEAR_TRANSFORMS_SELECTED_CLUSTERS)))
			.build();

	/**
	 * An action to snap selected clusters within a region
	 */
	public final AppAction batchSnapClustersRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchSnapClustersRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/batch.edit.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.CLUSTER_SNAPPING_SELECTED_REGION)))
			.build();

	/**
	 * An action to lock selected clusters within a region
	 */
	public final AppAction batchLockClustersRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLockClustersRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.LOCK_CLUSTERS_REGION)))
			.build();

	/**
	 * An action to clear transforms on selected clusters within a region
	 */
	public final AppAction batchClearTransformsRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchClearTransformsRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.CLEAR_TRANSFORMS_REGION)))
			.build();

	/**
	 * An action to unlock clusters within a region
	 */
	public final AppAction batchUnlockClustersRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchUnlockClustersRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.UNLOCK_CLUSTERS_REGION)))
			.build();

	/**
	 * An action to unlock compounds within a region
	 */
	public final AppAction batchUnlockCompoundsRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchUnlockCompoundsRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/clear.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.UNLOCK_REGION_COMPOUNDS)))
			.build();

	/**
	 * An action to lock compounds within a region
	 */
	public final AppAction batchLockCompoundsRegionAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchLockCompoundsRegionDialogText$)
			.icon("/graphics/icons/profiler/24x24/add.lock.png")
			.onAction(event -> host.execute(new BatchRunner(host, BatchRunner.BatchMode.LOCK_REGION_COMPOUNDS)))
			.build();

	/**
	 * An action to align spectra in a batch
	 */
	public final AppAction batchAlignAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchAlignActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(
					new BatchRunner(host, BatchRunner.BatchMode.SPECTRAL_ALIGNMENT)))
			.build();

	/**
	 * An action to generate chemical shift statistics in a batch
	 */
	public final AppAction batchChemShiftsStatisticsAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchChemShiftsStatisticsActionName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(
					new BatchRunner(host, BatchRunner.BatchMode.CHEM_SHIFT_STATS)))
		.build();

	/**
	 * An action to calculate the CSI line widths from the selected cluster.
	 */
	public final AppAction batchCsiLineWidthAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchCSILineWidthFromSelClusterName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(
					new BatchRunner(host, BatchRunner.BatchMode.CSI_FROM_CLUSTER_FIT)))
			.build();
	
	/**
	 * An action to run eretic quantification in a batch.
	 */
	public final AppAction batchEreticQuantificationAction =
		AppActionBuilder.create()
			.name(ActionStrings.batchEreticQuantificationName$)
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(
				event -> host.execute(
					new BatchRunner(host, BatchRunner.BatchMode.ERETIC_CORRECTION_FACTOR)))
			.build();

	/**
	 * An action to batch update cnx profiles.
	 */
	public final AppAction batchProfileUpdateAction =
		AppActionBuilder.create()
			.name("Batch cnx Pofile Update")
			.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
			.onAction(event ->
				host.execute(new BatchRunner(host,
				                             BatchRunner.BatchMode.UPDATE_PROFILE_NEWLIB)))
			.build();

	/**
	 * An action to open the Autofit Restraints Editor.
	 */
	public final AppAction autofitRestraintsEditorAction =
		AppActionBuilder.create()
			.name(TextFormat.printf("Autofit Restraints Editor", AppType.AUTOFITRESEDITOR.getTitle()))
			.icon("/graphics/icons/libman/24x24/refeditor.png")
			.onAction(event -> host.execute(new OpenRestraintsEditorTask()))
			.build();

	/**
	 * An action to configure custom cluster limits.
	 */
	public final AppAction configureClusterLimitsAction =
		AppActionBuilder.create()
			.name("Configure Custom Cluster Limits")
			.icon("/graphics/icons/customizer/24x24/create.transform.png")
			.onAction(event -> host.execute(new AutofitWriteTask(host)))
			.build();

	/**
	 * An action to generate an overwrite transform file.
	 */
	public final AppAction generateOverwriteTransformAction =
		AppActionBuilder.create()
			.name("Generate overwrite transform file")
			.icon("/graphics/icons/common/24x24/debug.red.png")
			.onAction(event -> host.execute(new OverwriteTransformTask(host, true)))
			.build();

	/**
	 * An action to regenerate the sum line.
	 */
	public final AppAction regenerateSumLineAction =
		AppActionBuilder.create()
			.name(ActionStrings.regenerateSumLineActionName$)
			.icon("/graphics/icons/common/24x24/debug.red.png")
			.onAction(event -> host.execute(new RegenerateSumLineTask(host)))
			.build();

	/**
	 * An action to adjust the maximum concentration of fitting.
	 */
	public final AppAction adjustConcMaximumAction =
		AppActionBuilder.create()
			.name(ActionStrings.adjustConcMaximumActionName$)
			.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
			.onAction(event -> host.execute(ConcMaximumTask.create(host)))
			.build();

	/**
	 * An action to display match factors.
	 */
	public final AppAction calculateMatchFactorsAction =
		AppActionBuilder.create()
			.name(ActionStrings.calculateMatchFactors$)
			.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
			.onAction(event -> host.execute(new MatchFactorTask(host)))
			.build();

	/**
	 * An action to calc conf intervals on selected compounds.
	 */
	public final AppAction calculateConcConfIntervalAction =
			AppActionBuilder.create()
					.name(ActionStrings.calculateConcConfInterval$)
					.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
					.onAction(event -> host.execute(new ConfidenceIntervalTask(host)))

					.build();

	/**
	 * A debugging action.
	 */
	public final AppAction doThatThingAction =
		AppActionBuilder.create()
			.name("do that thing")
			.icon("/graphics/icons/common/24x24/debug.red.png")
			.onAction(event -> host.execute(new DoThatThingTask(host)))
			.build();

	/**
	 * A debugging action to get information.
	 */
	public final AppAction getInfoAction =
		AppActionBuilder.create()
			.name("get info")
			.icon("/graphics/icons/common/24x24/debug.red.png")
			.onAction(event -> host.execute(new GetInfoTask(host)))
			.build();
	/**
	 * An action to activate a smart compound set automatically.
	 */
	public final AppAction activateAutomaticallyAction =
		AppActionBuilder.create()
			.name("Activate automatically")
			.icon("/graphics/icons/libman/24x24/new.smart.compoundset.png")
			.build();

	/**
	 * Listens for desktop application type events.
	 */
	private AppTypeListener appTypeListener = null;

	/**
	 * Listens for metadata changes.
	 */
	private ModelListenerBase modelListener = null;

	/**
	 * Listens for changes in the compound registry.
	 */
	private CompoundObserver registryListener = null;

	/**
	 * Listens for changes in the items property of the main table.
	 */
	private ListChangeListener<ChannelRule> itemsListener = null;

	/**
	 * @param host BatchContext that hosts this controller.
	 */
	public ProfilerActionController(BatchContext host)
	{
		super(host);
		// The action handlers read this field only when an event fires, so assigning it here,
		// after the field initializers have run, is sufficient.
		this.host = host;

		// The remembered selection is loaded before the listeners are bound. Any refresh they
		// trigger then already sees it when deciding whether restoreSelectionAction is enabled.
		RestoreSelectionTask.loadRememberedSelection();

		bindListeners();

		// While bound, the action's selected state follows the line definition and cannot be set
		// on its own. dispose releases the binding.
		sumLineAction.selectedProperty().bind(
			sumLineDefinition.selectedProperty());

		subtractionLineAction.selectedProperty().bind(
			subtractionLineDefinition.selectedProperty());
	}

	@Override
	public void dispose()
	{
		// The bindings and listeners are released before super.dispose, so no event reaches
		// updateActions while the base class tears down.
		sumLineAction.selectedProperty().unbind();
		subtractionLineAction.selectedProperty().unbind();

		unbindListeners();

		super.dispose();
	}

	/**
	 * Creates all profiler-related listeners.
	 */
	private void bindListeners()
	{
		// Listen for type-level events.
		appTypeListener =
			new AppTypeListener()
			{
				@Override
				public void appTypeClosed(AppType type)
				{
					// Only Processor and Libman opening or closing triggers a refresh. The enabled
					// state of sendToProcessorAction depends on whether Processor is running.
					if (type == AppType.PROCESSOR || type == AppType.LIBMAN)
					{
						updateActions();
					}
				}

				@Override
				public void appTypeOpened(AppType type)
				{
					if (type == AppType.PROCESSOR || type == AppType.LIBMAN)
					{
						updateActions();
					}
				}
			};
		AppTypeRegistry.getInstance().addListener(appTypeListener);

		// Listen for model changes.
		modelListener = new ModelListenerBase()
		{
			@Override
			public void modelChanged()
			{
				updateActions();
			}

			@Override
			public void selectionChanged()
			{
				updateActions();
			}

			@Override
			public void clusterChanged(ClusterKey key, boolean metaprofile)
			{
				// Only update actions for the active cluster.
				if (Equality.equal(key, host.getMetadata().getActiveKey()))
				{
					updateActions();
				}
			}
		};
		host.getMetadata().getLookup().addListener(modelListener);

		// Listen for registry changes.
		final Cache registry = CompoundRegistry.getInstance();
		registryListener = new CompoundListener()
		{
			@Override
			public void compoundRemoved(ChannelRule rule, String id, boolean isCurrent)
			{
				// Add and remove events flagged isCurrent are ignored here, whereas reloaded below
				// refreshes regardless of its flag.
				if (!isCurrent)
				{
					updateActions();
				}
			}

			@Override
			public void compoundAdded(ChannelRule rule, String id, boolean isCurrent)
			{
				if (!isCurrent)
				{
					updateActions();
				}
			}

			@Override
			public void reloaded(boolean isCurrent)
			{
				updateActions();
			}
		};

		// Listen for main table items changes.
		itemsListener = change -> updateActions();

		// The registry and table-items listeners are attached inside a runnable passed to
		// host.runOnUiThread, while the app-type and model listeners above are attached directly
		// on the calling thread. A registry or items change that happens before this runnable runs
		// does not trigger updateActions.
		Runnable uiRunnable = () ->
		{
			registry.addListener(registryListener);
			host.getTable().getItems().addListener(
				itemsListener);
		};

		host.runOnUiThread(uiRunnable);
	}

	/**
	 * Removes the listeners on all profiler-related events.
	 */
	private void unbindListeners()
	{
		// Each removal passes the instance stored by bindListeners. A newly created listener would
		// not match the one that was registered.
		AppTypeRegistry.getInstance().removeListener(appTypeListener);
		host.getMetadata().getLookup().removeListener(modelListener);
		CompoundRegistry.getInstance().removeListener(registryListener);
		host.getTable().getItems().removeListener(
			itemsListener);
	}

	/**
	 * Updates all actions to reflect the current state of the host window.
	 */
	@Override
	protected void updateActions()
	{
		// Each helper re-reads its state from the host metadata and table. Every enabled flag and
		// label is recomputed in full on each call rather than adjusted from the previous state.
		Checks.checkThread(true);
		super.updateActions();
		updateFileActions();
		updateSelectionActions();
		updateClusterActions();
		updateBatchActions();
		updateCalibrationActions();
	}

	/**
	 * Updates all file-related actions.
	 */
	private void updateFileActions()
	{
		Metadata metadata = host.getMetadata();
		MetaProfile compoundSet = metadata.getMetaProfile();
		Spectrum spectrum = metadata.getSpectrum();
		boolean hasDataLoaded = metadata.isReady();
		// A file counts as open only when the metadata is ready and a spectrum is present.
		boolean hasFile = hasDataLoaded && spectrum != null;
		boolean isLocked = metadata.isLocked();
		ProfilerCompoundTable table = host.getTable();
		// A table that has rows but no columns also counts as empty, which disables the
		// compound-table export.
		boolean isTableEmpty = table.getItems().size() == 0
		                       || table.getColumns().size() == 0;

		// Opening needs only the ready state, so it is available whether or not a spectrum is
		// already loaded.
		openSpectrumAction.setEnabled(hasDataLoaded);
		// Save also requires unsaved modifications, whereas Save As needs only an unlocked file.
		// An unchanged spectrum can therefore still be saved under a new name.
		saveSpectrumAction.setEnabled(hasFile && metadata.isModified() && !isLocked);
		saveSpectrumAsAction.setEnabled(hasFile && !isLocked);
		closeSpectrumAction.setEnabled(hasFile);

		// Both pack exports need at least one active compound. A null metaprofile disables them.
		exportProfiledPackAction.setEnabled(hasFile && compoundSet != null
		                                    && compoundSet.activeCount() > 0);
		exportProfiledCompoundsAction.setEnabled(hasFile && compoundSet != null
		                                         && compoundSet.activeCount() > 0);
		exportCompoundTableAction.setEnabled(hasFile && compoundSet != null
		                                     && !isTableEmpty);
		importMetaProfileAction.setEnabled(hasFile);
		importMetaProfileFileAction.setEnabled(hasFile);
		// appTypeListener refreshes this when Processor opens or closes.
		sendToProcessorAction.setEnabled(hasFile && AppTypeRegistry.getInstance().isRunning(
			AppType.PROCESSOR));

		exitProfilerAction.setEnabled(hasDataLoaded);
	}

	/**
	 * Updates all selection-related actions.
	 */
	private void updateSelectionActions()
	{
		Metadata metadata = host.getMetadata();
		MetaProfile compoundSet = metadata.getMetaProfile();
		Spectrum spectrum = metadata.getSpectrum();

		boolean hasSelection = metadata.getSelectedKeys().size() > 0;
		boolean hasDataLoaded = metadata.isReady();
		boolean canLoadCompoundPack =
			hasDataLoaded && spectrum != null && compoundSet != null;

		ProfilerCompoundTable table = host.getTable();
		// Select All is disabled when the table is empty or when the number of selected keys
		// equals the row count. With 5 rows, 3 selected keys enable it and 5 disable it.
		boolean canSelectAll =
			canLoadCompoundPack
			&& metadata.getSelectedKeys().size() != table.getItems().size()
			&& table.getItems().size() > 0;
		boolean hasFit = metadata.hasFit();
		final AlignmentSettings selectedCluster = metadata.getSelectedCluster();
		// No selected cluster counts as zero peaks, which disables both line snap actions.
		int peakCount = selectedCluster == null ? 0 : selectedCluster.getPeakCount();
		boolean canSubtractLines = canLoadCompoundPack && hasFit && peakCount > 0;

		selectAllAction.setEnabled(canSelectAll);
		enforceXformWindowsAction.setEnabled(hasDataLoaded);
		rememberSelectionAction.setEnabled(canLoadCompoundPack && hasSelection);
		// The remembered selection is static state, first loaded in the constructor.
		restoreSelectionAction.setEnabled(canLoadCompoundPack
		                                  && !RestoreSelectionTask.getRememberedSelection().isEmpty());
		mgPerDlitreAction.setEnabled(hasDataLoaded);
		mmolPerLitreAction.setEnabled(hasDataLoaded);
		micromolPerLitreAction.setEnabled(hasDataLoaded);
		toggleClusterNavigatorAction.setEnabled(canLoadCompoundPack);
		changeCompoundTableColumnsAction.setEnabled(hasDataLoaded);
		sumLineSnapAction.setEnabled(canSubtractLines);
		subtractionLineSnapAction.setEnabled(canSubtractLines);
	}

	/**
	 * Updates all cluster-related actions.
	 */
	private void updateClusterActions()
	{
		Metadata metadata = host.getMetadata();
		MetaProfile compoundSet = metadata.getMetaProfile();
		Spectrum spectrum = metadata.getSpectrum();
		Set<ClusterKey> clusterKeys = metadata.getSelectedKeys();
		Set<AlignmentSpec> selectedClusters = metadata.getSelectedClusterSpecs();
		Lookup lookup = metadata.getLookup();

		boolean isReady = metadata.isReady();
		// This is the common precondition for the cluster edits below. The metadata must be ready,
		// a spectrum and a metaprofile must be present, and at least one compound key must be
		// selected.
		boolean canEditCluster =
			isReady && spectrum != null && compoundSet != null && !clusterKeys.isEmpty();
		// canClearFit additionally needs at least one active key. It also gates peak annotation
		// and concentration scaling.
		boolean canClearFit = canEditCluster && hasActive(compoundSet, clusterKeys);

		// Use the selected clusters, or else those of the selected compounds.
		Set<AlignmentSpec> clusterSet = new HashSet<>();
		// An explicit cluster selection takes priority. Only when none is selected are the
		// clusters derived from the selected compounds, by collecting the alignment specs from
		// each compound's settings. Keys whose settings are null add nothing. The HashSet drops
		// specs shared between compounds, so two compounds with three specs each, one of them
		// shared, give a set of five.
		if (selectedClusters.size() != 0)
		{
			clusterSet.addAll(selectedClusters);
		} else
		{
			for (ClusterKey key : clusterKeys)
			{

				AlignmentSettings settings = lookup.getSettings(key);

				if(settings != null)
				{
					clusterSet.addAll(AlignmentUtils.getAlignmentSpecs(settings));
				}
			}
		}
		// Both flags can be true at once when the set mixes locked and unlocked shifts, which
		// enables the lock and clear-lock actions together. They test clusterSet, not the compound
		// keys, so they follow whichever source was chosen above.
		boolean anyTransformUnlocked = hasTransformLockState(compoundSet, clusterSet, false);
		boolean anyTransformLocked = hasTransformLockState(compoundSet, clusterSet, true);
		boolean canClearTransforms = hasUnlockedTransform(compoundSet, clusterSet);
		// clusterPlural counts only explicitly selected cluster specs, while selPlural counts
		// selected compound keys. The transform actions below are labelled by clusterPlural even
		// when clusterSet was derived from compounds.
		boolean clusterPlural = metadata.getSelectedClusterSpecs().size() > 1;
		boolean selPlural = metadata.getSelectedKeys().size() > 1;
		boolean hasUnstarred =
			canEditCluster && hasStarredState(compoundSet, clusterKeys, false);
		boolean hasUnlockedConc =
			canEditCluster && hasConcLockState(compoundSet, clusterKeys, false);
		boolean hasUnannotated =
				canEditCluster && hasAnnotated(compoundSet, clusterKeys, false);
		// This is true when at least one selected key has settings in the lookup. Autofit and both
		// snap actions require it.
		boolean anyInLibrary = hasLibrarySettings(clusterKeys);
		autofitAction.setEnabled(canEditCluster && anyInLibrary);
		addStarAction.setEnabled(hasUnstarred);
		addStarAction.setText(ActionStrings.pluralize(ActionStrings.adjustStarsAddStarActionName$, selPlural));

		addConcLockAction.setEnabled(hasUnlockedConc);
		addConcLockAction.setText(ActionStrings
				                      .pluralize(ActionStrings.adjustConcLocksAddLockActionName$,
				                                 selPlural));

		// Peak annotation needs an unannotated key and an active key, though these need not be the
		// same key.
		addPeakAnnotationAction.setEnabled(hasUnannotated && canClearFit);
		addPeakAnnotationAction.setText(ActionStrings.pluralize(ActionStrings.adjustPeakAnnotationsAddAnnotationActionName$, selPlural));

		boolean hasUnpinned =
			canEditCluster && hasPinnedState(compoundSet, clusterKeys, false);
		addPinAction.setEnabled(hasUnpinned);
		assignColorAction.setEnabled(canEditCluster);
		// On unsupported platforms this method never sets the enabled state of chooseColorAction,
		// so the action keeps whatever state it was built with or last given.
		if (PlatformDetector.isSupported())
		{
			chooseColorAction.setEnabled(canEditCluster);
		}

		// Scaling needs an active key and an unlocked concentration, again not necessarily on the
		// same key.
		concScaleAction.setEnabled(canEditCluster && canClearFit && hasUnlockedConc);

		boolean anyActive = canEditCluster
		                         && hasActive(compoundSet, clusterKeys);
		boolean hasFitted = canEditCluster && hasPresent(compoundSet, clusterKeys);
		snapOnSumLineAction.setEnabled(canEditCluster && anyInLibrary && anyTransformUnlocked);
		snapOnSubtractionLineAction.setEnabled(canEditCluster && anyInLibrary && anyTransformUnlocked);
		// The wording follows the same rule as clusterSet. With no explicit cluster selection, the
		// snap actions use the compound wording and are pluralised by the number of selected keys.
		// Otherwise they use the cluster wording, pluralised by the number of selected clusters.
		if(metadata.getSelectedClusterSpecs().isEmpty())
		{
			snapOnSumLineAction.setText(ActionStrings.pluralize(ActionStrings.snapOnSumLine$, selPlural));
			snapOnSubtractionLineAction.setText(ActionStrings.pluralize(ActionStrings.snapOnSubtractionLine$, selPlural));
		}
		else
		{
			snapOnSumLineAction.setText(ActionStrings.pluralize(ActionStrings.snapSelectedClustersOnSumLine$, clusterPlural));
			snapOnSubtractionLineAction.setText(ActionStrings.pluralize(ActionStrings.snapSelectedClustersOnSubLine$, clusterPlural));
		}

		clearConcentrationsAction.setEnabled(anyActive && hasUnlockedConc);
		clearConcentrationsAction.setText(ActionStrings.pluralize(ActionStrings.clearConcentrations$, selPlural));
		// Clearing the fit is offered if either check finds a matching key.
		clearFitAction.setEnabled(anyActive || hasFitted);

		boolean hasColors =
			canEditCluster && hasColorState(compoundSet, clusterKeys, true);
		clearColorsAction.setEnabled(hasColors);

		boolean hasPins =
			canEditCluster && hasPinnedState(compoundSet, clusterKeys, true);
		unpinAction.setEnabled(hasPins);
		boolean hasStars =
			canEditCluster && hasStarredState(compoundSet, clusterKeys, true);
		unstarAction.setEnabled(hasStars);
		boolean hasConcLocks =
				canEditCluster && hasConcLockState(compoundSet, clusterKeys, true);
		boolean hasPeakAnnotations =
				canEditCluster && hasAnnotated(compoundSet, clusterKeys, true);
		clearConcLocksAction.setEnabled(hasConcLocks);
		clearConcLocksAction.setText(ActionStrings.pluralize(ActionStrings.clearConcLocks$, selPlural));

		clearPeakAnnotationsAction.setEnabled(hasPeakAnnotations);
		clearPeakAnnotationsAction.setText(ActionStrings.pluralize(ActionStrings.clearPeakAnnotations$, selPlural));

		boolean hasEdits =
			canEditCluster && hasEditedState(compoundSet, clusterKeys, true);
		resetCompoundAction.setEnabled(hasEdits);

		// These three transform actions are not gated by canEditCluster. They depend only on
		// clusterSet, which is empty when nothing is selected, and that disables them.
		clearTransformsAction.setEnabled(canClearTransforms);
		clearTransformsAction.setText(ActionStrings.pluralize(ActionStrings.clearTransforms$, clusterPlural));
		addTransfLockAction.setEnabled(anyTransformUnlocked);
		addTransfLockAction.setText(ActionStrings.pluralize(ActionStrings.adjustTransfLocksAddLockActionName$, clusterPlural));

		clearTransfLocksAction.setEnabled(anyTransformLocked);
		clearTransfLocksAction.setText(ActionStrings.pluralize(ActionStrings.clearTransfLocks$, clusterPlural));
	}

	/**
	 * Updates all batch-related actions.
	 */
	private void updateBatchActions()
	{
		Metadata metadata = host.getMetadata();
		Spectrum spectrum = metadata.getSpectrum();
		// Despite its name, hasSpectrum is only metadata.isReady(). The actions that also need a
		// loaded spectrum use canBatchProcess instead.
		boolean hasSpectrum = metadata.isReady();
		// The restraints editor is only offered when not activated.
		boolean isInvalidAppId = !Activation.getInstance().isActivated();
		boolean canBatchProcess =
                hasSpectrum && spectrum != null;
		MetaProfile compoundSet = metadata.getMetaProfile();
		boolean canChangeCompound = compoundSet != null && compoundSet.activeCount() > 0;
		// This reads the table's own compound selection, which is kept separately from
		// metadata.getSelectedKeys().
		boolean hasCompound = host.getTable().getSelectedCompounds().size() > 0;
		// All the region batch actions below require a ppm range in the metadata.
		boolean hasPpmRange = metadata.getRange(RangeUnit.PPM) != null;
		boolean hasCalib = metadata.getCalibration() != null;
		boolean selectedClusters = !metadata.getSelectedClusterSpecs().isEmpty();
		boolean selectedCompounds = !metadata.getSelectedKeys().isEmpty();
		boolean isPlural = metadata.getSelectedClusterSpecs().size() > 1;
		boolean isCompoundsPlural = metadata.getSelectedKeys().size() > 1;

		spectralBinningAction.setEnabled(hasSpectrum);
		filterCompoundAction.setEnabled(canBatchProcess);
		exportDataAction.setEnabled(hasSpectrum);
		exportDmAction.setEnabled(hasSpectrum);
		batchAutoFitAction.setEnabled(hasSpectrum);
		batchEditAction.setEnabled(hasSpectrum);
		batchImportProfileAction.setEnabled(hasSpectrum);
		// Alignment also requires a calibration.
		batchAlignAction.setEnabled(hasSpectrum && hasCalib);
		batchSnapSelectedClustersAction.setEnabled(hasSpectrum && selectedClusters);
		batchSnapSelectedCompoundsAction.setEnabled(hasSpectrum && selectedCompounds);
		batchAutoPhSelectedClustersAction.setEnabled(hasSpectrum && selectedClusters);
		batchAutoPhSelectedCompoundsAction.setEnabled(hasSpectrum && selectedCompounds);
		// The cluster lock and unlock batch actions are gated by selected compounds, not by
		// selected clusters. Their text below switches between cluster and compound wording
		// depending on whether clusters are selected.
		batchUnlockSelectedClustersAction.setEnabled(hasSpectrum && selectedCompounds);
		batchLockSelectedClustersAction.setEnabled(hasSpectrum && selectedCompounds);
		batchUnlockConcSelectedAction.setEnabled(hasSpectrum && selectedCompounds);
		batchLockConcSelectedAction.setEnabled(hasSpectrum && selectedCompounds);
		batchLinearFitSelectedAction.setEnabled(canBatchProcess && canChangeCompound && selectedCompounds);
		// The restraints editor needs only the ready state in addition to the activation check. A
		// loaded spectrum is not required.
		autofitRestraintsEditorAction.setEnabled(hasSpectrum && isInvalidAppId);
		batchClearTransformsSelectedClustersAction.setEnabled(hasSpectrum && selectedClusters);
		batchClearTransformsSelectedCompoundsAction.setEnabled(hasSpectrum && selectedCompounds);

		batchClearTransformsRegionAction.setEnabled(canBatchProcess && hasPpmRange);
		batchSnapClustersRegionAction.setEnabled(canBatchProcess && hasPpmRange);
		batchLockClustersRegionAction.setEnabled(canBatchProcess && hasPpmRange);

		batchUnlockClustersRegionAction.setEnabled(canBatchProcess && hasPpmRange);
		batchUnlockCompoundsRegionAction.setEnabled(canBatchProcess && hasPpmRange);
		batchLockCompoundsRegionAction.setEnabled(canBatchProcess && hasPpmRange);

		proposePhAction.setEnabled(canBatchProcess);
		// Concentration fitting is offered when the profile has at least one active compound or
		// the table has a selected compound. Either source of targets is enough.
		fitConcentrationsAction.setEnabled(canBatchProcess && (canChangeCompound || hasCompound));
		fitConcentrationsQuickAction.setEnabled(canBatchProcess && (canChangeCompound || hasCompound));

		batchSnapSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchSnapSelectedClustersActionName$, isPlural));
		batchSnapSelectedCompoundsAction.setText(ActionStrings.pluralize(ActionStrings.batchSnapSelectedCompoundsActionName$, isCompoundsPlural));
		batchAutoPhSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchAutoPhSelectedClustersActionName$, isPlural));
		batchAutoPhSelectedCompoundsAction.setText(ActionStrings.pluralize(ActionStrings.batchAutoPhSelectedCompoundsActionName$, isCompoundsPlural));

		if (selectedClusters)
		{
			batchUnlockSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchUnlockSelectedClustersActionName$, isPlural));
			batchLockSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchLockSelectedClustersActionName$, isPlural));
		}
		else
		{
			batchUnlockSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchUnLockSelectedCompoundsActionName$, isCompoundsPlural));
			batchLockSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchLockSelectedCompoundsActionName$, isCompoundsPlural));
		}
		batchUnlockConcSelectedAction.setText(ActionStrings.pluralize(ActionStrings.batchUnLockConcSelectedCompoundsActionName$, isCompoundsPlural));
		batchLockConcSelectedAction.setText(ActionStrings.pluralize(ActionStrings.batchLockConcSelectedCompoundsActionName$, isCompoundsPlural));

		batchClearTransformsSelectedClustersAction.setText(ActionStrings.pluralize(ActionStrings.batchClearTransformsSelectedClustersActionName$, isPlural));
		batchClearTransformsSelectedCompoundsAction.setText(ActionStrings.pluralize(ActionStrings.batchClearTransformsSelectedcompoundsActionName$, isCompoundsPlural));

		// With no selected cluster, the label falls back to the literal "selected cluster". The
		// label is formatted into both the CSI and the ERETIC action texts.
		String label = host.getMetadata().getSelectedCluster() == null ? "selected cluster" : host.getMetadata().getSelectedCluster().getName();
		batchCsiLineWidthAction.setEnabled(hasSpectrum && hasCalib);
		batchCsiLineWidthAction.setText(ActionStrings.printf(ActionStrings.batchCSIActionName$,label));
		batchEreticQuantificationAction.setEnabled(hasSpectrum && hasCalib);
		batchEreticQuantificationAction.setText(ActionStrings.printf(ActionStrings.batchEreticConcCorrectionActionName$,label));
		// Only a calibration is needed here. This action does not require the ready state or a
		// spectrum.
		configureClusterLimitsAction.setEnabled(hasCalib);

	}

	/**
	 * Checks if various calibration-related actions should be enabled.
	 */
	private void updateCalibrationActions()
	{
		Metadata data = host.getMetadata();
		Spectrum spectrum = data.getSpectrum();
		MetaProfile compoundSet = data.getMetaProfile();
		Set<ClusterKey> clusterKeys = data.getSelectedKeys();

		boolean isReady = data.isReady();
		boolean spectrumIsLoaded = isReady && spectrum != null;
		boolean hasSelectedCompounds =
			spectrumIsLoaded && compoundSet != null && !clusterKeys.isEmpty();
		regenerateSumLineAction.setEnabled(spectrumIsLoaded);

		// The lookup's busy state is read only when updateActions runs. After the lookup stops
		// being busy, the action stays as it was until the next model, selection, registry,
		// app-type or table event.
		boolean canAdjustConcMaximum = hasSelectedCompounds && hasMismatchedClassification(clusterKeys)
		                              && !data.getLookup().isBusy();
		adjustConcMaximumAction.setEnabled(canAdjustConcMaximum);
	}

	/**
	 * Tests to see if any cluster from the input set has an concentration
	 * defined.
	 *
	 * @param keys <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @return True if any input cluster has an active concentration.
	 * False if the input set is empty, or no clusters are actively fit.
	 */
	private boolean hasActive(MetaProfile profile,
	                          Set<ClusterKey> keys)
	{
		// A null profile or an empty set gives false. The loop stops at the first active key.
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : keys)
			{
				if (profile.isActive(key))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the input set has a concentration
	 * present.
	 *
	 * @param set <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @return True if any cluster in the input set is present. False if the
	 * input set is empty or no clusters are present.
	 */
	private boolean hasPresent(MetaProfile profile,
	                           Set<ClusterKey> set)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				if (profile.isActive(key))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the given set is either starred or
	 * unstarred, as per the third parameter.
	 *
	 * @param set    <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param starred Star state to test for.
	 * @return True if there are any clusters with the given star state.
	 */
	private boolean hasStarredState(MetaProfile profile,
	                               Set<ClusterKey> set,
	                               boolean starred)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				// Every key is expected to have non-null annotations. The callers ask for both
				// states separately, so a selection with mixed stars enables add and unstar
				// together, while a uniform selection enables only one of them. The same holds for
				// the lock, annotation, pin, edit and color helpers below.
				if (profile.getAnnotations(key).isStarred() == starred)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the given set has a locked or
	 * unlocked concentration, as per the third parameter.
	 *
	 * @param set     <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param locked Concentration lock state to test for.
	 * @return True if there are any clusters with the given lock state.
	 */
	private boolean hasConcLockState(MetaProfile profile,
	                               Set<ClusterKey> set,
	                               boolean locked)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				if (profile.getAnnotations(key).isLocked() == locked)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the given set has or lacks a peak
	 * annotation, as per the third parameter.
	 *
	 * @param set     <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param annotated Annotation state to test for.
	 * @return True if there are any clusters with the given annotation state.
	 */
	private boolean hasAnnotated(MetaProfile profile,
	                                Set<ClusterKey> set,
	                                boolean annotated)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				if (profile.getAnnotations(key).isPeakAnnotated() == annotated)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the given set is edited or not,
	 * as per the third parameter.
	 *
	 * @param set      <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param edited Edit state to test for.
	 * @return True if there are any clusters with the given edit state.
	 */
	private boolean hasEditedState(MetaProfile profile,
	                              Set<ClusterKey> set,
	                              boolean edited)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				if (profile.isEdited(key) == edited)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Tests to see if any cluster from the given set is either pinned or
	 * unpinned, as per the third parameter.
	 *
	 * @param set     <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param pinned Pin state to test for.
	 * @return True if there are any clusters with the given pin state.
	 */
	private boolean hasPinnedState(MetaProfile profile,
	                                Set<ClusterKey> set,
	                                boolean pinned)
	{
		boolean result = false;

		if (profile != null)
		{
			for (ClusterKey key : set)
			{
				if (profile.getAnnotations(key).isPinned() == pinned)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Tests to see if any cluster from the given set has or lacks a custom
	 * color, as per the third parameter.
	 *
	 * @param set    <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @param colored  Color state to test for.
	 * @return True if there are any clusters with the given color state.
	 */
	private boolean hasColorState(MetaProfile profile,
	                             Set<ClusterKey> set,
	                             boolean colored)
	{
		boolean result = false;

		// Unlike the other state helpers, this one also accepts a null set and returns false for
		// it.
		if (profile != null && set != null && !set.isEmpty())
		{
			for (ClusterKey key : set)
			{
				if (profile.getAnnotations(key).hasColor() == colored)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Tests whether any cluster in the input set has a classification that
	 * differs from the metaprofile classification, unless the cluster's
	 * classification is unknown.
	 *
	 * @param set The <code>Set</code> of <code>ClusterKey</code>s to test.
	 * @return True if any cluster in the set has a mismatched classification.
	 */
	private boolean hasMismatchedClassification(Set<ClusterKey> set)
	{
		boolean result = false;
		MetaProfile compoundSet = host.getMetadata().getMetaProfile();

		// A null metaprofile or a null set gives false.
		if (compoundSet != null && set != null)
		{
			Lookup lookup = host.getMetadata().getLookup();
			for (ClusterKey key : set)
			{
				// Null keys are skipped rather than counted as mismatches.
				if (key != null)
				{
					Classification compoundClass =
						compoundSet.getState(key);
					Classification clusterClass = lookup.getClassification(key);

					// The assert is checked only when assertions are enabled. Without them, a null
					// compoundClass fails at equals and a null clusterClass fails at isUnknown.
					assert compoundClass != null && clusterClass != null;
					// A cluster whose classification is unknown never counts as a mismatch, even
					// when it differs from the metaprofile state. Only a known, different
					// classification sets the result.
					if (!compoundClass.equals(clusterClass)
					    && !clusterClass.isUnknown())
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	private boolean hasLibrarySettings(Set<ClusterKey> clusters)
	{
		boolean result = false;

		// A null metaprofile gives false, even if the lookup holds settings for the keys.
		if(host.getMetadata().getMetaProfile() != null && clusters != null)
		{
			Lookup lookup = host.getMetadata().getLookup();
			for(ClusterKey key : clusters)
			{
				// Null keys are skipped. The first key with non-null settings ends the search.
				if(key == null)
				{continue;}
				AlignmentSettings settings = lookup.getSettings(key);
				if(settings != null)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	private boolean hasTransformLockState(MetaProfile compoundSet, Set<AlignmentSpec> clusterSet, boolean locked)
	{
		boolean result = false;

		// An empty set returns false before compoundSet is read.
		if(clusterSet.isEmpty())
			return false;

		for(AlignmentSpec cluster : clusterSet)
		{
			if(compoundSet.getShift(cluster).isLocked() == locked)
			{
				result = true;
				break;
			}
		}

		return result;
	}

	private boolean hasUnlockedTransform(MetaProfile compoundSet, Set<AlignmentSpec> clusterSet)
	{
		boolean result = false;

		if(clusterSet.isEmpty())
			return false;

		for(AlignmentSpec cluster : clusterSet)
		{
			// A zero shift has nothing to clear and a locked shift must not be cleared, so only a
			// non-zero unlocked shift makes the result true. For shifts {zero, locked non-zero,
			// unlocked non-zero} the third one decides. For {zero, locked non-zero} the result is
			// false.
			if(compoundSet.getShift(cluster).isZero())
				continue;
			if(compoundSet.getShift(cluster).isLocked())
				continue;
			result = true;
			break;
		}

		return result;
	}
}
