/*
 * Lets the user choose which compounds a batch edit targets: all profiled compounds, a reference
 * set, a library compound set, the compounds in a profiled CNX file, clusters in the selected ppm
 * region, or compounds selected in a table. Each radio button's action writes a compound source
 * into the shared BatchEditConfig model. Model changes of type COMPOUND_SRC or EDIT_OPERATION come
 * back through a listener that calls updateSummary, which recomputes the status message and
 * whether the page is valid. Loading a region or a profiled file runs as a PageTask: load does the
 * work and apply stores the result in the model. bindListeners runs in the constructor and
 * unbindListeners runs in detach.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.library.CompoundChangeListener;
import bratenia.ccma.spec.CompoundListener;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.spec.Keys;
import bratenia.ccma.core.model.library.LevelRegistry;
import bratenia.ccma.spec.LevelSpec;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.RegionClusters;
import bratenia.ccma.core.ui.controls.CompoundCombo;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.core.ui.panes.FileField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.file.ExtensionFilter;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.batch.wizard.BatchEditConfig.ChangeType;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.Strings2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

import org.apache.commons.lang3.Strings;

/**
 * A batch edit wizard page for setting the batch operation's compound source (i.e. its 
 * target(s)).
 */
public final class CompoundSourcePage extends ConfigurablePage<BatchEditConfig> {
  private final RadioButton allProfiledRadio = new RadioButton(Messages.batchEditWiz3allProfiledChoice$);
  private final RadioButton refCompsRadio = new RadioButton(Messages.batchEditWiz3refCompsChoice$);
  private final RadioButton compoundSetRadio = new RadioButton(Messages.batchEditWiz3compoundSetChoice$);
  private final RadioButton fromProfiledCnxRadio = new RadioButton(Messages.batchEditWiz3fromProfiledCNXChoice$);
  private final RadioButton fromRegionRadio = new RadioButton(Messages.batchEditWiz3fromCompoundsInSelRegionChoice$);
  private final RadioButton fromTableRadio = new RadioButton(Messages.batchEditWiz3fromCompoundTableChoice$);
  private final CheckBox transformsCheckBox = new CheckBox(Messages.batchEditWiz3transformsFromProfiledCheckboxTxt$);
  private final ComboBox<Integer> refCompsCombo = new ComboBox<Integer>();
  /**
   * Built in the constructor rather than inline because its extension filter is made from the
   * project's directory.
   */
  private final FileField profileFileField;
  /**
   * Filled by ProfiledLoadTask from the chosen file and cleared by updateSummary whenever the CNX
   * radio is not selected. They reach the model as ideal transforms only when the transforms
   * checkbox is also ticked.
   */
  private MetaProfile profiledFit = null;
  private Spectrum profiledSpectrum = null;
  private final CompoundCombo compoundCombo = new CompoundCombo();
  /**
   * Kept in fields so unbindListeners can remove exactly the instances that bindListeners
   * registered.
   */
  private ModelListener editOperationListener;
  private PageListener refreshListener;
  private CompoundListener libraryListener;
  private BatchContext project;
  /**
   * The ppm and selection flags are read only in the constructor, so the region and table choices
   * reflect the selection as it was when the page was built.
   */
  private boolean hasPpm;
  private Range ppmRange;
  private boolean hasSelectedCompounds;

