/*
 * Shows the entries of the editor's current meta-profile as an editable, sortable table of
 * compound, cluster index, lower bound and upper bound. rebuildItems wraps the profile's snapshot
 * in an observable map and derives a list, a filtered view and a sorted view from it; the table
 * displays the sorted view, and changes to the map are written back to the model profile. Bound
 * edits, the Delete key and drops of measurements, serialized rows or a single XFT file each run
 * through the editor, mostly as commands that mark the model dirty. A listener on the meta-profile
 * stage rebuilds the items whenever the model reports that stage.
 */
package bratenia.ccma.ui.results;

import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.restraints.controller.commands.DeleteResultsCommand;
import bratenia.ccma.restraints.controller.commands.AddResultsCommand;
import bratenia.ccma.restraints.controller.commands.ChangeBoundCommand;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.profile.ProfileSession.ProfileStage;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.desktop.FileDragHandler;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.annotation.Measurement;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.ui.controls.BaseTable;
import bratenia.ccma.core.ui.controls.dnd.DragDropHandler;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.ErrorDialog;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.ccma.common.ui.filter.RowFilter;
import bratenia.ccma.profiler.drag.DragFormats;
import bratenia.utils.Equality;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.TaskRunner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.util.converter.DoubleStringConverter;

public class ResultsTable extends BaseTable<Entry<AlignmentSpec, Profile>> {

    private final AutofitResEditor app;

    /**
     * Replaced on every rebuildItems; ResultsRow compares its size with the shown row count to
     * tell whether a filter hides rows.
     */
    ObservableMap<AlignmentSpec, Profile> itemMap = FXCollections.observableMap(new HashMap<>());
    /**
     * The backing list, the filtered view and the sorted view are rebuilt together in
     * rebuildItems; these initial empty instances last only until the first rebuild in the
     * constructor.
     */
    private ObservableList<Entry<AlignmentSpec, Profile>> backingList = FXCollections.observableArrayList();
    private FilteredList<Entry<AlignmentSpec, Profile>> filteredItems = new FilteredList<>(backingList, entry -> true);

    private SortedList<Entry<AlignmentSpec, Profile>> sortedItems = new SortedList<>(filteredItems);

    /**
     * Custom clipboard format that carries the JSON array of dragged rows from one results table
     * to another.
     */
    public static final DataFormat JSON_FORMAT = new DataFormat("application/json-mydata");

    /**
     * Null means no row is hidden.
     */
    private RowFilter<Entry<AlignmentSpec, Profile>> filter = null;

