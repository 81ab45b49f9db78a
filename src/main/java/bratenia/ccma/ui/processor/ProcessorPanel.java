/*
 * Builds a four-tab preferences page for processor display, file, import and parameter settings,
 * and keeps its controls in step with the stored Config values. The constructor lays out the tabs
 * and only then attaches listeners. From then on, an edit in any wired control reruns
 * updateValidationState, which reports the first invalid field, flags the page as modified when a
 * value differs from Config, and refreshes the shared color set. loadSettings copies Config into
 * the controls and is rerun when four stored color keys change. saveSettings detaches the
 * listeners before writing values back, and releaseTabs detaches them, disposes the directory
 * chooser and empties the tab pane.
 */
package bratenia.ccma.ui.processor;

import bratenia.ccma.application.RangeLimits;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.keys.DefaultSettings;
import bratenia.ccma.common.fx.color.ColorPicker;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.common.fx.control.field.RangeListField;
import bratenia.ccma.common.fx.control.field.validation.ValidationResult;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.ui.Messages;
import bratenia.ccma.ui.PreferencePage;
import bratenia.ccma.ui.PreferencesContext;
import bratenia.ccma.ui.PreferencesView;
import bratenia.ccma.ui.status.ValidationState;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * PreferencePanel supplies the context, the page identity and the PanelColorPicker and
 * CountComboBox control types used below.
 */
final class ProcessorPanel extends PreferencePanel {
   private final CheckBox spectrumLineCheckBox = new CheckBox(Messages.processorSpectrumCheckboxText$);
   private final ColorPicker spectrumColorPicker = new PreferencePanel.PanelColorPicker();
   private final CheckBox sublineCheckBox = new CheckBox(Messages.simulatorSublineCheckbox$);
   private final ColorPicker sublineColorPicker = new PreferencePanel.PanelColorPicker();
   private final ColorPicker csiColorPicker = new PreferencePanel.PanelColorPicker();
   private final ColorPicker processingToolsColorPicker = new PreferencePanel.PanelColorPicker();
   private final ColorPicker overlayLinesColorPicker = new PreferencePanel.PanelColorPicker();
   private final TabPane tabPane = new TabPane();
   /**
    * Holds the current color of the five pickers. The constructor binds each picker's used-colors
    * list to this set, so refilling it in updateValidationState updates all five pickers at once.
    * Being a hash set, two pickers showing the same color contribute one entry.
    */
   private final ObservableSet<Color> colorSet = FXCollections.observableSet(new HashSet());
   /**
    * Exposes the useStandard and directory properties that are saved, compared against Config and
    * listened to. releaseTabs disposes it.
    */
   private DocumentDirChooser documentDirChooser = new DocumentDirChooser();
   private final CheckBox zoomCheckBox = new CheckBox(Messages.printf(Messages.processorUseZoomCheckboxText$, RangeUnit.PPM.getLabel()));
   /**
    * Enabled only while zoomCheckBox is ticked. Its upper bound is stored as the left zoom edge
    * and its lower bound as the right one.
    */
   private final RangeField zoomRange;
   private final PreferencePanel.CountComboBox recentFileCount = new PreferencePanel.CountComboBox();
   private final Label scPeakRatioLabel = new Label(Messages.processorSCpeakRatioLabel$);
   private final NumericField scPeakRatioField = new NumericField(IntegerValueFactory.create(0.95D, 0.995D, 3, 3));
   private final CheckBox alternatePhasingCheckBox = new CheckBox(Messages.processorExperimentalPhasingLabel$);
   private final CheckBox firstOrderPhaseCheckBox = new CheckBox(Messages.processorFirstOderPhaseLabel$);
   /**
    * Paired with firstOrderPhaseCheckBox and stored under the "left.phase" keys.
    */
   private final RangeField leftPhaseRange;
   private final CheckBox zeroOrderPhaseCheckBox = new CheckBox(Messages.processorZeroOderPhaseLabel$);
   /**
    * Paired with zeroOrderPhaseCheckBox and stored under the "right.phase" keys.
    */
   private final RangeField rightPhaseRange;
   /**
    * Not final because buildTabs creates both range list fields. bindListeners registers on them,
    * so it must run after buildTabs or it would hit null.
    */
   private RangeListField waterRangeField;
   private RangeListField baselineRangeField;
   private final RadioButton rawFidRadio = new RadioButton(Messages.processorRawFidChoiceText$);
   private final RadioButton processedSpectraRadio = new RadioButton(Messages.processorProcessedSpectraChoiceText$);
   /**
    * Kept in fields so unbindListeners can pass the identical instances to removeListener; a new
    * lambda would not match and nothing would be removed.
    */
   private ChangeListener<String> valueChangeListener;
   private InvalidationListener invalidationListener;
   private PreferenceListener settingsListener;