  public CompoundSourcePage(BatchContext proj, PageHost<BatchEditConfig> aHost, SortedSet<Integer> refCompSizes) {
    super("chooseCompSource", aHost, Messages.batchEditWiz3Summary$);
    // Throws NullPointerException when proj is null, before any control is set up.
    Preconditions.checkNotNull(proj);
    project = proj;
    
    ExtensionFilter compatibleFileFilter = new ExtensionFilter(proj.getDirectory());
    compatibleFileFilter.extensions().add(ExtensionFilter.PROFILE_EXTENSION);
    profileFileField = new FileField(null, compatibleFileFilter, FileField.Mode.FILE_OPEN);
    
    ToggleGroup tgroup = new ToggleGroup();
    // A single toggle group allows at most one source radio to be selected. Each dependent control
    // below is bound to be enabled only while its own radio is selected. The compound set radio is
    // disabled while the combo has no items.
    tgroup.getToggles().addAll(allProfiledRadio, refCompsRadio, compoundSetRadio, fromProfiledCnxRadio, fromRegionRadio, fromTableRadio);
    profileFileField.disableProperty().bind(Bindings.not(fromProfiledCnxRadio.selectedProperty()));
    transformsCheckBox.disableProperty().bind(Bindings.not(fromProfiledCnxRadio.selectedProperty()));
    transformsCheckBox.setSelected(false);
    refCompsCombo.disableProperty().bind(Bindings.not(refCompsRadio.selectedProperty()));
    compoundCombo.disableProperty().bind(Bindings.not(compoundSetRadio.selectedProperty()));
    compoundSetRadio.disableProperty().bind(Bindings.isEmpty(compoundCombo.getItems()));
    // A non-null PPM range enables the region choice and supplies the numbers shown in its label.
    hasPpm = proj.getSelection().getRange(RangeUnit.PPM) != null;
    if (hasPpm) {
      ppmRange = proj.getSelection().getRange(RangeUnit.PPM);
    }
    hasSelectedCompounds = !proj.getSelection().getSelectedCompounds().isEmpty();
    // Fills the compound combo before the listeners are bound, so choosing the first item here
    // writes nothing to the model.
    refreshCompoundList();

    refCompsCombo.setMinWidth(LayoutScale.scale(6));
    // Items are shown through a message format. Text never converts back, because fromString
    // always yields null, so values come only from the item list.
    refCompsCombo.setConverter(new StringConverter<Integer>() {

      public String toText(Integer ival) {
        return Messages.printf(Messages.batchEditWiz3refCompsComboText$,ival);
      }

      public Integer toInteger(String text) {
        return null;
      }

      @Override
      public Integer fromString(String text) {
        return toInteger(text);
      }

      @Override
      public String toString(Integer ival) {
        return toText(ival);
      }

    });
    // The sizes come from a SortedSet, so the items are in ascending order and the last item is
    // the largest.
    refCompsCombo.getItems().setAll(refCompSizes);
    if(!refCompsCombo.getItems().isEmpty()) {
      int lastRefFreq = Config.getInt("profiler.batchedit.reffreq");
      // Picks the initial reference size. The remembered size is used if it is still offered.
      // Otherwise the largest installed size is used, and failing that, the largest size. Example:
      // sizes {100, 400, 600}, saved 500, and only 400 installed: 500 is not offered, 600 is not
      // found, so 400 is chosen. With nothing installed, 600 is chosen.
      Integer bestFreq = null;
      if(refCompsCombo.getItems().contains(lastRefFreq))
        bestFreq = lastRefFreq;
      LevelRegistry registry = CompoundRegistry.current();
      if(bestFreq == null) {
        // prefer the largest reference set that is installed
        for(int i=refCompsCombo.getItems().size()-1;i>=0;i--) {
          int freq = refCompsCombo.getItems().get(i);
          LevelSpec level = registry.find(freq);
          if(level != null) {
            bestFreq = freq;
            break;
          }
        }
        if(bestFreq == null)
          bestFreq = refCompsCombo.getItems().get(refCompsCombo.getItems().size()-1);
      }
      refCompsCombo.setValue(bestFreq);
    }
        
    // Bound after the initial combo value is set, so that setValue does not reach the model
    // through the combo's action handler.
    bindListeners();
    updateSummary();
  }

  @Override
  protected void detach() {
    // The reference size is remembered only when the wizard finishes rather than being cancelled,
    // and only when the reference radio is the chosen source.
    if(!getHost().isCancelled()) {
      if(refCompsRadio.isSelected())
        Config.put("profiler.batchedit.reffreq", refCompsCombo.getValue());
    }
    unbindListeners();
  }