    /**
     * True only while rebuildItems is replacing the item lists.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);

    private ModelListener metaProfileListener;


    public ResultsTable(AutofitResEditor editor) {
        app = editor;
        this.getStyleClass().add("posres-table");
        this.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The model subscription in registerListeners is handed to Checks.runLater, while the
        // columns, the drag handlers and the first item list are set up directly here.
        registerListeners();
        configureColumns();
        configureDragAndDrop();
        rebuildItems();

    }

    @SuppressWarnings("unchecked")
    private void configureColumns() {
        // An empty label replaces the default text shown when there are no rows.
        setPlaceholder(new Label(""));
        setEditable(true);
        this.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn compCol = new TableColumn(ResEditorMessages.compoundColumnLabel$);
        // The columns are raw TableColumn types, so each factory casts its features to read the
        // row's AlignmentSpec key or Profile value; compound shows the cluster key's name and
        // cluster shows the spec's index.
        compCol.setCellValueFactory(e -> new SimpleObjectProperty<>(((CellDataFeatures<Entry<AlignmentSpec, Profile>, String>) e).getValue().getKey().getClusterKey().getName()));
        TableColumn clusterCol = new TableColumn(ResEditorMessages.clusterColumnLabel$);
        clusterCol.setCellValueFactory(e -> new SimpleObjectProperty<>(((CellDataFeatures<Entry<AlignmentSpec, Profile>, Integer>) e).getValue().getKey().getIndex()));
        TableColumn lowerCol = new TableColumn(ResEditorMessages.lowerBoundColLabel$);
        // Each bound cell wraps the current profile value in a fresh property, so an edit does not
        // reach the profile through the cell; only the commit handler below changes it.
        lowerCol.setCellValueFactory(e -> new SimpleDoubleProperty(((CellDataFeatures<Entry<AlignmentSpec, Profile>, Double>) e).getValue().getValue().lowerBound().getValue()).asObject());
        lowerCol.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter(){

            @Override
            public String toString(Double object) {
                if(object == null) {
                    return "";
                } else {
                    // Locale.ROOT keeps a dot as the decimal separator so the text parses back
                    // with Double.valueOf; lower bounds show four decimals, e.g. 0.5 becomes
                    // 0.5000.
                    return String.format(Locale.ROOT, "%.4f", object);
                }
            }

            @Override
            public Double fromString(String object) {
                try {
                    // Unparseable text becomes null instead of an exception, and the commit
                    // handler turns that null into the numeric-value error.
                    return Double.valueOf(object);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

        }));

        lowerCol.setOnEditCommit(editEvent -> {
                CellEditEvent<Entry<AlignmentSpec, Profile>, Double> event = (CellEditEvent<Entry<AlignmentSpec, Profile>, Double>) editEvent;
                try {
                    Double newVal = event.getNewValue();
                    // Routing null through NumberFormatException lets the catch below handle bad
                    // text and refresh the cell in one place.
                    if (newVal == null)
                        throw new NumberFormatException();
                    Entry<AlignmentSpec,Profile> changedEntry = event.getRowValue();
                    Double upperBound = changedEntry.getValue().upperBound().getValue();
                    // A lower bound equal to the upper bound is accepted; with an upper bound of
                    // 5.0, entering 7.5 shows the error quoting 5.0, and refresh() redraws the
                    // cell with the old value.
                    if(newVal <= upperBound) {
                        ChangeBoundCommand cmd = new ChangeBoundCommand(this, changedEntry, BoundType.LOWERBOUND, newVal);

                        // The change is run through the editor as a command rather than written
                        // into the profile directly, and then the model is flagged as modified.
                        app.execute(cmd);

                        app.getModel().setDirty(true);
                    } else {
                        this.showError((WindowHolder)this.getScene().getWindow(), ResEditorMessages.printf(ResEditorMessages.lowerBoundValueError$, upperBound));
                        this.refresh();
                    }
            } catch (NumberFormatException e) {
                showNumericError();
                this.refresh();
            }

        });
        TableColumn upperCol = new TableColumn(ResEditorMessages.upperBoundColLabel$);
        upperCol.setCellValueFactory(e -> new SimpleDoubleProperty(((CellDataFeatures<Entry<AlignmentSpec, Profile>, Double>) e).getValue().getValue().upperBound().getValue()).asObject());
        upperCol.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter(){

            @Override
            public String toString(Double object) {
                if(object == null) {
                    return "";
                } else {
                    // Upper bounds show five decimals, one more than the lower column, e.g. 2.0
                    // becomes 2.00000.
                    return String.format(Locale.ROOT, "%.5f", object);
                }
            }

            @Override
            public Double fromString(String object) {
                try {
                    return Double.valueOf(object);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

        }));
        upperCol.setOnEditCommit(editEvent -> {
                CellEditEvent<Entry<AlignmentSpec, Profile>, Double> event = (CellEditEvent<Entry<AlignmentSpec, Profile>, Double>) editEvent;
                try {
                    Double newVal = event.getNewValue();
                    if (newVal == null)
                        throw new NumberFormatException();
                    Entry<AlignmentSpec,Profile> changedEntry = event.getRowValue();
                    Double lowerBound = changedEntry.getValue().lowerBound().getValue();
                    // Mirrors the lower-bound check: an upper bound equal to the lower bound
                    // passes, and a smaller one is rejected with the lower bound quoted in the
                    // message.
                    if(newVal >= lowerBound) {
                        ChangeBoundCommand cmd = new ChangeBoundCommand(this, changedEntry, BoundType.UPPERBOUND, newVal);
        
                        app.execute(cmd);
        
                        app.getModel().setDirty(true);
                    } else {
                        this.showError((WindowHolder)this.getScene().getWindow(), ResEditorMessages.printf(ResEditorMessages.upperBoundValueError$, lowerBound));
                        this.refresh();
                    }
            } catch (NumberFormatException e) {
                showNumericError();
                this.refresh();
            }

        });

        // Rows sort by compound name and then by cluster index; the sorted list follows this order
        // through its comparator binding in rebuildItems.
        getSortOrder().add(compCol);
        getSortOrder().add(clusterCol);
        getColumns().add(compCol);
        getColumns().add(clusterCol);
        getColumns().add(lowerCol);
        getColumns().add(upperCol);
        autoSizeColumns(this);

    }

    private void configureDragAndDrop() {
        //Deletion
        this.setOnKeyPressed(keyEvent -> {
            KeyCode code = keyEvent.getCode();
            // Delete acts only when rows are selected; refresh() then redraws the table and the
            // model is marked dirty.
            if (code == KeyCode.DELETE) {
                final ObservableList<Entry<AlignmentSpec, Profile>> selected = getSelectionModel()
                        .getSelectedItems();

                if (selected != null && !selected.isEmpty()) {
                    DeleteResultsCommand cmd = DeleteResultsCommand.fromSelection(app);
                    app.execute(cmd);
                    this.refresh();
                    app.getModel().setDirty(true);
                }
            }
        });

        //Drag Start
        this.setOnDragDetected(e -> {
            final ObservableList<Entry<AlignmentSpec, Profile>> items = getSelectionModel().getSelectedItems();
            // The selection is copied and serialized with EntryJsonAdapter into an array of
            // key/value objects, which the drop handler of another table parses back.
            ArrayList<Entry<AlignmentSpec, Profile>> itemSubset = new ArrayList<>(items);
            Gson entryparser = new GsonBuilder()
                  .registerTypeAdapter(Entry.class, new EntryJsonAdapter<>())
                  .create();
            String data = entryparser.toJson(itemSubset, new TypeToken<ArrayList<Entry<AlignmentSpec, Profile>>>(
                  ) { }.getType());
            // A drag starts only with a non-empty selection; the JSON is placed under JSON_FORMAT,
            // with the add-document icon as drag image and copy as the only transfer mode.
            if (!items.isEmpty()) {
                Dragboard db = startDragAndDrop(TransferMode.COPY);
                Image img = new Image("/graphics/icons/common/48x48/add.document.png");
                db.setDragView(img);
                ClipboardContent cc = new ClipboardContent();
                cc.put(JSON_FORMAT, data);
                db.setContent(cc);
            }
        });

        //Drag Over
        final FileDragHandler fileHandler = new FileDragHandler(false,
              FileType.XFT.getExtension()) {
            @Override
            protected void handleFiles(List<Path> files) {
                // Exactly one matching XFT file is opened; any other count of XFT files among the
                // dropped files gives an error dialog instead.
                if (files.stream().filter(FileType.XFT::matches).count() == 1L) {
                    files.stream().filter(FileType.XFT::matches).findFirst().ifPresent(ResultsTable.this::openFile);
                } else {
                    app.execute(new ErrorDialog(app, ResEditorMessages.printf(ResEditorMessages.multipleFileDragError$, FileType.XFT.getExtension()),
                          ResEditorMessages.multipleFileDragDialogError$));
                }
            }
        };
        this.setOnDragOver(e -> {
            final Dragboard dragboard = e.getDragboard();
            // Measurements are accepted as a copy; content without either custom format is left to
            // the file handler to accept or refuse.
            if(dragboard.hasContent(DragFormats.MEASUREMENT_FORMAT)) {
                e.acceptTransferModes(TransferMode.COPY);
                e.consume();
            } else if(dragboard.hasContent(JSON_FORMAT)) {
                //Don't allow the user to drag to itself
                if(e.getGestureSource() != this) {
                    e.acceptTransferModes(TransferMode.COPY);
                    e.consume();
                }
            } else {
                fileHandler.handleDrag(e);
            }
        });

        //Drop
        final DragDropHandler fileDrop = new DragDropHandler() {
            public void drop(DragEvent event) {
                final Dragboard dragboard = event.getDragboard();
                if(dragboard.hasContent(DragFormats.MEASUREMENT_FORMAT)) {
                    final String json = dragboard.getContent(DragFormats.MEASUREMENT_FORMAT).toString();
                    // The measurement arrives as JSON text and is turned into an ImportTask, which
                    // the editor runs.
                    final Measurement data = new Gson().fromJson(json, Measurement.class);
                    final ImportTask task = new ImportTask(data);
                    app.execute(task);
                    event.consume();
                } else if(dragboard.hasContent(JSON_FORMAT)) {
                    String s = (String) dragboard.getContent(JSON_FORMAT);
                    try {
                        Gson entryParser = new GsonBuilder()
                              .registerTypeAdapter(Entry.class, new EntryJsonAdapter<>())
                              .create();
                        List<Entry<AlignmentSpec, Profile>> dragDroppedResults = entryParser.fromJson(s,
                              new TypeToken<ArrayList<Entry<AlignmentSpec, Profile>>>() { }.getType());

                        // Dropped rows are written into a copy of the current meta-profile, so the
                        // model's profile stays unchanged until AddResultsCommand applies that
                        // copy.
                        MetaProfile currProf = app.getModel().getProfile();
                        MetaProfile newProf = new MetaProfile(currProf);
                        dragDroppedResults.forEach(e -> newProf.setValue(e.getKey(), e.getValue()));
                        AddResultsCommand addCommand;
                        addCommand = new AddResultsCommand(app, newProf);
                        app.execute(addCommand);

                        app.getModel().setDirty(true);
                    } catch (Exception e) {
                        // Any failure while parsing or applying the drop is logged and the drop is
                        // otherwise ignored, leaving the model not marked dirty.
                        Log.error(e);
                    }
                } else {
                    // Other content goes to the file handler, whose handleFiles above decides what
                    // a dropped set of files does.
                    fileHandler.handleDrag(event);
                }
            }
            @Override
            public void handle(Event event) {
                // DragDropHandler receives plain Events; this handler is installed only for
                // drag-dropped, so the cast to DragEvent matches what it receives.
                drop((DragEvent) event);
            }
        };
        this.setOnDragDropped(fileDrop);
    }

    private void registerListeners() {
        metaProfileListener = afterMetaProfile();

        // The subscription to the meta-profile stage and the first disabled-state check are handed
        // to Checks.runLater together.
        Checks.runLater(() -> {
            app.getModel().addListener(metaProfileListener, ProfileStage.METAPPROFILE);
            updateDisabled();
        });
    }

    private void unregisterListeners() {
        metaProfileListener = null;
    }

    private ModelListener afterMetaProfile() {
        return (ps) -> {
            // Only the meta-profile stage triggers a rebuild, and the rebuild and redraw are again
            // passed to Checks.runLater.
            if (ps.equals(ProfileStage.METAPPROFILE)) {
                Checks.runLater(() -> {
                    rebuildItems();
                    this.refresh();
                });
            }
        };
    }

    /**
     * E.g. a ready model with a busy compound registry still disables the table; the table is
     * enabled only when the model is ready and the registry is idle.
     */
    protected void updateDisabled() {
        // Disable list if session isn't ready yet or the compound registry is busy
          setDisable(!app.getModel().isReady() || CompoundRegistry.getInstance().isBusy());
      }