   ProcessorPanel(PreferencesContext context) {
      super(context, PreferencePage.PROCESSOR);
      // Java requires the super call first, so this null check only runs after PreferencePanel has
      // already received the context.
      Preconditions.checkNotNull(context);
      this.zoomRange = new RangeField(RangeLimits.ZOOM, 0.01D);
      this.leftPhaseRange = new RangeField(RangeLimits.LEFT_PHASE, 0.0D);
      this.leftPhaseRange.setPrefWidth(LayoutScale.scale(12.0D));
      this.rightPhaseRange = new RangeField(RangeLimits.RIGHT_PHASE, 0.0D);
      this.rightPhaseRange.setPrefWidth(LayoutScale.scale(12.0D));
      // bindContent makes each picker's used-colors list mirror colorSet, so all five pickers
      // share one view of the colors in use.
      Bindings.bindContent(this.spectrumColorPicker.getPicker().getUsedColors(), this.colorSet);
      Bindings.bindContent(this.sublineColorPicker.getPicker().getUsedColors(), this.colorSet);
      Bindings.bindContent(this.csiColorPicker.getPicker().getUsedColors(), this.colorSet);
      Bindings.bindContent(this.processingToolsColorPicker.getPicker().getUsedColors(), this.colorSet);
      Bindings.bindContent(this.overlayLinesColorPicker.getPicker().getUsedColors(), this.colorSet);
      // Each range field is disabled while its checkbox is unticked. For example, unticking
      // zeroOrderPhaseCheckBox greys out rightPhaseRange.
      this.zoomRange.disableProperty().bind(Bindings.not(this.zoomCheckBox.selectedProperty()));
      this.leftPhaseRange.disableProperty().bind(Bindings.not(this.firstOrderPhaseCheckBox.selectedProperty()));
      this.rightPhaseRange.disableProperty().bind(Bindings.not(this.zeroOrderPhaseCheckBox.selectedProperty()));
      // buildTabs must precede bindListeners because it creates waterRangeField and
      // baselineRangeField, which bindListeners attaches text listeners to.
      this.buildTabs();
      this.bindListeners();
   }

   @Override
   public void saveSettings() {
      // Detaching first matters because Config.put on the color keys below would fire
      // settingsListener. That listener runs loadSettings, which would overwrite the not-yet-saved
      // fields with the old stored values halfway through the save.
      this.unbindListeners();
      Config.put("processor.show.specline", this.spectrumLineCheckBox.isSelected());
      Config.put("processor.show.subline", this.sublineCheckBox.isSelected());
      Config.put("processor.color.spectrum", this.spectrumColorPicker.getPicker().getColor());
      Config.put("processor.color.subline", this.sublineColorPicker.getPicker().getColor());
      Config.put("processor.color.csi", this.csiColorPicker.getPicker().getColor());
      Config.put("processor.color.processingtools", this.processingToolsColorPicker.getPicker().getColor());
      Config.put("processor.color.overlaylines", this.overlayLinesColorPicker.getPicker().getColor());
      boolean zoomEnabled = this.zoomCheckBox.isSelected();
      Config.put("processor.initial.zoom.enabled", zoomEnabled);

      // Asserts only run with -ea. Without it, the range value is read even if the field is
      // invalid.
      assert this.zoomRange.isValid();

      Range zoom = this.zoomRange.getValue();
      // Left and right are swapped relative to lower and upper. For example, a zoom range of 0.5
      // to 10 is stored as left 10 and right 0.5.
      double zoomLeft = zoom.upper();
      double zoomRight = zoom.lower();
      // The enabled flag is always written, but the bounds only when enabled. A disabled range
      // therefore keeps its previously stored bounds, which matches updateValidationState ignoring
      // bounds while a range is disabled.
      if(zoomEnabled) {
         Config.put("processor.initial.zoom.left", zoomLeft);
         Config.put("processor.initial.zoom.right", zoomRight);
      }

      // The zero-order checkbox controls the "right.phase" keys, and the first-order checkbox
      // further down controls the "left.phase" keys.
      boolean rightPhaseEnabled = this.zeroOrderPhaseCheckBox.isSelected();
      Config.put("processor.right.phase.enabled", rightPhaseEnabled);

      assert this.rightPhaseRange.isValid();

      Range rightPhase = this.rightPhaseRange.getValue();
      double rightLower = rightPhase.lower();
      double rightUpper = rightPhase.upper();
      if(rightPhaseEnabled) {
         Config.put("processor.right.phase.lowerbound", rightLower);
         Config.put("processor.right.phase.upperbound", rightUpper);
      }

      boolean leftPhaseEnabled = this.firstOrderPhaseCheckBox.isSelected();
      Config.put("processor.left.phase.enabled", leftPhaseEnabled);

      assert this.leftPhaseRange.isValid();

      Range leftPhase = this.leftPhaseRange.getValue();
      double leftLower = leftPhase.lower();
      double leftUpper = leftPhase.upper();
      if(leftPhaseEnabled) {
         Config.put("processor.left.phase.lowerbound", leftLower);
         Config.put("processor.left.phase.upperbound", leftUpper);
      }

      // The raw field text is stored. updateValidationState compares it to Config as text, not as
      // parsed ranges.
      Config.put("processor.water.detect.range", this.waterRangeField.getText());
      Config.put("processor.baseline.ignore.range", this.baselineRangeField.getText());
      Config.put("processor.recentfile.count", this.recentFileCount.getValue().intValue());
      boolean useStandardDir = this.documentDirChooser.useStandardProperty().get();
      Config.put("processor.documentdir.use.standard", useStandardDir);
      String standardDir = this.documentDirChooser.directoryProperty().get().toString();
      // As with the ranges, the directory is written only while the standard directory option is
      // on; otherwise the stored path is left as it was.
      if(useStandardDir) {
         Config.put("processor.documentdir.standard", standardDir);
      }

      Config.put("profiler.sc.ratio", this.scPeakRatioField.getValue().doubleValue());
      Config.put("profiler.alternate.phasing.algo", this.alternatePhasingCheckBox.isSelected());
      // Only the processed-spectra choice is stored. false means the raw FID radio is the selected
      // one.
      Config.put("profiler.import.jasonfiles.import.spectra", this.processedSpectraRadio.isSelected());
   }