  @Override
  protected void startLoad() {
    super.startLoad();
    Operation op = getHost().getModel().getOperation();
    // With no toggle selected yet, a default is chosen from the operation. fire() selects the
    // radio and also runs its action handler, so the matching source is written into the model.
    if(allProfiledRadio.getToggleGroup().getSelectedToggle() == null) {
      switch(op) {
      case AUTO_FIT:
      case SCALE_CONC:
      case LINEAR_FIT:
      case SNAP_COMPOUNDS:
        allProfiledRadio.fire();
        break;
      default:
        fromProfiledCnxRadio.fire();
      } 
    }
    
    GridPane gridPane;
    // On later calls the grid from the first call is reused. It is emptied and refilled so the
    // layout matches the current operation, since the transforms checkbox appears only for
    // LEGACYAUTO_FIT.
    if(!getChildren().isEmpty()) {
      gridPane = (GridPane) getChildren().get(0);
      gridPane.getChildren().clear();
    } else {
      gridPane = new GridPane();
      gridPane.setHgap(LayoutScale.scale(1.0));
      gridPane.setVgap(LayoutScale.scale(2.5));
      gridPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
      getChildren().add(gridPane);
    }
    compoundSetRadio.setMinWidth(Double.NEGATIVE_INFINITY);
    compoundCombo.setMinWidth(LayoutScale.scale(14));
    Pane refCompBox;
    // A node can have only one parent. After the first call the radio still sits in the HBox built
    // then, even though the grid was cleared, so that HBox is reused.
    if(refCompsRadio.getParent() == null) {
      refCompBox = new HBox(LayoutScale.scale(1.0),refCompsRadio,refCompsCombo);
      ((HBox) refCompBox).setAlignment(Pos.BASELINE_LEFT);
      refCompBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    } else {
      refCompBox = (Pane) refCompsRadio.getParent();
    }
    
    // Every row spans both columns except the compound set row, which puts the radio in column 0
    // and the combo in column 1. The negative top margins pull the file field and checkbox up
    // under the CNX radio and indent them.
    int rowIndex = 0;
    gridPane.add(allProfiledRadio, 0, rowIndex++, 2, 1);
    gridPane.add(fromProfiledCnxRadio, 0, rowIndex++, 2, 1);
    GridPane.setMargin(profileFileField, new Insets(-LayoutScale.scale(1.5),0,0,LayoutScale.scale(2.0)));
    gridPane.add(profileFileField, 0, rowIndex++, 2, 1);
    GridPane.setMargin(transformsCheckBox, new Insets(-LayoutScale.scale(1.5),0,0,LayoutScale.scale(2.0)));
    // For other operations the checkbox is not shown, but its checked state is kept and is still
    // read by updateSummary.
    if(op == Operation.LEGACYAUTO_FIT)
      gridPane.add(transformsCheckBox, 0, rowIndex++, 2, 1);
    gridPane.add(refCompBox, 0, rowIndex++, 2, 1);
    gridPane.add(compoundSetRadio, 0, rowIndex);
    gridPane.add(compoundCombo, 1, rowIndex++);
    gridPane.add(fromRegionRadio, 0, rowIndex++, 2, 1);
    gridPane.add(fromTableRadio, 0, rowIndex, 2, 1);
    gridPane.setPadding(new Insets(0.0,LayoutScale.scale(2.0),0,LayoutScale.scale(2.0)));
    updateSummary();
    
  }
  
  // falls back to a placeholder set when the chosen reference set isn't installed
  private CompoundSet currentRefComp() {
    CompoundSet refComp = CompoundRegistry.current().find(refCompsCombo.getValue());
    // The placeholder keeps the requested size, so updateSummary can name it in the install
    // message and still treat the page as valid.
    return refComp != null ? refComp : new BatchEditConfig.MissingCompoundSet(refCompsCombo.getValue());
  }
  