    public ContextHolder getContext() {
        return app;
    }

    public void setFilter(RowFilter<Entry<AlignmentSpec, Profile>> filter) {
        // The filter is stored only when it differs, but the predicate is reinstalled every time,
        // which makes the filtered list test all rows again.
        if(!Equality.equal(filter, this.filter)) {
            this.filter = filter;
        }
        // The predicate reads the field at test time, so a null filter lets every row through.
        this.filteredItems.setPredicate(item -> {
            if(this.filter != null) {
                return this.filter.test(item);
            }
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private void rebuildItems() {
        loading.set(true);
        // itemMap becomes an observable wrapper around the profile's snapshot(), and a fresh list,
        // filtered view and sorted view are built on it, so a listener on the previous map stays
        // with that discarded map.
        itemMap = FXCollections.observableMap(app.getModel().getProfile().snapshot());
        backingList = FXCollections.observableArrayList(itemMap.entrySet());
        if(this.filter == null) {
            filteredItems = new FilteredList<>(backingList, item -> true);
        } else {
            filteredItems = new FilteredList<>(backingList, item -> filter.test(item));
        }

        sortedItems = new SortedList<>(filteredItems);

        itemMap.addListener((MapChangeListener<? super AlignmentSpec, ? super Profile>) change -> {
            // A replaced value reports both added and removed; its entry is dropped and added
            // again with the new value.
            if(change.wasAdded() && change.wasRemoved()) {
                backingList.removeIf(entry -> entry.getKey().equals(change.getKey()));
                backingList.add(Map.entry(change.getKey(), change.getValueAdded()));
            } else if (change.wasAdded()) {
                backingList.add(Map.entry(change.getKey(), change.getValueAdded()));
            } else if (change.wasRemoved()) {
                backingList.removeIf(entry -> entry.getKey().equals(change.getKey()));
            } 
            // Whatever the branch, the list is then reset to the map's full entry set, so after
            // each change it matches the map; for a removal, wasAdded is false and null is written
            // to the model for that key.
            backingList.setAll(itemMap.entrySet());
            // keep the model holding what the table shows
            app.getModel().getProfile().setValue(change.getKey(), change.wasAdded() ? change.getValueAdded() : null);
            this.refresh();
        });

        // Binding the sorted list's comparator to the table's comparator makes header clicks and
        // the sort order set above apply to the rows shown.
        sortedItems.comparatorProperty().bind(comparatorProperty());
        setItems(sortedItems);
        loading.set(false);
        // Selects the first row of the new list, if there is one.
        getSelectionModel().selectFirst();
    }

    public void clearTable() {
        // Only the backing list is emptied while itemMap keeps its entries; with the handlers
        // removed, the table no longer reacts to keys or drags.
        backingList.clear();
        setContextMenu(null);
        setOnKeyPressed(null);
        setOnDragDetected(null);
        setOnDragOver(null);
        setOnDragDropped(null);
        unregisterListeners();
      }

    public static void autoSizeColumns(TableView<?> table) {
        // The unconstrained policy lets each column keep the preferred width set here instead of
        // being squeezed to fit.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().stream().forEach((column) -> {

                //  Minimal width = column header text width
                Text  t = new Text( column.getText() );
                // Widths are measured with an unstyled Text node, so the table's CSS font is not
                // taken into account.
                double max = t.getLayoutBounds().getWidth();

                // Scans every row and keeps the widest text; e.g. a 60-pixel header and an
                // 85-pixel widest cell give a preferred width of 105 with the 20-pixel padding.
                for ( int i = 0; i < table.getItems().size(); i++ ) {
                    //  cell must not be empty
                    if ( column.getCellData( i ) != null ) {
                        t = new Text( column.getCellData( i ).toString() );
                            double calcwidth = t.getLayoutBounds().getWidth();
                            //  remember new max-width
                            if ( calcwidth > max ) {
                                max = calcwidth;
                             }
                         }
                     }
                //  set the new max-width with some extra space
                     column.setPrefWidth(max + 20.0d);

        });
    }

    private void showNumericError() {
        this.showError((WindowHolder)this.getScene().getWindow(), ResEditorMessages.enterNumbericalValueError$);
    }

    private void showError(WindowHolder window, String message) {
        // The dialog is shown from a BackgroundTask started by a TaskRunner named after this
        // class, not directly from the edit handler.
        new TaskRunner(this.getClass().getSimpleName(), null).start(new BackgroundTask(false, false) {
            @Override
            public void run() {
                Dialogs.show(window, message, "Error", true); //$NON-NLS-1$
            }
        });
    }

    /**
     * Tells ChangeBoundCommand which of the two bounds an edit changes.
     */
    public enum BoundType {
        LOWERBOUND, UPPERBOUND
    }

    /**
     * The map is replaced on each rebuild, so a reference held across a rebuild goes stale.
     */
    public ObservableMap<AlignmentSpec, Profile> getItemMap() {
        return itemMap;
    }

    private void openFile(Path file) {
        // The file is opened by a task run through the editor, using a file document source.
        app.execute(new OpenRestraintsTask(app, new FileDocumentSource(file)));
    }

    /**
     * Task that merges the meta-profile of a dropped measurement into the current one.
     *
     */
    private final class ImportTask extends BackgroundTask {

        /**
         * Measurement whose data holds the meta-profile to merge.
         */
        private Measurement preset;

        public ImportTask(Measurement preset) {
            super(false, false);
            this.preset = preset;
        }

        @Override
        public void run() {
            super.run();
            // The loaded profile's entries are put into a copy of the current profile, and
            // AddResultsCommand applies that combined copy.
            MetaProfile p = new MetaProfileLoader().load(preset.getData());

            MetaProfile current = app.getModel().getProfile();
            MetaProfile combined = new MetaProfile(current);
            combined.putAll(p.getEntries());

            AddResultsCommand replaceXft = new AddResultsCommand(app, combined);

            app.execute(replaceXft);

            app.getModel().setDirty(true);
        }
    }

    /**
     * This handler is just used to serialize complex Map.Entry to and from
     * JSON.
     *
     */
    private final class EntryJsonAdapter<K, V>
          implements JsonDeserializer<Entry<K, V>>,
          JsonSerializer<Entry<K, V>> {

        /**
         * Writes the entry as an object with a key member and a value member, each serialized
         * through Gson's context.
         */
        public JsonElement writeEntry(final Entry<K, V> src, final Type typeOfSrc,
                final JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.add("key", context.serialize(src.getKey()));
            object.add("value", context.serialize(src.getValue()));
            return object;
        }

        public Entry<K, V> readEntry(final JsonElement src, final Type typeOfSrc,
                final JsonDeserializationContext context) {
            final JsonObject object = src.getAsJsonObject();
            JsonElement keyObj = object.get("key");
            JsonElement valObj = object.get("value");

            // The key and value are always read as AlignmentSpec and Profile, whatever K and V
            // are.
            return new AbstractMap.SimpleEntry<K, V>(context.deserialize(keyObj,
                    AlignmentSpec.class), context.deserialize(valObj, Profile.class));
        }

        @Override
        public JsonElement serialize(Entry<K, V> src, Type typeOfSrc,
                JsonSerializationContext context) {
            return writeEntry(src,typeOfSrc, context);
        }

        @Override
        public Entry<K, V> deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            return readEntry(json, typeOfT, context);
        }
    }
}