   @Override
   public void releaseTabs() {
      // Listeners go first so that clearing content and disposing the chooser cannot trigger
      // updateValidationState.
      this.unbindListeners();
      this.documentDirChooser.dispose();
      Iterator tabIterator = this.tabPane.getTabs().iterator();

      while(tabIterator.hasNext()) {
         Tab tab = (Tab)tabIterator.next();
         tab.getContent().getParent().setVisible(true);
         // Detaching each tab's content before clearing the list drops the tabs' references to the
         // built node trees.
         tab.setContent(null);
      }

      this.tabPane.getTabs().clear();
   }

   @Override
   protected void loadSettings() {
      // onAction handlers do not fire on programmatic setSelected. The text listeners do fire when
      // the range fields get new values, so updateValidationState runs repeatedly on partly loaded
      // fields; the call at the end recomputes from the complete set.
      this.spectrumLineCheckBox.setSelected(Config.getBoolean("processor.show.specline"));
      this.sublineCheckBox.setSelected(Config.getBoolean("processor.show.subline"));
      this.spectrumColorPicker.getPicker().setColor(Config.getColor("processor.color.spectrum"));
      this.sublineColorPicker.getPicker().setColor(Config.getColor("processor.color.subline"));
      this.csiColorPicker.getPicker().setColor(Config.getColor("processor.color.csi"));
      this.processingToolsColorPicker.getPicker().setColor(Config.getColor("processor.color.processingtools"));
      this.overlayLinesColorPicker.getPicker().setColor(Config.getColor("processor.color.overlaylines"));
      this.zoomCheckBox.setSelected(Config.getBoolean("processor.initial.zoom.enabled"));
      double zoomLeft = Config.getDouble("processor.initial.zoom.left");
      double zoomRight = Config.getDouble("processor.initial.zoom.right");
      // The stored left edge, which saveSettings wrote from the range's upper bound, is passed
      // first.
      this.zoomRange.setValue(new Range(zoomLeft, zoomRight));
      this.zeroOrderPhaseCheckBox.setSelected(Config.getBoolean("processor.right.phase.enabled"));
      double rightLower = Config.getDouble("processor.right.phase.lowerbound");
      double rightUpper = Config.getDouble("processor.right.phase.upperbound");
      this.rightPhaseRange.setValue(new Range(rightLower, rightUpper));
      this.firstOrderPhaseCheckBox.setSelected(Config.getBoolean("processor.left.phase.enabled"));
      double leftLower = Config.getDouble("processor.left.phase.lowerbound");
      double leftUpper = Config.getDouble("processor.left.phase.upperbound");
      this.leftPhaseRange.setValue(new Range(leftLower, leftUpper));
      this.waterRangeField.setText(Config.getString("processor.water.detect.range"));
      this.baselineRangeField.setText(Config.getString("processor.baseline.ignore.range"));
      int recentCount = Config.getInt("processor.recentfile.count");
      // out-of-range stored counts fall back to the default of 5
      if(recentCount > 10 || recentCount < 1) {
         recentCount = 5;
      }

      this.recentFileCount.setValue(Integer.valueOf(recentCount));
      this.documentDirChooser.useStandardProperty().set(Config.getBoolean("processor.documentdir.use.standard"));
      // The empty varargs array means the stored string is the whole path. Files.isDirectory is
      // false for a missing path or a plain file; for example, a deleted folder falls back to
      // DEFAULT_STANDARD_DOCDIR.
      Path documentDir = Paths.get(Config.getString("processor.documentdir.standard"), new String[0]);
      if(!Files.isDirectory(documentDir)) {
         documentDir = Paths.get(DefaultSettings.DEFAULT_STANDARD_DOCDIR, new String[0]);
      }

      this.documentDirChooser.directoryProperty().set(documentDir);
      this.scPeakRatioField.setValue(Double.valueOf(Config.getDouble("profiler.sc.ratio")));
      this.alternatePhasingCheckBox.setSelected(Config.getBoolean("profiler.alternate.phasing.algo"));
      // A single recompute after all fields are set yields the modified flag and colors for the
      // fully loaded state.
      this.updateValidationState();
   }

