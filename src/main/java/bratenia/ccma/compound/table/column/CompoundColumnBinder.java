/*
 * Supplies the cell values for a compound table's columns and keeps a per-key cache of live
 * status, weight and formula properties. bindColumn picks a value factory from the CompoundColumn
 * stored as the column's user data. Plain columns get a one-off wrapper around a ChannelRule
 * getter, while the formula, weight and status columns get properties from a CellState that
 * cellFor creates on first request and fills at once. Three listeners then keep those cached
 * properties current: one on the table items, one on the CompoundRegistry and one on WeightUtils.
 * dispose detaches all three and empties the cache.
 */
package bratenia.ccma.compound.table.column;

import bratenia.ccma.core.Messages;
import bratenia.ccma.spec.Cache;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundListener;
import bratenia.ccma.spec.CompoundObserver;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.app.model.weight.WeightListener;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.app.ui.compound.CompoundTable;
import bratenia.ccma.app.ui.compound.table.CompoundColumn;
import bratenia.ccma.app.ui.compound.table.CompoundStatus;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.ph.csi.MolecularWeight;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;

public class CompoundColumnBinder {
    
    /**
     * Shown for any cached key that the registry contains; the set holds one status with no
     * message.
     */
    private static final ImmutableSortedSet<CompoundStatus> readyStatuses
        = ImmutableSortedSet.of(new CompoundStatus(null, 10, null));
    
    /**
     * Shown for any cached key the registry lacks; the set holds one status with an error-severity
     * message.
     */
    private static final ImmutableSortedSet<CompoundStatus> errorStatuses
        = ImmutableSortedSet.of(new CompoundStatus(new StatusMessage(Messages.cmpTableCompoundMissingText$, Severity.ERR), 100, null));
    
    /**
     * Cache of cell properties by key, filled lazily by cellFor. A key is only present once some
     * column has asked for it, so updates never build cells for rows that were never displayed.
     */
    private final Map<ClusterKey, CellState> cells                          = new HashMap<>();
    
    /**
     * A read-only live view of the cache's keys, so it always matches the map's current contents
     * without copying.
     */
    private final Set<ClusterKey> cellKeys                                  = Collections.unmodifiableSet(cells.keySet());
    
    private final CompoundTable table;
    
    /**
     * The three listener fields keep the exact instances that were registered, so
     * unregisterListeners can remove those same objects.
     */
    private ListChangeListener<ChannelRule> itemsListener;
    
    private CompoundObserver statusListener;
    
    private WeightListener dataListener;
    
    
    /**
     * Listeners are attached here, so every binder must later be given a dispose call to detach
     * them from the table and the two shared sources.
     */
    public CompoundColumnBinder(CompoundTable table) {
        
        Preconditions.checkNotNull(table);
        
        this.table = table;
        
        registerListeners();
        
    }
    
    /**
     * Properties already handed to table cells survive this call, but nothing updates them
     * afterwards.
     */
    public void dispose() {
        
        unregisterListeners();
        
        cells.clear();
        
    }
    
    private void registerListeners() {
        
        itemsListener = change -> {
            
            while (change.next()) {
                
                // Reorders and in-place updates keep the same keys in the list, so the cache needs
                // no change for them.
                if (change.wasPermutated() || change.wasUpdated()) {
                    continue;
                }
                
                // Only removals evict entries. Added rows get their cell later, on demand, when a
                // factory calls cellFor. In a replace change, a re-added key is dropped and then
                // rebuilt on its next request.
                for (ChannelRule removed : change.getRemoved()) {
                    
                    cells.remove(removed.getKey());
                    
                }
                
            }
            
        };
        
        table.getItems().addListener(itemsListener);
        
        statusListener = new CompoundListener() {
            
            @Override
            public void reloaded(boolean notify) {
                
                // Each callback does nothing when notify is true and acts only when it is false.
                if (notify) {
                    return;
                }
                
                // Covers only keys already cached. cellFor finds each key present, so the map is
                // not changed while it is being iterated.
                for (ClusterKey key : cells.keySet()) {
                    
                    updateStatus(key);
                    
                }
                
            }
            
            @Override
            public void compoundAdded(ChannelRule rule, String structure, boolean notify) {
                
                if (notify) {
                    return;
                }
                
                updateStatus(rule.getKey());
                
            }
            
            @Override
            public void compoundRemoved(ChannelRule rule, String structure, boolean notify) {
                
                if (notify) {
                    return;
                }
                
                updateStatus(rule.getKey());
                
            }
            
        };
        
        CompoundRegistry.getInstance().addListener(statusListener);
        
        // Refresh weight and formula of the keys whose compound record changed
        dataListener = (added, updated, removed) -> {
            
            // A lazy view of the compound ids from the added, updated and removed records. Each
            // contains call below walks the union.
            final Collection<Long> changedIds = Collections2.transform(
                Sets.union(
                    Sets.union(added, updated),
                    removed),
                compound -> compound.getCcid());
            
            final Cache reg = CompoundRegistry.getInstance();

            // Sets.filter is a live view over the cached keys. The loop body never inserts,
            // because each key is already present, so iterating stays valid. For example, if a
            // record with ccid 42 is updated and cached key K maps in the registry to a rule with
            // ccid 42, K gets its weight and formula refreshed but its status is left unchanged.
            for (ClusterKey key : Sets.filter(getKeys(),
                candidate -> {
                    ChannelRule rule = reg.get(candidate);
                    // Keys that no longer have a registry rule are skipped here, so a removed
                    // compound does not reset their weight or formula through this path.
                    return rule != null && changedIds.contains(rule.getCcid());
                })) {
                
                updateWeight(key);
                updateFormula(key);
                
            }
            
        };
        
        WeightUtils.addListener(dataListener);
        
    }
    
