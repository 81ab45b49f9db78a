/*
 * Holds the editable fields of a compound reference card: an identifier, a common name, a
 * molecular weight and formula, and a map of optional identifier strings. Each setter fires a
 * property-change event only when the value actually changes. loadFrom copies a CompoundRecord in
 * and makes a relative structure path absolute against the selected file's folder.
 * toCompoundRecord builds a record back out, makes that path relative again when it sits in the
 * file's folder, and carries over the loaded record's fields that the editor does not show. An
 * inner listener keeps the two sidebar visibility flags in step with Config from construction
 * until release.
 */
package bratenia.ccma.refeditor2;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.utils.Equality;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.io.PathUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RefEditorState extends EditorModelBase {

    // Optional identifier fields
    public enum IdentifierType { IUPAC, CAS, INCHI, SMILES, STRUCTURE}

    // Properties
    public enum Property { CCID, COMMON_NAME, MOL_WEIGHT, MOL_FORMULA, OPT_FIELDS, ENSURE_REFCARD_FOLDER_EXISTS }

    /**
     * A null CCID is the default; reset restores these defaults and isDefault compares against
     * them.
     */
    private static final Long DEFAULT_CCID = null;
    private static final MolecularWeight DEFAULT_MOL_WEIGHT = MolecularWeight.EMPTY;
    /**
     * This shared map is never written to: setOptFields always stores a fresh map and getOptFields
     * hands out copies.
     */
    private static final Map<IdentifierType, String> DEFAULT_OPT_FIELDS = new HashMap<>();

    private Long ccid = DEFAULT_CCID;
    private String commonName = "";
    private MolecularWeight molWeight = DEFAULT_MOL_WEIGHT;
    private String molFormula = "";
    /**
     * After any setOptFields call this map holds only entries whose value is non-blank, so a
     * missing identifier is an absent key, not an empty string.
     */
    private Map<IdentifierType, String> optFields = DEFAULT_OPT_FIELDS;
    /**
     * Not restored by reset and not checked by isDefault.
     */
    private boolean ensureRefcardFolder = false;
    /**
     * The record most recently passed to loadFrom; toCompoundRecord copies description, comments,
     * references, keywords and attachments from it.
     */
    private CompoundRecord source = null;

    /**
     * Built as a field initializer, so its constructor sets the sidebar flags from Config before
     * register attaches it and those initial sets are not written back.
     */
    private final SidebarBinding sidebarBinding = new SidebarBinding();



    public RefEditorState() {
        super();
        // From here on, every change of left or right sidebar visibility is saved to Config.
        register();
    }

    @Override
    public void release(){
        // Detaching first means visibility changes during or after base release no longer reach
        // Config.
        unregister();
        super.release();
    }

    private void register(){
        sidebarBinding.attach();
    }

    private void unregister(){
        sidebarBinding.detach();
    }

    /**
     * Casts the value to String, so only maps with String values may be filtered; setOptFields
     * uses it to drop identifiers that Strings2.isNullOrEmpty accepts.
     */
    private static boolean isNotBlankValue(Map.Entry entry) {
        return !Strings2.isNullOrEmpty((String) entry.getValue());
    }

    /**
     * Persists the sidebar visibility flags so the next editor starts with the same layout.
     */
    private class SidebarBinding implements ModelListener {
        final RefEditorState state = RefEditorState.this;

        public SidebarBinding() {
            RefEditorState.this.setLeftSidebarVisible(Config.getBoolean("refeditor.show.sidebar.left"));
            RefEditorState.this.setRightSidebarVisible(Config.getBoolean("refeditor.show.sidebar.right"));
        }
        public void attach() {
            state.addListener(this, SidebarEvents.Event.SHOW_LEFT_SIDEBAR, SidebarEvents.Event.SHOW_RIGHT_SIDEBAR);
        }
        public void detach() {
            state.removeListener(this);
        }
        /**
         * The context is the event the model fired; any event other than the two sidebar ones is
         * ignored.
         */
        @Override public void stateChanged(Object context) {
            if (SidebarEvents.Event.SHOW_LEFT_SIDEBAR.equals(context))
                Config.put("refeditor.show.sidebar.left", state.isLeftSidebarVisible());
            else if (SidebarEvents.Event.SHOW_RIGHT_SIDEBAR.equals(context))
                Config.put("refeditor.show.sidebar.right", state.isRightSidebarVisible());
        }
    }

    /// Public Methods
    /// --------------

    @Override
    public void reset() {
        super.reset();

        // Each setter fires only on a real change, so resetting a state that is already default
        // fires no events.
        setCcid(DEFAULT_CCID);
        setCommonName("");
        setMolWeight(DEFAULT_MOL_WEIGHT);
        setMolFormula("");
        // Passing the shared default is fine because setOptFields copies it into a new map.
        setOptFields(DEFAULT_OPT_FIELDS);

        // source has no setter or event, so it is cleared directly.
        source = null;
        setContext(null);
    }

    public boolean isDefault(){
        // optFields is compared by entries, so an empty filtered map equals the empty default;
        // ensureRefcardFolder plays no part.
        return Equality.equal(ccid, DEFAULT_CCID) &&
                Equality.equal(commonName, "")&&
                Equality.equal(molWeight, DEFAULT_MOL_WEIGHT)&&
                Equality.equal(molFormula, "")&&
                Equality.equal(optFields, DEFAULT_OPT_FIELDS) &&
                (source == null);
    }

    /**
     * The state always holds a reference card, so opening or closing one needs no other document closed.
     */
    public boolean isRefCard() {
        return true;
    }

    /**
     * From a CompoundRecord, populate the state
     * @param compoundRecord source
     * @param selectedFile file the record belongs to; relative structure paths are resolved against its folder
     */
    public void loadFrom(final CompoundRecord compoundRecord, Path selectedFile) {
        Checks.run(() -> {
            // A null record fails here, before any field changes.
            Preconditions.checkNotNull(compoundRecord);

            source = compoundRecord;
            setCcid(compoundRecord.getCcid());
            setCommonName(compoundRecord.getCommonName());
            setMolWeight(compoundRecord.getMolecularWeight());
            setMolFormula(compoundRecord.getMolecularFormula());

            // Values taken from the record may be null or empty; setOptFields drops such entries.
            Map<IdentifierType, String> optFields = new HashMap<>();
            optFields.put(IdentifierType.IUPAC, compoundRecord.getIupacName());
            optFields.put(IdentifierType.CAS, compoundRecord.getPrimaryCasNumber());
            optFields.put(IdentifierType.INCHI, compoundRecord.getInchiString());
            optFields.put(IdentifierType.SMILES, compoundRecord.getSmilesCode());

            String structurePath = compoundRecord.getStructureFile();
            // A non-empty structure path needs a non-null selectedFile. Example: structure
            // "mol/a.mol" with file "/data/cards/x.ref" becomes "/data/cards/mol/a.mol"; an
            // absolute path, or any path when the file itself is relative, is kept as given.
            if ( ! Strings2.isNullOrEmpty(structurePath)) {
                Path p = Paths.get(structurePath);
                if (! p.isAbsolute() && selectedFile.isAbsolute()) {
                    p = selectedFile.getParent().resolve(p);
                }
                structurePath = p.toString();
            }
            optFields.put(IdentifierType.STRUCTURE, structurePath);
            setOptFields(optFields);
        });

    }

    /**
     * Reverses loadFrom's path handling; selectedFile may be null, in which case the structure
     * path is written unchanged.
     */
    public CompoundRecord toCompoundRecord(Path selectedFile) {
        String structureFilePath = optFields.get(IdentifierType.STRUCTURE);
        if (! Strings2.isNullOrEmpty(structureFilePath) && selectedFile != null && selectedFile.isAbsolute()) {
            Path structureFile = Paths.get(structureFilePath);
            if (structureFile.isAbsolute()) {
                // The structure path is made relative only when the common parent PathUtils
                // reports is exactly the selected file's folder. Example: "/data/cards/mol/a.mol"
                // with file "/data/cards/x.ref" becomes "mol/a.mol" via relativize; otherwise the
                // absolute path is kept.
                Set<Path> paths = Sets.newHashSet(structureFile, selectedFile);
                Path commonDirectory = PathUtils.commonParent(paths);
                if (commonDirectory != null && commonDirectory.equals(selectedFile.getParent())) {
                    structureFilePath = selectedFile.getParent().relativize(structureFile).toString();
                }
            }
        }

        CompoundRecord compoundRecord;
        // With no loaded record, the fields this editor does not hold are passed as null; a
        // missing identifier key also yields null.
        if (source == null) {
            compoundRecord = CompoundRecord.create(getCcid(),
                                              getCommonName(),
                                              optFields.get(IdentifierType.IUPAC),
                                              null,
                                              structureFilePath,
                                              getMolFormula(),
                                              getMolWeight(),
                                              optFields.get(IdentifierType.CAS),
                                              null,
                                              null,
                                              null,
                                              optFields.get(IdentifierType.INCHI),
                                              optFields.get(IdentifierType.SMILES),
                                              null,
                                              false);
        } else {
            // With a loaded record, its description, comments, references, keywords and
            // attachments are carried over, so saving does not drop data the editor never
            // displays.
            compoundRecord = CompoundRecord.create(getCcid(),
                                              getCommonName(),
                                              optFields.get(IdentifierType.IUPAC),
                                              source.getDescription(),
                                              structureFilePath,
                                              getMolFormula(),
                                              getMolWeight(),
                                              optFields.get(IdentifierType.CAS),
                                              source.getComments(),
                                              source.getReferences(),
                                              source.getKeywords(),
                                              optFields.get(IdentifierType.INCHI),
                                              optFields.get(IdentifierType.SMILES),
                                              source.getAttachments(),
                                              false);
        }
        return compoundRecord;
    }

    /// Property Access
    /// ---------------

    /** Getter */
    public Long getCcid() {
        return ccid;
    }

    /** Setter */
    public void setCcid(final Long ccid) {
        Checks.run(() -> {
            // null is accepted and means no CCID; CCID fires only when the new value differs from
            // the current one.
            if (! Equality.equal(ccid, this.ccid))
            {
                this.ccid = ccid;
                firePropertyChanged(Property.CCID);
            }
        });
    }

    /** Getter */
    public String getCommonName() {
        return commonName;
    }

    /** Setter */
    public void setCommonName(final String commonName) {
        // Null is rejected with NullPointerException before any change; the empty default is "".
        Preconditions.checkNotNull(commonName);
        Checks.run(() -> {
            if (! Equality.equal(commonName, this.commonName))
            {
                this.commonName = commonName;
                firePropertyChanged(Property.COMMON_NAME);
            }
        });
    }

    public MolecularWeight getMolWeight() {
        return molWeight;
    }

    /** Setter */
    public void setMolWeight(final MolecularWeight molWeight) {
        // Use MolecularWeight.EMPTY rather than null for no weight; null throws before any change.
        Preconditions.checkNotNull(molWeight);
        Checks.run(() -> {
            if (! Equality.equal(molWeight, this.molWeight))
            {
                this.molWeight = molWeight;
                firePropertyChanged(Property.MOL_WEIGHT);
            }
        });
    }

    /** Getter */
    public String getMolFormula() {
        return molFormula;
    }

    /** Setter */
    public void setMolFormula(final String molFormula) {
        // Null throws before any change; the empty default is "".
        Preconditions.checkNotNull(molFormula);
        Checks.run(() -> {
            if (! Equality.equal(molFormula, this.molFormula))
            {
                this.molFormula = molFormula;
                firePropertyChanged(Property.MOL_FORMULA);
            }
        });
    }

    /** Getter */
    public Map<IdentifierType, String> getOptFields() {
        // Returns a copy, so callers can only change the fields through setOptFields and its
        // OPT_FIELDS event.
        return new HashMap<>(optFields);
    }

    /** Setter */
    public void setOptFields(final Map<IdentifierType, String> optFields) {
        // A null argument counts as empty. Blank values are dropped first, so setting {CAS: ""} on
        // an empty state yields an equal map and fires nothing.
        final Map<IdentifierType, String> nonNullAndNotEmpty = new HashMap<>();
        if (optFields != null) {
            nonNullAndNotEmpty.putAll(Maps.filterEntries(optFields, RefEditorState::isNotBlankValue));
        }
        Checks.run(() -> {
            // Map equality compares entries, so setting the same identifiers again fires no event.
            if (! nonNullAndNotEmpty.equals(this.optFields))
            {
                this.optFields = nonNullAndNotEmpty;
                firePropertyChanged(Property.OPT_FIELDS);
            }
        });
    }

    /** Getter */
    public boolean getEnsureRefcardFolder() {
        return ensureRefcardFolder;
    }

    /** Setter */
    public void setEnsureRefcardFolder(final boolean ensure) {
        Checks.run(() -> {
            // ENSURE_REFCARD_FOLDER_EXISTS fires only when the flag actually flips.
            if (ensureRefcardFolder != ensure) {
                ensureRefcardFolder = ensure;
                firePropertyChanged(Property.ENSURE_REFCARD_FOLDER_EXISTS);
            }
        });
    }
}