   /**
    * Lays out four tabs: graph colors and zoom, recent files and document directory, the import
    * choice, and the phase, range and ratio parameters. The padding loop at the end depends on
    * every tab's content being a VBox.
    */
   private void buildTabs() {
      GridPane graphColorsGrid = new GridPane();
      graphColorsGrid.setHgap(LayoutScale.scale(0.75D));
      graphColorsGrid.setVgap(LayoutScale.scale(1.0D));
      graphColorsGrid.setAlignment(Pos.BASELINE_LEFT);
      graphColorsGrid.add(this.spectrumLineCheckBox, 0, 0);
      graphColorsGrid.add(this.spectrumColorPicker, 1, 0);
      graphColorsGrid.add(this.sublineCheckBox, 0, 1);
      graphColorsGrid.add(this.sublineColorPicker, 1, 1);
      GridPane lineColorsGrid = new GridPane();
      lineColorsGrid.setHgap(LayoutScale.scale(0.75D));
      lineColorsGrid.setVgap(LayoutScale.scale(1.0D));
      lineColorsGrid.setAlignment(Pos.BASELINE_LEFT);
      lineColorsGrid.add(new Label(Messages.processorCSILineLabel$), 0, 0);
      lineColorsGrid.add(this.csiColorPicker, 1, 0);
      lineColorsGrid.add(new Label(Messages.processorOverlayLinesLabel$), 0, 1);
      lineColorsGrid.add(this.overlayLinesColorPicker, 1, 1);
      lineColorsGrid.add(new Label(Messages.processorProcessingToolsLabel$), 0, 2);
      lineColorsGrid.add(this.processingToolsColorPicker, 1, 2);
      HBox colorsBox = new HBox(new Node[]{graphColorsGrid, lineColorsGrid});
      HBox.setHgrow(graphColorsGrid, Priority.ALWAYS);
      HBox.setHgrow(lineColorsGrid, Priority.ALWAYS);
      // Puts the zoom checkbox next to the range it enables.
      HBox zoomBox = new HBox(LayoutScale.scale(1.0D), new Node[]{this.zoomCheckBox, this.zoomRange});
      zoomBox.setAlignment(Pos.BASELINE_LEFT);
      VBox graphContent = new VBox(LayoutScale.scale(2.0D), new Node[]{colorsBox, zoomBox});
      StackPane recentFilesLabelPane = new StackPane(new Node[]{new Label(Messages.processorRecentFilesLabelText$)});
      recentFilesLabelPane.setAlignment(Pos.BASELINE_LEFT);
      StackPane recentFilesCountPane = new StackPane(new Node[]{this.recentFileCount});
      recentFilesCountPane.setAlignment(Pos.BASELINE_LEFT);
      HBox.setHgrow(recentFilesLabelPane, Priority.ALWAYS);
      HBox.setHgrow(recentFilesCountPane, Priority.ALWAYS);
      HBox recentFilesBox = new HBox(new Node[]{recentFilesLabelPane, recentFilesCountPane});
      recentFilesBox.setAlignment(Pos.BASELINE_LEFT);
      VBox fileContent = new VBox(LayoutScale.scale(1.0D), new Node[]{recentFilesBox, this.documentDirChooser});
      GridPane importGrid = new GridPane();
      importGrid.setHgap(LayoutScale.scale(2.25D));
      importGrid.setVgap(LayoutScale.scale(2.25D));
      importGrid.setAlignment(Pos.BASELINE_LEFT);
      Label jeolLabel = new Label(Messages.processorJEOLFilesImportLabel$);
      HBox jeolBox = new HBox(LayoutScale.scale(1.0D), new Node[]{jeolLabel, this.rawFidRadio, this.processedSpectraRadio});
      // The toggle group makes the two radios exclusive. Selecting raw first and then applying the
      // stored flag leaves exactly one selected: stored true selects processed and deselects raw,
      // while stored false leaves raw selected. This choice is read from Config here, at build
      // time.
      ToggleGroup jeolGroup = new ToggleGroup();
      this.rawFidRadio.setToggleGroup(jeolGroup);
      this.processedSpectraRadio.setToggleGroup(jeolGroup);
      importGrid.add(jeolBox, 0, 0);
      this.rawFidRadio.setSelected(true);
      this.processedSpectraRadio.setSelected(Config.getBoolean("profiler.import.jasonfiles.import.spectra"));
      Image helpIcon = ImageLoader.load("/graphics/icons/common/24x24/help.png");
      // Inline CSS shared by the three help tooltips.
      String tooltipStyle = "\n    -fx-border-width: 5px;\n    -fx-font-size: 14px ;\n    -fx-background-radius: 4;\n    -fx-border-radius: 4;\n";
      this.scPeakRatioLabel.setGraphic(new ImageView(helpIcon));
      Tooltip scPeakRatioTooltip = new StyledTooltip(Messages.processorSCpeakRatioTip$);
      scPeakRatioTooltip.setText(Messages.processorSCpeakRatioTip$);
      scPeakRatioTooltip.setStyle(tooltipStyle);
      this.scPeakRatioLabel.setTooltip(scPeakRatioTooltip);
      GridPane parameterGrid = new GridPane();
      parameterGrid.setHgap(LayoutScale.scale(2.25D));
      parameterGrid.setVgap(LayoutScale.scale(2.25D));
      parameterGrid.setAlignment(Pos.BASELINE_LEFT);
      HBox zeroOrderBox = new HBox(LayoutScale.scale(1.0D), new Node[]{this.zeroOrderPhaseCheckBox, this.rightPhaseRange});
      HBox firstOrderBox = new HBox(LayoutScale.scale(1.0D), new Node[]{this.firstOrderPhaseCheckBox, this.leftPhaseRange});
      firstOrderBox.setAlignment(Pos.BASELINE_LEFT);
      parameterGrid.add(zeroOrderBox, 0, 0);
      parameterGrid.add(firstOrderBox, 0, 1);
      // Both list fields start with no ranges and an EMPTY default; their text comes from Config
      // in loadSettings.
      Range defaultRange = Range.EMPTY;
      Range[] waterRanges = new Range[0];
      this.waterRangeField = new RangeListField(waterRanges, defaultRange);
      Label waterLabel = new Label(Messages.processorWaterRangeLabel$);
      waterLabel.setGraphic(new ImageView(helpIcon));
      Tooltip waterTooltip = new StyledTooltip();
      waterTooltip.setText(Messages.processorWaterRangeTip$);
      waterTooltip.setStyle(tooltipStyle);
      waterLabel.setTooltip(waterTooltip);
      HBox waterBox = new HBox(LayoutScale.scale(0.5D), new Node[]{waterLabel, this.waterRangeField});
      waterBox.setAlignment(Pos.CENTER_LEFT);
      parameterGrid.add(waterBox, 0, 2);
      Range[] baselineRanges = new Range[0];
      this.baselineRangeField = new RangeListField(baselineRanges, defaultRange);
      Label baselineLabel = new Label(Messages.processorBaselineRangeLabel$);
      baselineLabel.setGraphic(new ImageView(helpIcon));
      Tooltip baselineTooltip = new StyledTooltip();
      baselineTooltip.setText(Messages.processorBaselineRangeTip$);
      baselineTooltip.setStyle(tooltipStyle);
      baselineLabel.setTooltip(baselineTooltip);
      HBox baselineBox = new HBox(LayoutScale.scale(0.5D), new Node[]{baselineLabel, this.baselineRangeField});
      baselineBox.setAlignment(Pos.CENTER_LEFT);
      parameterGrid.add(baselineBox, 0, 3);
      HBox scPeakRatioBox = new HBox(LayoutScale.scale(0.5D), new Node[]{this.scPeakRatioLabel, this.scPeakRatioField});
      parameterGrid.add(scPeakRatioBox, 0, 4);
      // The alternate phasing checkbox is shown only when experimental features are active, yet it
      // is still saved and compared in every case.
      if(Activation.getInstance().isExperimentalEnabled()) {
         parameterGrid.add(this.alternatePhasingCheckBox, 0, 5);
      }

      // Tabs cannot be closed, so the four tabs stay present until releaseTabs clears them.
      this.tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
      this.tabPane.getStyleClass().add("floating");
      Tab graphTab = new Tab(Messages.processorGraphPanelTitle$, new VBox(new Node[]{graphContent}));
      Tab fileTab = new Tab(Messages.processorFilePanelTitle$, new VBox(new Node[]{fileContent}));
      Tab parameterTab = new Tab(Messages.processorParameterTitle$, new VBox(new Node[]{parameterGrid}));
      Tab importTab = new Tab(Messages.processorImportTitle$, new VBox(new Node[]{importGrid}));
      // Tabs appear in the order graph, file, import, parameter, which differs from the order they
      // were created in.
      this.tabPane.getTabs().add(graphTab);
      this.tabPane.getTabs().add(fileTab);
      this.tabPane.getTabs().add(importTab);
      this.tabPane.getTabs().add(parameterTab);
      Insets padding = new Insets(LayoutScale.scale(3.0D), LayoutScale.scale(3.0D), LayoutScale.scale(3.0D), LayoutScale.scale(3.0D));
      // The cast below holds because each Tab above was created with VBox content. A tab with any
      // other content would cause a ClassCastException.
      Iterator tabIterator = this.tabPane.getTabs().iterator();

      while(tabIterator.hasNext()) {
         Tab tab = (Tab)tabIterator.next();
         ((VBox)tab.getContent()).setPadding(padding);
      }

      // The tab pane is the panel's only child added here.
      this.getChildren().addAll(new Node[]{this.tabPane});
   }