  private void bindListeners() {
    final BatchEditConfig model = getHost().getModel();
    
    // Handler shared by four radios: it maps the selected radio to a source. Choosing all profiled
    // also clears any explicit compound list. The CNX radio sets EMPTY_MP_SET as a placeholder
    // until ProfiledLoadTask supplies the real set.
    ActionHandler srcListener = event -> {
      if(allProfiledRadio.isSelected()) {
        model.setCompoundSrc(BatchEditConfig.ALL_PROFILED);
        model.setCompounds(Collections.<ClusterKey>emptySet());
      } else if(refCompsRadio.isSelected()) {
        model.setCompoundSrc(currentRefComp());
      } else if(compoundSetRadio.isSelected()) {
        model.setCompoundSrc(compoundCombo.getValue());
      } else if(fromProfiledCnxRadio.isSelected()) {
        model.setCompoundSrc(BatchEditConfig.EMPTY_MP_SET);
      } else {
        model.setCompoundSrc(BatchEditConfig.EMPTY_REGION_SET);
      }
    };
    allProfiledRadio.setOnAction(srcListener);
    refCompsRadio.setOnAction(srcListener);
    compoundSetRadio.setOnAction(srcListener);
    fromProfiledCnxRadio.setOnAction(srcListener);

    // The region radio does not set a source directly. It runs RegionLoadTask through the host's
    // task runner, and the task's apply step writes the region set.
    fromRegionRadio.setOnAction(e -> getHost().getTaskRunner().run(new RegionLoadTask()));

    fromTableRadio.setOnAction(e -> {
      // Builds a source right away from the compounds currently selected in the project.
      model.setCompoundSrc(BatchEditConfig.newCompoundTableSet(project.getSelection().getSelectedCompounds()));                      
    });
    
    profileFileField.setOnAction(e -> getHost().getTaskRunner().run(new ProfiledLoadTask()));
    
    // The checkbox only triggers updateSummary, which pushes the loaded profile's transforms into
    // the model or clears them.
    transformsCheckBox.setOnAction(e -> {
      updateSummary();
    });
    
    refCompsCombo.setOnAction(e -> {
      // Combo changes matter only while the combo's own radio is selected. Otherwise the model
      // keeps the source set by another radio.
      if(refCompsCombo.getValue() != null && refCompsRadio.isSelected()) {
        model.setCompoundSrc(currentRefComp());
      }
    });
    compoundCombo.setOnAction(e -> {
      if(compoundCombo.getValue() != null && compoundSetRadio.isSelected())
        model.setCompoundSrc(compoundCombo.getValue());
    });
    editOperationListener = change -> {
      // When the operation changes, the default radio for it is selected. The isSelected guards
      // prevent re-firing a radio that is already chosen. Re-firing the CNX radio would put
      // EMPTY_MP_SET back over a set already loaded from a file.
      if(ChangeType.EDIT_OPERATION.equals(change)) {
        Operation op = model.getOperation();
        if(EnumSet.of(Operation.AUTO_FIT, Operation.SCALE_CONC, Operation.LINEAR_FIT, Operation.SNAP_COMPOUNDS, Operation.DELETE_PROFILES).contains(op)) {
          if(!allProfiledRadio.isSelected())
            allProfiledRadio.fire();
        } else {
          if(!fromProfiledCnxRadio.isSelected())
            fromProfiledCnxRadio.fire();
        }
      }
      updateSummary();
    };
    // Receives only these two change types. Both end in updateSummary.
    model.addListener(editOperationListener, ChangeType.COMPOUND_SRC, ChangeType.EDIT_OPERATION);
    
    refreshListener = new PageListener() {
      @Override
      public void onChange() {
        updateSummary();
      }
    };
    addPageListener(refreshListener);
    libraryListener = new CompoundChangeListener() {
      @Override
      public void onCompoundChanged(CompoundSet cset,String fname) {
        // Only changes to LevelSpec sets rebuild the combo. Other library changes are ignored.
        if(cset instanceof LevelSpec)
          refreshCompoundList();
      }
    };
    CompoundRegistry.current().addListener(libraryListener);
  }
  