    private void unregisterListeners() {
        
        // Removal order does not matter, since each listener is detached from its own source.
        table.getItems().removeListener(itemsListener);
        
        CompoundRegistry.getInstance().removeListener(statusListener);
        
        WeightUtils.removeListener(dataListener);
        
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean bindColumn(TableColumn<ChannelRule, ?> column) {
        
        // The column's kind comes only from its user data. A column without a CompoundColumn there
        // is left untouched and reported as unbound.
        final CompoundColumn type = column.getUserData() instanceof CompoundColumn ? (CompoundColumn) column.getUserData() : null;
        
        if (type == null) {
            
            return false;
            
        }
        
        // The unchecked cast lets every case install a factory that returns an ObservableValue of
        // Object, whatever the column's declared value type.
        final TableColumn<ChannelRule, Object> objectColumn = (TableColumn<ChannelRule, Object>) column;
        
        switch (type) {
            
            case AUTHOR:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    // These wrappers take the getter's value at the moment the factory runs and
                    // are not linked to the rule. A later change to the rule shows only when the
                    // table asks for the value again.
                    return new ReadOnlyObjectWrapper<>(features.getValue().getAuthor());
                    
                });
                
                break;
                
            case CCID:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<Object>(features.getValue().getCcid()).getReadOnlyProperty();
                    
                });
                
                break;
                
            case CLUSTERS:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<Object>(features.getValue().getClusterCount()).getReadOnlyProperty();
                    
                });
                
                break;
                
            case COMMENT:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getComment());
                    
                });
                
                break;
                
            case MAGNET_FREQ:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getMagnetFrequencyMHz());
                    
                });
                
                break;
                
            case MODIFIED:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    final ChannelRule rule = features.getValue();
                    
                    // Rules whose key reports isNew show an empty modified cell instead of their
                    // modification value.
                    return new ReadOnlyObjectWrapper<>(rule.getKey().isNew() ? null : rule.getModified());
                    
                });
                
                break;
                
            case MOL_FORUMLA:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    // Returns the cached property itself, so a later set on the formula in
                    // updateFormula reaches the displayed cell. The raw cast is needed because the
                    // property's type is not the Object type the column expects.
                    return (ObservableValue) cellFor(features.getValue().getKey()).getFormula();
                    
                });
                
                break;
                
            case MOL_WEIGHT:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return (ObservableValue) cellFor(features.getValue().getKey()).getWeight();
                    
                });
                
                break;
                
            case NAME:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getName());
                    
                });
                
                break;
                
            case PULSE_SEQ:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getPulseSequence());
                    
                });
                
                break;
                
            case STATUS:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    // Exposes only the read-only side of the statuses wrapper, so table code can
                    // observe but not set it.
                    return (ObservableValue) cellFor(features.getValue().getKey()).getStatuses().getReadOnlyProperty();
                    
                });
                
                break;
                
            case FIT_STYLE:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getFitStyle());
                    
                });
                
                break;
                
            case SOLVENT:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getSolventType());
                    
                });
                
                break;
                
            case UUID:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getUuid());
                    
                });
                
                break;
                
            case VALID_PH:
                
                objectColumn.setCellValueFactory(features -> {
                    
                    return new ReadOnlyObjectWrapper<>(features.getValue().getValidPh());
                    
                });
                
                break;
                
        }
        
        // Returns true whenever the user data is a CompoundColumn, whether or not a case installed
        // a factory.
        return true;
        
    }
    
    /**
     * Gets or lazily builds the properties for a key. A new cell starts with all-null values and
     * is filled immediately.
     */
    protected CellState cellFor(ClusterKey key) {
        
        CellState cell = cells.get(key);
        
        if (cell == null) {
            
            cell = createCell(key);
            
            assert cell != null;
            
            // The put must come before refreshKey. Each update method skips keys that are not yet
            // in the cache, so reversing the order would leave the new cell empty.
            cells.put(key, cell);
            
            refreshKey(key);
            
        }
        
        return cell;
        
    }
    
    /**
     * A subclass hook for supplying its own CellState. The result must not be null, which cellFor
     * asserts.
     */
    protected CellState createCell(ClusterKey key) {
        
        return new CellState(key);
        
    }
    
    protected Set<ClusterKey> getKeys() {
        
        return cellKeys;
        
    }
    
    protected void updateStatus(ClusterKey key) {
        
        if (getKeys().contains(key)) {
            
            CellState cell = cellFor(key);
            
            // Status depends only on whether the registry holds the key: present gives
            // readyStatuses, absent gives errorStatuses.
            if (CompoundRegistry.getInstance().contains(key)) {
                
                cell.getStatuses().set(readyStatuses);
                
            }
            
            else {
                
                cell.getStatuses().set(errorStatuses);
                
            }
            
        }
        
    }
    
    protected void updateWeight(ClusterKey key) {
        
        if (getKeys().contains(key)) {
            
            CellState cell = cellFor(key);
            
            // A key missing from the registry falls back to CompoundRecord.EMPTY below. Its weight
            // is then set from that record, not left unchanged.
            final ChannelRule rule = CompoundRegistry.getInstance().contains(key) ? CompoundRegistry.getInstance().get(key) : null;
            
            // The record is looked up by the rule's compound id, so rules with the same ccid show
            // the same weight.
            final CompoundRecord record = rule != null ? WeightUtils.getRecord(rule.getCcid()) :
                CompoundRecord.EMPTY;
            
            cell.getWeight().set(record.getMolecularWeight());
            
        }
        
    }
    
    protected void updateFormula(ClusterKey key) {
        
        if (getKeys().contains(key)) {
            
            CellState cell = cellFor(key);
            
            final ChannelRule rule = CompoundRegistry.getInstance().contains(key) ? CompoundRegistry.getInstance().get(key) : null;
            
            final CompoundRecord record = rule != null ? WeightUtils.getRecord(rule.getCcid()) :
                CompoundRecord.EMPTY;
            
            // Follows the same lookup as updateWeight, but copies the record's formula instead.
            cell.getFormula().set(record.getMolecularFormula());
            
        }
        
    }
    
    /**
     * Recomputes all three cached values for one key. It does nothing for a key that is not
     * cached.
     */
    protected void refreshKey(ClusterKey key) {
        
        updateStatus(key);
        
        updateWeight(key);
        
        updateFormula(key);
        
    }
    
    /**
     * A final method that refreshes every cached key in turn, using the live key view.
     */
    protected final void refreshAll() {
        
        for (ClusterKey key : getKeys()) {
            
            refreshKey(key);
            
        }
        
    }
    
    
    /**
     * Holds the three observable values shared between one key's table cells and the update
     * methods. All of them start null until the first refresh.
     */
    public static class CellState {
        
        private final ReadOnlyObjectWrapper<ImmutableSortedSet<CompoundStatus>> statuses;
        
        private final ObjectProperty<MolecularWeight> weight;
        
        private final ObjectProperty<String> formula;
        
        
        public CellState(ClusterKey key) {
            
            // The key must not be null, but it is only checked and not stored.
            Preconditions.checkNotNull(key);
            
            // The statuses are kept as a writable wrapper so that the binder can set them while
            // the table receives only the read-only property.
            this.statuses = new ReadOnlyObjectWrapper<>(null, "statuses");
            
            this.weight = new SimpleObjectProperty<>(null, "weight");
            
            this.formula = new SimpleObjectProperty<>(null, "formula");
            
        }
        
        public ReadOnlyObjectWrapper<ImmutableSortedSet<CompoundStatus>> getStatuses() {
            
            return this.statuses;
            
        }
        
        public ObjectProperty<MolecularWeight> getWeight() {
            
            return this.weight;
            
        }
        
        public ObjectProperty<String> getFormula() {
            
            return this.formula;
            
        }
        
    }
    
}