   /**
    * Validates the inputs and marks the page as modified when any value differs from the stored settings.
    */
   private void updateValidationState() {
      ValidationState state = this.getContext().getValidationState();
      PreferencesView view = this.getContext().getView();
      // These defaults mean "no difference". When the view is null or a field is invalid, the
      // range and text comparisons below count as unchanged.
      boolean zoomChanged = false;
      boolean leftPhaseChanged = false;
      boolean rightPhaseChanged = false;
      boolean waterRangeUnchanged = true;
      boolean baselineRangeUnchanged = true;
      boolean valid = true;
      // With no view, the field checks are skipped entirely. valid stays true and only the plain
      // setting comparisons decide the modified flag.
      if(view != null) {
         String source = this.getClass().getSimpleName();
         // The page is marked invalid up front, and only the final else branch clears it. Every
         // error branch therefore leaves it set.
         state.setInvalid(true, source);
         ValidationResult zoomValidation = this.zoomRange.getValidation();
         ValidationResult leftPhaseValidation = this.leftPhaseRange.getValidation();
         ValidationResult rightPhaseValidation = this.rightPhaseRange.getValidation();
         // Only the first failing field reports, in the order SC ratio, zoom, left phase, right
         // phase, water, baseline. For example, if zoom and water are both invalid, only the zoom
         // message shows.
         if(!this.scPeakRatioField.isValid()) {
            valid = false;
            state.setMessage(new StatusMessage(this.scPeakRatioField.getErrorMessage(false), Severity.ERR));
         } else if(!zoomValidation.isValid()) {
            valid = false;
            String zoomError = this.zoomRange.getErrorMessage(false);
            state.setMessage(new StatusMessage(zoomError, Severity.ERR));
         } else if(!leftPhaseValidation.isValid()) {
            valid = false;
            String leftPhaseError = this.leftPhaseRange.getErrorMessage(false);
            state.setMessage(new StatusMessage(leftPhaseError, Severity.ERR));
         } else if(!rightPhaseValidation.isValid()) {
            valid = false;
            String rightPhaseError = this.rightPhaseRange.getErrorMessage(false);
            state.setMessage(new StatusMessage(rightPhaseError, Severity.ERR));
         } else if(!this.waterRangeField.isValid()) {
            valid = false;
            state.setMessage(new StatusMessage(this.waterRangeField.getErrorMessage(false), Severity.ERR));
         } else if(!this.baselineRangeField.isValid()) {
            valid = false;
            state.setMessage(new StatusMessage(this.baselineRangeField.getErrorMessage(false), Severity.ERR));
         } else {
            // All fields passed, so the message and the invalid mark for this source are cleared
            // before comparing values.
            state.setMessage(null);
            state.setInvalid(false, source);
            Range zoom = this.zoomRange.getValue();
            // This uses the same upper-to-left swap as saveSettings, so the comparison lines up
            // with the stored left and right keys.
            double zoomLeft = zoom.upper();
            double zoomRight = zoom.lower();
            // This is an exact double comparison. Any text that parses to the same double as the
            // stored value counts as unchanged.
            boolean zoomLeftChanged = zoomLeft != Config.getDouble("processor.initial.zoom.left");
            boolean zoomRightChanged = zoomRight != Config.getDouble("processor.initial.zoom.right");
            zoomChanged = zoomLeftChanged || zoomRightChanged;
            Range leftPhase = this.leftPhaseRange.getValue();
            double leftLower = leftPhase.lower();
            double leftUpper = leftPhase.upper();
            boolean leftLowerChanged = leftLower != Config.getDouble("processor.left.phase.lowerbound");
            boolean leftUpperChanged = leftUpper != Config.getDouble("processor.left.phase.upperbound");
            leftPhaseChanged = leftLowerChanged || leftUpperChanged;
            Range rightPhase = this.rightPhaseRange.getValue();
            double rightLower = rightPhase.lower();
            double rightUpper = rightPhase.upper();
            boolean rightLowerChanged = rightLower != Config.getDouble("processor.right.phase.lowerbound");
            boolean rightUpperChanged = rightUpper != Config.getDouble("processor.right.phase.upperbound");
            rightPhaseChanged = rightLowerChanged || rightUpperChanged;
            // This is a plain text comparison, so the same ranges written with different spacing
            // count as a change.
            waterRangeUnchanged = this.waterRangeField.getText().equals(Config.getString("processor.water.detect.range"));
            baselineRangeUnchanged = this.baselineRangeField.getText().equals(Config.getString("processor.baseline.ignore.range"));
         }
      }

      // The modified flag and color set are only updated when all fields are valid; with invalid
      // input the previous modified flag stays.
      if(valid) {
         // The non-short-circuit & evaluates every comparison. Each enabled flag must match
         // Config, and its bounds count only while it is ticked. For example, with zoom unticked
         // both here and in Config, editing the zoom range still leaves the page unchanged. The
         // document directory follows the same rule.
         boolean unchanged = true & this.spectrumLineCheckBox.isSelected() == Config.getBoolean("processor.show.specline") & this.sublineCheckBox.isSelected() == Config.getBoolean("processor.show.subline") & this.spectrumColorPicker.getPicker().getColor().equals(Config.getColor("processor.color.spectrum")) & this.sublineColorPicker.getPicker().getColor().equals(Config.getColor("processor.color.subline")) & this.csiColorPicker.getPicker().getColor().equals(Config.getColor("processor.color.csi")) & this.processingToolsColorPicker.getPicker().getColor().equals(Config.getColor("processor.color.processingtools")) & this.overlayLinesColorPicker.getPicker().getColor().equals(Config.getColor("processor.color.overlaylines")) & this.zoomCheckBox.isSelected() == Config.getBoolean("processor.initial.zoom.enabled") & (!this.zoomCheckBox.isSelected() || !zoomChanged) & this.firstOrderPhaseCheckBox.isSelected() == Config.getBoolean("processor.left.phase.enabled") & (!this.firstOrderPhaseCheckBox.isSelected() || !leftPhaseChanged) & this.zeroOrderPhaseCheckBox.isSelected() == Config.getBoolean("processor.right.phase.enabled") & (!this.zeroOrderPhaseCheckBox.isSelected() || !rightPhaseChanged) & waterRangeUnchanged & baselineRangeUnchanged & this.recentFileCount.getValue().intValue() == Config.getInt("processor.recentfile.count") & this.documentDirChooser.useStandardProperty().get() == Config.getBoolean("processor.documentdir.use.standard") & (!this.documentDirChooser.useStandardProperty().get() || this.documentDirChooser.directoryProperty().get().toString().equals(Config.getString("processor.documentdir.standard"))) & this.scPeakRatioField.getValue().doubleValue() == Config.getDouble("profiler.sc.ratio") & this.alternatePhasingCheckBox.isSelected() == Config.getBoolean("profiler.alternate.phasing.algo") & this.processedSpectraRadio.isSelected() == Config.getBoolean("profiler.import.jasonfiles.import.spectra");
         // Modification is reported under the page name, while validity above is reported under
         // this class's simple name.
         state.setModified(!unchanged, PreferencePage.PROCESSOR.toString());
         // Clearing and refilling means colors no longer used by any picker drop out of every
         // picker's used-colors list.
         this.colorSet.clear();
         this.colorSet.add(this.spectrumColorPicker.getPicker().getColor());
         this.colorSet.add(this.sublineColorPicker.getPicker().getColor());
         this.colorSet.add(this.csiColorPicker.getPicker().getColor());
         this.colorSet.add(this.processingToolsColorPicker.getPicker().getColor());
         this.colorSet.add(this.overlayLinesColorPicker.getPicker().getColor());
      }

   }