  private void unbindListeners() {
    // Clears every handler set by bindListeners and removes the three registered listeners, so the
    // page's controls stop writing to the model.
    allProfiledRadio.setOnAction(null);
    transformsCheckBox.setOnAction(null);
    refCompsRadio.setOnAction(null);
    compoundSetRadio.setOnAction(null);
    fromProfiledCnxRadio.setOnAction(null);
    fromRegionRadio.setOnAction(null);
    fromTableRadio.setOnAction(null);
    refCompsCombo.setOnAction(null);
    compoundCombo.setOnAction(null);
    profileFileField.setOnAction(null);
    getHost().getModel().removeListener(editOperationListener);
    removePageListener(refreshListener);
    CompoundRegistry.current().removeListener(libraryListener);
  }
  
  private void refreshCompoundList() {
    LevelRegistry reg = CompoundRegistry.current();
    // For each index from Keys.indexes(true), the matching level spec is looked up in the registry
    // and converted into a combo item. The items are replaced as a whole and the first one is
    // selected. Once listeners are bound, that selection reaches the model only while the compound
    // set radio is selected.
    Set<Integer> indexes = Keys.indexes(true);
    List<CompoundSet> list = new ArrayList<>();
    for(Integer index : indexes) {
      LevelSpec set = reg.find(index);
      list.add(set.toCompoundSet());
    }
    compoundCombo.items().setAll(list);
    if(!compoundCombo.getItems().isEmpty())
      compoundCombo.setValue(compoundCombo.getItems().get(0));
  }
  