   private void bindListeners() {
      // One handler serves every action source, so each click, selection or commit reruns the full
      // validation.
      ActionHandler actionHandler = (event) -> {
         this.updateValidationState();
      };
      this.spectrumLineCheckBox.setOnAction(actionHandler);
      this.sublineCheckBox.setOnAction(actionHandler);
      this.zoomCheckBox.setOnAction(actionHandler);
      this.firstOrderPhaseCheckBox.setOnAction(actionHandler);
      this.zeroOrderPhaseCheckBox.setOnAction(actionHandler);
      this.spectrumColorPicker.getPicker().setOnAction(actionHandler);
      this.sublineColorPicker.getPicker().setOnAction(actionHandler);
      this.csiColorPicker.getPicker().setOnAction(actionHandler);
      this.processingToolsColorPicker.getPicker().setOnAction(actionHandler);
      this.overlayLinesColorPicker.getPicker().setOnAction(actionHandler);
      this.recentFileCount.setOnAction(actionHandler);
      this.zoomRange.setOnAction(actionHandler);
      this.leftPhaseRange.setOnAction(actionHandler);
      this.rightPhaseRange.setOnAction(actionHandler);
      this.rawFidRadio.setOnAction(actionHandler);
      this.processedSpectraRadio.setOnAction(actionHandler);
      // Text listeners fire on every text change, including the programmatic ones made by
      // loadSettings.
      this.valueChangeListener = (observable, oldValue, newValue) -> {
         this.updateValidationState();
      };
      this.zoomRange.textProperty().addListener(this.valueChangeListener);
      this.leftPhaseRange.textProperty().addListener(this.valueChangeListener);
      this.rightPhaseRange.textProperty().addListener(this.valueChangeListener);
      this.waterRangeField.textProperty().addListener(this.valueChangeListener);
      this.baselineRangeField.textProperty().addListener(this.valueChangeListener);
      // The chooser's properties only need to signal that they changed; the current values are
      // read inside updateValidationState.
      this.invalidationListener = (observable) -> {
         this.updateValidationState();
      };
      this.documentDirChooser.useStandardProperty().addListener(this.invalidationListener);
      this.documentDirChooser.directoryProperty().addListener(this.invalidationListener);
      // The changed key is ignored. A change to any of the four listed color keys reloads every
      // field, which replaces any unsaved edits on this page.
      this.settingsListener = (key) -> {
         this.loadSettings();
      };
      // Only these four color keys are watched; changes to other processor keys do not reload the
      // panel.
      Config.addListener(this.settingsListener, new String[]{"processor.color.spectrum", "processor.color.processingtools", "processor.color.csi", "processor.color.subline"});
      this.scPeakRatioField.setOnAction(actionHandler);
      this.scPeakRatioField.textProperty().addListener(this.valueChangeListener);
      this.alternatePhasingCheckBox.setOnAction(actionHandler);
   }