  private void updateSummary() {
    BatchEditConfig model = getHost().getModel();
    // DELETE_PROFILES disables choosing a source.
    setSourceEnabled(model.getOperation() != Operation.DELETE_PROFILES);
    CompoundSet source = model.getCompoundSrc();
    boolean isAll = model.isCompoundSrcAll();
    
    fromRegionRadio.setDisable(!hasPpm);
    if(hasPpm) {
      // Shows the range with two decimals. For example, a range of 0.5 to 4.25 reads "(0.50 to
      // 4.25 ppm)".
      fromRegionRadio.setText(String.format("Clusters present in selected region (%.2f to %.2f ppm).",ppmRange.min(),ppmRange.max()));
    }
    if(hasSelectedCompounds) {
      fromTableRadio.setText(Messages.batchEditWiz3fromCompoundTableChoice$ + "("+project.getSelection().getSelectedCompounds().size()+")");
    }
    fromTableRadio.setDisable(!hasSelectedCompounds);
    
    // Leaving the CNX source drops the chosen file and the loaded profile, so returning to it
    // requires picking the file again.
    if(!fromProfiledCnxRadio.isSelected()) {
      profileFileField.clear();
      profiledFit = null;
      profiledSpectrum = null;
    }
    // All three conditions must hold for transforms to be passed on. In every other case they are
    // reset to null, so transforms from an earlier file do not carry over.
    if(fromProfiledCnxRadio.isSelected() && transformsCheckBox.isSelected() && profiledFit != null) {
      model.setIdealTransformsMp(profiledFit);
      model.setIdealTransformsSpectrum(profiledSpectrum);
    } else {
      model.setIdealTransformsMp(null);
      model.setIdealTransformsSpectrum(null);
    }
    
    String startMsg = null;
    // Builds the first summary line from the operation. DELETE_PROFILES and IMPORT_PROFILE get an
    // empty line. An operation not listed here leaves startMsg null.
    switch(model.getOperation()) {
    case AUTO_FIT:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3FitSummaryString$);
      break;
    case SCALE_CONC:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3ScaleSummaryString$);
      break;
    case LINEAR_FIT:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3FitSummaryString$);
      break;
    case SNAP_COMPOUNDS:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3SnapSummaryString$);
      break;
    case LEGACYAUTO_FIT:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3FitSummaryString$);
      break;
    case STAR:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3StarSummaryString$);
      break;
    case CONC_LOCKS:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3ConcLockSummaryString$);
      break;
    case PEAK_ANNOTATIONS:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3PeakAnnotationsSummaryString$);
      break;
    case PIN:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3PinSummaryString$);
      break;
    case COLOR:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3ColorSummaryString$);
      break;
    case CLEAR:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3ClearSummaryString$);
      break;
    case DELETE_PROFILES:
      startMsg = "";
      break;
    case AUTOMATIC_PH:
      startMsg = Messages.printf(Messages.batchEditWiz3Summary$,Messages.batchEditWiz3PhSummaryString$);
      break;
    case IMPORT_PROFILE:
      startMsg = "";
      break;
    }
    changeSummary(startMsg);
    
    // The keys resolved from the source drive both the status message and the validity check
    // below.
    Set<Integer> found = CompoundRegistry.keys().keysOf(source, true);
    StatusMessage status = null;

    boolean isMissingRefComp = source instanceof BatchEditConfig.MissingCompoundSet;
    
    // While a task is running, no status is set, so setMessage receives null.
    if(!isBusy()) {
      // EMPTY_MP_SET with a file chosen means the file was read but had no profiles, since
      // ProfiledLoadTask keeps that placeholder in that case. With no file chosen, the user only
      // gets a prompt.
      if(source == BatchEditConfig.EMPTY_MP_SET) {
        if(profileFileField.getFile() != null) {
          status = new StatusMessage(Messages.batchEditWiz3badProfiledCNXMsg$, Severity.ERR);
        } else {
          status = new StatusMessage(Messages.batchEditWiz3chooseProfiledCNXMsg$, Severity.INFO);
        }
      } else if(found.isEmpty()) {
        if(model.isCompoundSrcMp()) {
          status = new StatusMessage(Messages.batchEditWiz3noProfiledCompsMsg$, Severity.ERR);
        } else if(model.isCompoundSrcRegion()) {
          status = new StatusMessage(Messages.batchEditWiz3noCompoundsInRegionMsg$, Severity.ERR);
        } else if(isMissingRefComp) {
          status = new StatusMessage(Messages.printf(Messages.batchEditWiz3RefCompsToInstallMsg$,refCompsCombo.getValue()), Severity.OK);
        } else if(!isAll) {
          status = new StatusMessage(Messages.batchEditWiz3emptyCompSetMsg$, Severity.ERR);
        }
      } else {
        // Warns when the profiled source file is also one of the batch's own CNX files. Automatic
        // pH operations are exempt from this warning.
        boolean cnxoverlap = model.isCompoundSrcMp() && model.getCnxFiles().contains(profileFileField.getFile());
        if(cnxoverlap && model.getOperation() != Operation.AUTOMATIC_PH) {
          status = new StatusMessage(Messages.batchEditWiz3ProfiledInBatchOperationMsg$, Severity.WARN);
        } else {
          int num = found.size();
          // One compound uses the singular text and more than one uses the plural. For example, 3
          // found gives the plural message with 3.
          status = new StatusMessage(Messages.printf(Messages.pluralize(Messages.batchEditWiz3NumCompsMsg$,num>1),num), Severity.OK);
        } 
      }
    }
    
    setMessage(status);
    // The page is valid for the all source, for a reference set not yet installed, or for any
    // source that resolves to at least one key.
    setValid(isAll || isMissingRefComp || !found.isEmpty());
  }
  
  /**
   * Starts with EMPTY_REGION_SET, so the model gets that placeholder if load never replaces it.
   * load finds the project's cluster keys for the selected region, and apply writes the resulting
   * set as the source.
   */
  private final class RegionLoadTask extends PageTask<BatchEditConfig> {

    private CompoundSet result = BatchEditConfig.EMPTY_REGION_SET;

    private RegionLoadTask() {
      super(CompoundSourcePage.this, SessionAction.NONE, false, false);
    }

    @Override
    protected void load() {
      Set<ClusterKey> keys = RegionClusters.getClusterKeys(project);
      result = BatchEditConfig.newRegionSet(keys);
    }

    @Override
    protected void apply() {
      CompoundSourcePage.this.getHost().getModel().setCompoundSrc(result);
    }

    @Override
    protected String getTitle() {
      return "Getting compounds in selected region";
    }
  }

  /**
   * Reads the chosen CNX file in load and writes the profiles and resulting set to the model in
   * apply. When the file has no profiles, result stays EMPTY_MP_SET and the page fields keep their
   * previous values, so updateSummary reports the bad file error.
   */
  private final class ProfiledLoadTask extends PageTask<BatchEditConfig> {

    private CompoundSet result = BatchEditConfig.EMPTY_MP_SET;
    private ArrayList<MetaProfile> profiles = new ArrayList<>();

    private ProfiledLoadTask() {
      super(CompoundSourcePage.this, SessionAction.NONE, false, false);
    }

    @Override
    protected void load() {
      SampleFile bundle = CnxFiles.read(profileFileField.getFile());
      profiles = bundle.profiles();
      MetaProfile profile = bundle.profile();
      Spectrum spectrum = new Spectrum(bundle.spectrumData());
      if(!profiles.isEmpty()) {
        // These page fields are set here in load, and updateSummary reads them afterwards.
        profiledFit = profile;
        profiledSpectrum = spectrum;
        Set<ClusterKey> keys = profile.activeKeys();
        Set<ClusterKey> nonMissingKeys = profile.activeKeys();
        // When importing a profile, keys absent from the compound library are dropped, and their
        // labels are collected with a tab after each one to show in a dialog.
        if(CompoundSourcePage.this.getHost().getModel().isImportingProfile()) {
          CompoundRegistry library = CompoundRegistry.getInstance();
          String allMissingCmpds = "";
          for(ClusterKey key : keys) {
            if(!library.contains(key)) {
              nonMissingKeys.remove(key);
              allMissingCmpds += key.label()+"\t";
            }
          }
          // changesInSize counts the dropped keys. When more than ten are missing, the substring
          // step cuts the label list short and ", ..." is appended to mark the omission.
          int changesInSize = keys.size()-nonMissingKeys.size();
          if(changesInSize != 0) {
            // list at most the first few missing compounds
            if(changesInSize>10) {
              allMissingCmpds = allMissingCmpds.substring(0, Strings2.split(allMissingCmpds, "\t").get(10));
            }
            allMissingCmpds = allMissingCmpds.replaceAll("\t", ", ");
            // The case-insensitive removeEnd drops the trailing ", " left behind by the last tab.
            allMissingCmpds = Strings.CI.removeEnd(allMissingCmpds, ", ");
            if(changesInSize>10) {
              allMissingCmpds = allMissingCmpds +", ...";
            }
            // The message and title use the plural form when more than one compound was dropped.
            final String missingCompMsg = Messages.printf(Messages.pluralize(Messages.batchEditMissingCompounds$, changesInSize>1), changesInSize, allMissingCmpds);
            Dialogs.show(CompoundSourcePage.this.getHost().getOwner(), missingCompMsg, Messages.pluralize(Messages.batchEditMissingCompoundsTitle$, changesInSize>1), true);
          }
        }
        // The set holds only keys found in the library when importing, and otherwise all active
        // keys of the profile.
        result = BatchEditConfig.newMpSet(nonMissingKeys);
      }
    }

    @Override
    protected void apply() {
      // Stores the loaded profiles and the new source, then refreshes the summary and validity
      // directly.
      BatchEditConfig model = CompoundSourcePage.this.getHost().getModel();
      model.setProfiles(profiles);
      model.setCompoundSrc(result);
      updateSummary();
    }

    @Override
    protected String getTitle() {
      return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
    }
  }
}