   /**
    * Removes the same listener instances stored by bindListeners and clears action handlers by
    * setting them to null, including the Config listener that would otherwise keep reloading this
    * panel.
    */
   private void unbindListeners() {
      this.spectrumLineCheckBox.setOnAction(null);
      this.sublineCheckBox.setOnAction(null);
      this.zoomCheckBox.setOnAction(null);
      this.spectrumColorPicker.getPicker().setOnAction(null);
      this.sublineColorPicker.getPicker().setOnAction(null);
      this.csiColorPicker.getPicker().setOnAction(null);
      this.processingToolsColorPicker.getPicker().setOnAction(null);
      this.overlayLinesColorPicker.getPicker().setOnAction(null);
      this.recentFileCount.setOnAction(null);
      this.zoomRange.setOnAction(null);
      this.leftPhaseRange.setOnAction(null);
      this.rightPhaseRange.setOnAction(null);
      this.rawFidRadio.setOnAction(null);
      this.processedSpectraRadio.setOnAction(null);
      this.zoomRange.textProperty().removeListener(this.valueChangeListener);
      this.leftPhaseRange.textProperty().removeListener(this.valueChangeListener);
      this.rightPhaseRange.textProperty().removeListener(this.valueChangeListener);
      this.waterRangeField.textProperty().removeListener(this.valueChangeListener);
      this.baselineRangeField.textProperty().removeListener(this.valueChangeListener);
      this.documentDirChooser.useStandardProperty().removeListener(this.invalidationListener);
      this.documentDirChooser.directoryProperty().removeListener(this.invalidationListener);
      this.scPeakRatioField.setOnAction(null);
      this.scPeakRatioField.textProperty().removeListener(this.valueChangeListener);
      this.alternatePhasingCheckBox.setOnAction(null);
      Config.removeListener(this.settingsListener);
   }

}
