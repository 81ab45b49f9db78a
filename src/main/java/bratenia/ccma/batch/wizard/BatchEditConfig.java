package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.model.sets.CompoundSetImpl;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.profiler.engine.tasks.fitting.RegionSource;
import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.ccma.profiler.actions.fitting.linear.SpectrumSettings;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.Equality;
import bratenia.utils.Strings2;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

/**
 * Manages data for the whole batch edit process.
 */
public final class BatchEditConfig extends WizardModel {

    /**
     * Flags for the kinds of data a CLEAR operation removes; the summary lists them only when the
     * operation is CLEAR.
     */
    public enum ClearTarget {
        FIT, STAR, PIN, COLOR, CONC_LOCKS, TRANSF_LOCKS, PEAK_ANNOTATIONS
    }
    
    public enum Operation {
        AUTO_FIT,
        LEGACYAUTO_FIT,
        STAR, 
        PIN, 
        COLOR, 
        CONC_LOCKS, 
        TRANSF_LOCKS, 
        PEAK_ANNOTATIONS,
        SCALE_CONC, 
        CLEAR, 
        DELETE_PROFILES,
        SPLIT_PROFILES, 
        IMPORT_PROFILE,
        LINEAR_FIT,
        LINEAR_FIT_SELECTED,
        SNAP_COMPOUNDS,
        SNAP_SELECTED_CLUSTERS,
        SNAP_SELECTED_COMPOUNDS,
        SNAP_CLUSTERS_SELECTED_REGION,
        UNLOCK_SELECTED_CLUSTERS,
        LOCK_SELECTED_CLUSTERS,
        UNLOCK_CONC_SELECTED_COMPOUNDS,
        LOCK_CONC_SELECTED_COMPOUNDS,
        UNLOCK_CONC_REGION_COMPOUNDS,
        LOCK_CONC_REGION_COMPOUNDS,
        UNLOCK_REGION_CLUSTERS,
        LOCK_REGION_CLUSTERS,
        CLEAR_TRANSFORMS_SELECTED_COMPOUNDS,
        CLEAR_TRANSFORMS_SELECTED_CLUSTERS,
        CLEAR_TRANSFORMS_REGION,
        ALIGN_SPECTRA,
        CSILW_FROM_CLUSTER,
        ERETIC_CORRECTION_FACTOR,
        UPDATE_CNX_TO_NEWLIB,
        AUTOMATIC_PH,
        AUTOMATIC_PH_SELECTED_COMPOUNDS,
        AUTOMATIC_PH_SELECTED_CLUSTERS,
        CHEM_SHIFT_EXTRACTION
    }
    
    public static enum ProfileScope {
        MAIN,ALL,SPECIFIC,NEW
    }
    
    public static enum ChangeType {
        CHOSEN_FILES, CNX_FILES, EDIT_OPERATION, CUSTOM_COLOR, SCALE_AMOUNT, CLEAR_OPERATIONS, 
        COMPOUND_SRC, COMPOUNDS, IDEAL_TRANSFORMS_MP, IDEAL_TRANSFORMS_SPECTRUM, 
        AUTO_FIT_IGNORE_FIT, WIPE_PROFILE_BEFORE_IMPORTING, 
        REMOVE_CONC_LOCKS_WHEN_IMPORTING, REMOVE_TRANSFORMS_LOCKS_WHEN_IMPORTING, 
        REMOVE_PEAK_ANNOTATIONS_WHEN_IMPORTING, SOURCE_PROFILE, IMPORTING_PROFILE, LINEAR_FITTING,
        SNAPPING_COMPOUNDS, SNAP_COMPOUNDS_SELECTED, AUTOFIT_OPTIONS, OUTPUT_MULTIPLEPROFILES,
        OUTPUT_NEXT_TO_SRC, TARGET_FILE, SPECTRAL_ALIGNMENT, SOURCE_CMP_PACK, TARGET_CMP_PACK, AUTOFIT_CONFIG_FILE,
        OVERWRITTENCOMPOUNDS, PROFILE_DELETION_INDICES
    }
    
    /**
     * Sentinel meaning every profiled compound. It is recognised by identity (isCompoundSrcAll
     * uses ==), not by UUID, and its contains always answers false. The summary leaves out the
     * compound count when it is the source.
     */
    public static final CompoundSet ALL_PROFILED = 
            new CompoundSet(UUID.fromString("f8562d5e-d61f-4e1f-accb-4ff8f9a79ec6"), "**ALL-PROFILED***", false) {
        @Override public boolean contains(ClusterKey key) { return false; }
    };
    
    /**
     * Placeholder for a profile whose compound set is missing. Every instance shares one UUID, so
     * only the index and the generated name tell them apart. Its contains always answers false.
     */
    static final class MissingCompoundSet extends CompoundSet {
        /**
         * Constructor accepting the 1-based index.
         *
         * @param index Index of the profile whose compound set is missing.
         */
        MissingCompoundSet(Integer index) {
            super(UUID.fromString("3e3dd1d5-d995-4258-b23e-31ba74a3e139"), "**-MISSING-"+index+"-REF-SET**", false);
            this.index = index;
        }
        
        @Override public boolean contains(ClusterKey key) { return false; }
        
        final Integer index;
    }
    
    /**
     * This UUID is what isCompoundSrcMp tests, so newMpSet reuses it. It is also the default
     * compound source.
     */
    static final CompoundSetImpl EMPTY_MP_SET = 
            new CompoundSetImpl(UUID.fromString("ac8fa7d3-81d0-44f3-aebc-b57e90f93910"), "**EMPTY-MP-SET**", new HashSet<>());
    
    /**
     * This UUID is what isCompoundSrcRegion tests; newRegionSet reuses it.
     */
    static final CompoundSetImpl EMPTY_REGION_SET = 
            new CompoundSetImpl(UUID.fromString("3ceee127-1def-4dde-a6fb-3b238f9e4354"), "**EMPTY-REGION-SET**", new HashSet<>());
    
    static final CompoundSetImpl EMPTY_COMPOUNDTABLE_SET = 
            new CompoundSetImpl(UUID.fromString("3ceee127-1def-4dde-a6fb-3b238f9e4355"), "**EMPTY-COMPOUNDTABLE-SET**", new HashSet<>());
    
    /**
     * Keeps the EMPTY_MP_SET UUID so a filled MP set is still recognised by isCompoundSrcMp.
     */
    static CompoundSet newMpSet(Set<ClusterKey> clusterKeys) {
        return new CompoundSetImpl(EMPTY_MP_SET.getUuid(), "**MP-SET**", clusterKeys);
    }
    
    static CompoundSet newRegionSet(Set<ClusterKey> clusterKeys) {
        return new CompoundSetImpl(EMPTY_REGION_SET.getUuid(), "**REGION-SET**", clusterKeys);
    }
    
    static CompoundSet newCompoundTableSet(Set<ClusterKey> clusterKeys) {
        return new CompoundSetImpl(EMPTY_COMPOUNDTABLE_SET.getUuid(), "**COMPOUNDTABLE-SET**", clusterKeys);
    }
    
    /**
     * Creates the configuration, reading the linear fit region settings from Config.
     */
    public BatchEditConfig() {
        // baseRanges is already set here because field initialisers run before the constructor
        // body. excludedRanges must be built before RegionSource is created.
        ArrayList<Range> list = new ArrayList<>(); // water detection range plus excluded regions
        list.addAll(PeakAnalysis.parseRanges(Config.getString("processor.water.detect.range")));
        list.addAll(PeakAnalysis.parseRanges(Config.getString("profiler.conclinearfit.excludedregions")));
        
        excludedRanges = list.toArray(new Range[] { });
        regionWeights = Strings2.parseRegionWeights(Config.getString("profiler.conclinearfit.regionweights"));
        regionSource = new RegionSource(baseRanges, excludedRanges, regionWeights,
                Config.getInt("profiler.conclinearfit.resolution"), 
                Config.getDouble("profiler.conclinearfit.penalty"),
                !Config.getBoolean("profiler.conclinearfit.unconstrained"), //pass true to get constrained mode
                Config.getDouble("profiler.conclinearfit.potconcmultiplier"));
        
        spectrumSettings = new SpectrumSettings();
        
        // default: delete the first profile
        profileDeletionIndices[0] = new IntRange(1,1);
    }
    
    @SuppressWarnings("boxing") 
    @Override public String summary() {
        // Needs a non-null compound source; setCompoundSrc rejects null and the default is
        // EMPTY_MP_SET.
        String text = "   CNXFiles:            " + getCnxFiles().size() + "\n";
        text += "   Operation:           " + getOperation()  + "\n";
        text += ((getOperation() == Operation.CLEAR)? "   Data to Clear:       " + getClearOperations() + "\n" : "");
        text += ((getOperation() == Operation.COLOR)? "   Color Chosen:        " + getCustomColor()     + "\n" : "");
        text += ((getOperation() == Operation.SCALE_CONC)? "   Scale Amount:        " + getScaleAmount() + "\n" : "");
        text += "   Src Compound Set:    " + getCompoundSrc().getName()  ;
        text += ((getCompoundSrc() == ALL_PROFILED)? "" : "\n   Compounds:           " + getCompounds().size());
        // The transforms line appears only for AUTO_FIT with an ideal-transforms MP chosen.
        text += ((getOperation() == Operation.AUTO_FIT) && (getIdealTransformsMp() != null)? 
                "\n   Transforms:          Chosen from Previously Profiled" : "");
        text += ((getOperation() == Operation.AUTO_FIT)?  "\n   Ignore Fit:          " + autoFitIgnoreFit + " \n"+ "TargetFile:                    "+ targetFile : "");
        text += "\nOutput Next to Src:   "+ outputNextToSrc;
        return text;
    }

    /** @return a clone of the chosen input files. */
    public Path[] getChosenFiles() { 
        return chosenFiles.clone(); 
    }

    /** Sets the list of files chosen from the file browser. */
    void setChosenFiles(Path[] files) { 
        // Null becomes an empty array. Cloning keeps later edits to the caller's array out of this
        // model, and Arrays.equals compares element by element, so re-choosing the same files
        // fires nothing.
        final Path[] chosen = (files == null)? new Path[0] : files.clone();
        Checks.run(() -> {
            if (! Arrays.equals(chosen, chosenFiles)) { chosenFiles = chosen; fireChange(ChangeType.CHOSEN_FILES); } 
        });
    }

    /** Returns the files from chosen list determined to be cnx files. */
    public Set<Path> getCnxFiles() { return cnxFiles; }
    
    /** Returns the source profile for auto fit and/or transform determination. */
    public Path getSourceProfile() { return sourceProfile; }
    
    /** Sets the source profile for auto fit and/or transform determination. */
    void setSourceProfile(Path path) {
        // Null becomes the empty path. The comparison is by reference, so an equal but distinct
        // Path still fires SOURCE_PROFILE.
        final Path sp = (path == null)? Paths.get("") : path;
        Checks.run(()-> {
            if (sp != sourceProfile) { sourceProfile = sp; fireChange(ChangeType.SOURCE_PROFILE); }  });
    }

    /** Sets the set of cnx files. */
    void setCnxFiles(Set<Path> files) {
        Set<Path> setOfPaths = (files == null)? new HashSet<>() : files;
        // Immutable snapshot. The getter hands it out without copying, and Guava's copyOf rejects
        // null elements.
        final Set<Path> toUse = ImmutableSet.copyOf(setOfPaths);
        Checks.run(()-> {
            if (! toUse.equals(cnxFiles)) { cnxFiles = toUse; fireChange(ChangeType.CNX_FILES); } } );   
    }
    
    void setTargetFile(Path file) { Checks.run(()->{
        if(!Equality.equal(file, targetFile)) { targetFile = file; fireChange(ChangeType.TARGET_FILE);}}); 
    }
    
    /** Returns the target file for the files to be output to */
    public Path getTargetFile() { return targetFile;}
    
    void setAutofitConfigFile(Path file) { Checks.run(()->{
        if(!Equality.equal(file, autofitConfigFile)) { autofitConfigFile = file; fireChange(ChangeType.AUTOFIT_CONFIG_FILE);}}); 
    }

    /** Returns the file containing configuration for the autofitting process */
    public Path getAutofitConfigFile() { return autofitConfigFile;}

    void setSourceCmpPack(Path file) { Checks.run(()->{
        if(!Equality.equal(file, sourceCmpPack)) { sourceCmpPack= file; fireChange(ChangeType.SOURCE_CMP_PACK);}}); 
    }

    /** Returns the file containing source compound pack*/
    public Path getSourceCmpPack() { return sourceCmpPack;}

    void setTargetCmpPack(Path file) { Checks.run(()->{
        if(!Equality.equal(file, targetCmpPack)) { targetCmpPack= file; fireChange(ChangeType.TARGET_CMP_PACK);}}); 
    }

    /** Returns the file containing target compound pack*/
    public Path getTargetCmpPack() { return targetCmpPack;}
    
    /** Returns the operation to be used for the batch edit. default value is AUTO_FIT. */
    public Operation getOperation() { return operation; }
    
    public void setOperation(Operation op) { 
        // Null is rejected. EDIT_OPERATION fires only on an actual change.
        Preconditions.checkNotNull(op); Checks.run(() -> { if (operation != op) { operation = op; fireChange(ChangeType.EDIT_OPERATION); } }); 
    }

    /** Returns the color chosen for the color operation. */
    public Color getCustomColor() { return customColor; }
    void setCustomColor(Color color) {
        // customColor is never null (default BLUE, null rejected here), so the equals call below
        // cannot throw.
        Preconditions.checkNotNull(color); 
        Checks.run(() -> { if (! customColor.equals(color)) { customColor = color; fireChange(ChangeType.CUSTOM_COLOR); } });
    }
    
    /** Returns the value to scale concentrations by. */
    public double getScaleAmount() { return scaleAmount; }
    void setScaleAmount(double newScaleAmount) {
        // Zero is allowed. Negative values and NaN fail the check, because NaN >= 0 is false.
        Preconditions.checkArgument(newScaleAmount >= 0);
        Checks.run(() -> { if (scaleAmount != newScaleAmount) { scaleAmount = newScaleAmount; fireChange(ChangeType.SCALE_AMOUNT); } });
    }
    
    /** Set ranges of profiles to be deleted.  {@link #getIndicesUpTo} can be used to generate the indices from these ranges. */
    void setProfileDeletionIndices(IntRange[] list) { 
        Preconditions.checkArgument(list!=null);
        // The array is stored as given and compared by reference. Changing its elements later
        // alters the deletion ranges without firing an event. Every element must be non-null, or
        // getIndicesUpTo throws.
        Checks.run(()-> { if (profileDeletionIndices != list) { profileDeletionIndices = list; fireChange(ChangeType.PROFILE_DELETION_INDICES); } }); 
    }
    
    /**
     * Turns the 1-based ranges into sorted, duplicate-free 0-based indices and drops those above
     * size. Example: ranges 1..2 and 2..5 with size 3 give 0,1,2,3,4, then 0,1,2,3. An index equal
     * to size is kept.
     */
    public List<Integer> getIndicesUpTo(int size) {
        Set<Integer> indicesSet = new HashSet<>();
        for(IntRange i: profileDeletionIndices) i.forEach(v -> {indicesSet.add(v-1);});
        
        List<Integer> indices = new ArrayList<>(indicesSet);
        indices.sort(Comparator.naturalOrder());
        indices.removeIf(i -> i > size);
        return indices;
    }
    
    /** Returns flags of the types of data to be cleared. */
    public EnumSet<ClearTarget> getClearOperations() { return clearOperations.clone(); }
    
    void setClearOperations(EnumSet<ClearTarget> set) {
        // Null means "clear nothing". The clone stops the caller from changing the stored set.
        EnumSet<ClearTarget> targets = (set == null)? EnumSet.noneOf(ClearTarget.class) : set.clone();
        Checks.run(()-> { if (! clearOperations.equals(targets)) { clearOperations = targets; fireChange(ChangeType.CLEAR_OPERATIONS); } });
    }

    /**
     * Returns the CompoundSet chosen as the source of compounds for processing.
     */
    CompoundSet getCompoundSrc() { return compoundSrc; }
    
    void setCompoundSrc(CompoundSet source) {
        Preconditions.checkNotNull(source);
        // COMPOUND_SRC fires before the compounds are recomputed, so its listeners still see the
        // old compounds. COMPOUNDS fires afterwards, and only if the set changed.
        Checks.run(() -> { if (! Equality.equal(compoundSrc, source)) { compoundSrc = source; fireChange(ChangeType.COMPOUND_SRC); }});
        // the compounds the source lists, or for a set that only tests membership the library's compounds it holds
        setCompounds(!source.getAll().isEmpty() ? source.getAll() : CompoundRegistry.getInstance().getRules().stream()
                .map(ChannelRule::getKey).filter(source::contains).collect(Collectors.toSet()));
    }
    
    /** Returns true if the compoundSrc is the special ALL_PROFILED object used to indicate all compounds in all clusters in the current project. */
    public boolean isCompoundSrcAll() { return compoundSrc == ALL_PROFILED; }
    
    /** Returns true if the compoundSrc has the uuid of the special EMPTY_MP_SET object used to communicate selection of the compounds for the MP. */
    boolean isCompoundSrcMp() { return EMPTY_MP_SET.getUuid().equals(compoundSrc.getUuid()); }
    
    /** Returns true if the compoundSrc has the uuid of the special EMPTY_REGION_SET object used to communicate selection of the compounds for the region. */
    boolean isCompoundSrcRegion() { return EMPTY_REGION_SET.getUuid().equals(compoundSrc.getUuid()); }
    
    /**
     * Returns a copy of the set of ClusterKeys for use with batch edit functions.
     */
    public Set<ClusterKey> getCompounds() { return new HashSet<>(compounds); }
    
    public void setCompounds(Collection<ClusterKey> clusters) {
        // Null becomes empty. The copy keeps the stored set apart from the caller's collection.
        Set<ClusterKey> temp = new HashSet<>(); if (clusters != null) { temp.addAll(clusters); }
        Checks.run(() -> { if (! this.compounds.equals(temp)) { this.compounds = temp; fireChange(ChangeType.COMPOUNDS); } });
    }
    
    public Set<AlignmentSpec> getChosenClusters() { return new HashSet<>(chosenClusters); }

    public void setChosenClusters(Set<AlignmentSpec> clusters) {
        Set<AlignmentSpec> temp = new HashSet<>(); if (clusters != null) { temp.addAll(clusters); }
        // Unlike most setters, this fires no change event.
        Checks.run(() -> { if (! this.chosenClusters.equals(temp)) { this.chosenClusters = temp; } });
    }
    
    /**
     * The empty defaults are immutable; setters replace these fields rather than adding to them.
     */
    private Set<ClusterKey> compounds = Collections.emptySet();
    private Set<AlignmentSpec> chosenClusters = Collections.emptySet();
    private Set<Path> cnxFiles = Collections.emptySet();
    private Color customColor = Color.BLUE;
    private Operation operation = Operation.AUTO_FIT;
    /**
     * Length one; the constructor fills the single slot.
     */
    private IntRange[] profileDeletionIndices = new IntRange[1];
    private Path[] chosenFiles = new Path[0];
    private Path sourceProfile = Paths.get("");
    private EnumSet<ClearTarget> clearOperations = EnumSet.noneOf(ClearTarget.class);
    private double scaleAmount = 1.1;
    private CompoundSet compoundSrc = EMPTY_MP_SET;
    
    private MetaProfile idealTransformsMp = null;
    private Spectrum idealTransformsSpectrum = null;
    
    private boolean autoFitIgnoreFit = false;
    private boolean wipeProfileBeforeImporting = false;
    private boolean removeConcLocksWhenImporting = true;
    private boolean removeTransformsLocksWhenImporting = true;
    private boolean removePeakAnnotationsWhenImporting = true;

    private boolean outputNextToSrc = false;
    private boolean outputMultipleProfiles = true;
    
    private Path targetFile = null;
    private Double ereticCorrection = null;
    private Double targetPpm = null;
    private Path sourceCmpPack = null;
    private Path targetCmpPack = null;
    
    private ArrayList<MetaProfile> profiles = new ArrayList<>();
    private ProfileScope scope = ProfileScope.MAIN;
    
    /**
     * Passed to RegionSource in the constructor, which relies on this initialiser having run
     * first.
     */
    private Range[] baseRanges = { new Range(-0.5, 11.5) };
    private Range[] excludedRanges;
    private RegionWeight[] regionWeights;
    private RegionSource regionSource;
    private SpectrumSettings spectrumSettings;
    
    /**
     * Ordered by AlignmentSpec.compareTo, so two specs that compare as equal share one entry.
     */
    private SortedMap<AlignmentSpec, Profile> overwrittenCompounds = 
            new TreeMap<> (new Comparator<Object>() {
                @Override public int compare(Object o1, Object o2) {  return compareSpecs((AlignmentSpec) o1, (AlignmentSpec) o2);    }

                public int compareSpecs(AlignmentSpec spec1, AlignmentSpec spec2) { return spec1.compareTo(spec2); }
            });
    private Path autofitConfigFile = null;
    
    private double lowerBound = 0.005;
    private double extraLow = 0.001;
    private double extraHigh = 0.001;
    
    private Set<ClusterKey> regionCompounds = Collections.emptySet();
    
    /** Returns the ppm the alignment moves the reference peak to, or null to keep each file's own position. */
    public Double getTargetPpm() { return targetPpm; }
    /**
     * Any change to the target ppm is reported as SPECTRAL_ALIGNMENT.
     */
    void setTargetPpm(Double ppm) { Checks.run(() -> { if (!Equality.equal(ppm, targetPpm)) { targetPpm = ppm; fireChange(ChangeType.SPECTRAL_ALIGNMENT); } }); }

    /** Returns the ERETIC correction, or null if none was set. */
    public Double getEreticCorrection() {
        return ereticCorrection;
    }
    public void setEreticCorrection(Double ereticCorrection) {
        // Fires no change event.
        this.ereticCorrection = ereticCorrection;
    }

    /**
     * Returns the RegionSource provided by this object. The source will have resolution and constrained set to correspond to the values in Config.
     */
    public RegionSource getRegionSource() { return regionSource; }
    public SpectrumSettings getSpectrumSettings() { return spectrumSettings; }

    /**
     * Returns the map of overwritten compounds.
     */
    public SortedMap<AlignmentSpec, Profile> getOverwrittenCompounds() { return overwrittenCompounds; }
    /**
     * The contents are copied into the existing map, so a map obtained earlier from the getter
     * stays live. A null argument throws after the map has already been cleared.
     */
    public void setOverwrittenCompounds(SortedMap<AlignmentSpec, Profile> list) { Checks.run(() -> { 
        overwrittenCompounds.clear(); 
        overwrittenCompounds.putAll(list); 
        fireChange(ChangeType.OVERWRITTENCOMPOUNDS); }); 
    }
    /**
     * Region compounds are cleared as well. One OVERWRITTENCOMPOUNDS event covers both.
     */
    public void clearOverwrittenCompounds() { Checks.run(() -> { overwrittenCompounds.clear(); clearRegionCompounds(); fireChange(ChangeType.OVERWRITTENCOMPOUNDS); }); }
    
    public double getLowerBound() { return lowerBound; }
    /**
     * This and the two bound setters below fire no change events.
     */
    public void setLowerBound(double lowerBound) { this.lowerBound = lowerBound; }
    
    public double getExtraLow() { return extraLow; }
    public void setExtraLow(double extraLow) { this.extraLow = extraLow; }
    
    public double getExtraHigh() { return extraHigh; }
    public void setExtraHigh(double extraHigh) { this.extraHigh= extraHigh; }
    
    /** Returns true if the batch writes its results over the source files rather than next to them. */
    public boolean isModifyingSources() { return !outputNextToSrc; }

    public boolean isOutputMultipleProfiles() { return outputMultipleProfiles; }
    /**
     * Fires OUTPUT_MULTIPLEPROFILES on every call, even when the value is unchanged, and runs
     * outside Checks.run.
     */
    public void setOutputMultipleProfiles(boolean multipleProfiles) {this.outputMultipleProfiles = multipleProfiles;fireChange(ChangeType.OUTPUT_MULTIPLEPROFILES);} 
    
    public ArrayList<MetaProfile> getProfiles() { return profiles; }
    
    public void setProfiles(ArrayList<MetaProfile> profiles) { 
        Checks.run(()->{
            // Shares the SOURCE_PROFILE event with setSourceProfile. The list is stored as given,
            // not copied.
            if(!Equality.equal(this.profiles, profiles)) { this.profiles = profiles; fireChange(ChangeType.SOURCE_PROFILE);}}); 
    }
    
    public ProfileScope getScope() { return scope; }
    public void setScope(ProfileScope scope) {  
        // Fires no change event.
        Checks.run(() -> { if (!Equality.equal(this.scope, scope)) { this.scope = scope; }});  }
    
    public boolean isImportingProfile() {
        boolean outcome = false;

        // STAR, PIN, COLOR, the lock, clear and delete operations, SCALE_CONC and SPLIT_PROFILES
        // answer false. Repeated constants in EnumSet.of have no effect.
        if(EnumSet.of(Operation.AUTO_FIT, Operation.LEGACYAUTO_FIT, Operation.LINEAR_FIT, Operation.LINEAR_FIT_SELECTED
                , Operation.SNAP_COMPOUNDS, Operation.SNAP_SELECTED_CLUSTERS, Operation.SNAP_SELECTED_COMPOUNDS
                , Operation.SNAP_CLUSTERS_SELECTED_REGION, Operation.AUTOMATIC_PH, Operation.AUTOMATIC_PH_SELECTED_CLUSTERS
                , Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, Operation.ALIGN_SPECTRA , Operation.CSILW_FROM_CLUSTER
                , Operation.ERETIC_CORRECTION_FACTOR, Operation.IMPORT_PROFILE
                , Operation.CSILW_FROM_CLUSTER, Operation.ERETIC_CORRECTION_FACTOR
                , Operation.CHEM_SHIFT_EXTRACTION)
                .contains(this.getOperation())) outcome = true;
        
        return outcome;
    }
    
    public boolean isLinearFitting() {
        boolean outcome = false;
        // Same list as isImportingProfile plus UPDATE_CNX_TO_NEWLIB.
        if(EnumSet.of(Operation.AUTO_FIT, Operation.LEGACYAUTO_FIT, Operation.LINEAR_FIT, Operation.LINEAR_FIT_SELECTED
                , Operation.SNAP_COMPOUNDS, Operation.SNAP_SELECTED_CLUSTERS, Operation.SNAP_SELECTED_COMPOUNDS
                , Operation.SNAP_CLUSTERS_SELECTED_REGION, Operation.AUTOMATIC_PH, Operation.AUTOMATIC_PH_SELECTED_CLUSTERS
                , Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, Operation.ALIGN_SPECTRA , Operation.CSILW_FROM_CLUSTER
                , Operation.ERETIC_CORRECTION_FACTOR, Operation.IMPORT_PROFILE
                , Operation.ALIGN_SPECTRA , Operation.CSILW_FROM_CLUSTER, Operation.ERETIC_CORRECTION_FACTOR
                , Operation.UPDATE_CNX_TO_NEWLIB, Operation.CHEM_SHIFT_EXTRACTION)
                .contains(this.getOperation())) outcome=true;
        
        return outcome;
    }
    
    /**
     * Returns a copy of the set of region ClusterKeys.
     */
    public Set<ClusterKey> getRegionCompounds() { return new HashSet<>(regionCompounds); }
    void setRegionCompounds(Collection<ClusterKey> clusters) {
        Set<ClusterKey> temp = new HashSet<>(); if (clusters != null) { temp.addAll(clusters); }
        // Fires no change event.
        Checks.run(() -> { if (! regionCompounds.equals(temp)) { regionCompounds = temp; }});
    }
    /**
     * Clears in place. Callers holding a set from getRegionCompounds are unaffected, because that
     * getter returns copies.
     */
    public void clearRegionCompounds() { regionCompounds.clear(); }

    /**
     * Returns the MP chosen as the source of ideal transforms for auto fit.
     */
    public MetaProfile getIdealTransformsMp() { return idealTransformsMp; }
    void setIdealTransformsMp(MetaProfile mp) { 
        Checks.run(() -> { if (! Equality.equal(mp, idealTransformsMp)) { idealTransformsMp = mp; fireChange(ChangeType.IDEAL_TRANSFORMS_MP); } });
    }
    
    /**
     * Returns the spectrum chosen as the source of ideal transforms for auto fit.
     */
    public Spectrum getIdealTransformsSpectrum() { return idealTransformsSpectrum; }
    void setIdealTransformsSpectrum(Spectrum spectrum) {
        Checks.run(() -> { if (! Equality.equal(spectrum, idealTransformsSpectrum)) { idealTransformsSpectrum = spectrum;
            fireChange(ChangeType.IDEAL_TRANSFORMS_SPECTRUM); } });
    }
    
    /** Returns true if auto fit should ignore imported fits and simply use the ranges provided in this object. Default is false (use imported fits). */
    public boolean isAutoFitIgnoreFit() { return autoFitIgnoreFit; }
    
    void setAutoFitIgnoreFit(boolean ignore) { Checks.run(() -> { if (autoFitIgnoreFit != ignore) { autoFitIgnoreFit = ignore; fireChange(ChangeType.AUTO_FIT_IGNORE_FIT); } }); }
    
    /** Returns true if auto fit should wipe the existing profile before importing CNX / CSV profiles. Default is false (no wipe). */
    public boolean isWipeProfileBeforeImporting() { return wipeProfileBeforeImporting; }
    public void setWipeProfileBeforeImporting(boolean wipe) { Checks.run(() -> { if (wipeProfileBeforeImporting != wipe) { wipeProfileBeforeImporting = wipe; fireChange(ChangeType.WIPE_PROFILE_BEFORE_IMPORTING); } }); }
    
    /** Returns true if auto fit should remove concentration locks before importing CNX / CSV profiles. */
    public boolean isRemoveConcLocksWhenImporting() { return removeConcLocksWhenImporting; }
    public void setRemoveConcLocksWhenImporting(boolean remove) { Checks.run(() -> { if (removeConcLocksWhenImporting != remove) { removeConcLocksWhenImporting = remove; fireChange(ChangeType.REMOVE_CONC_LOCKS_WHEN_IMPORTING); } }); }

    /** Returns true if auto fit should remove transform locks before importing CNX / CSV profiles. */
    public boolean isRemoveTransformsLocksWhenImporting() { return removeTransformsLocksWhenImporting; }
    public void setRemoveTransformsLocksWhenImporting(boolean remove) { Checks.run(() -> { if (removeTransformsLocksWhenImporting != remove) { removeTransformsLocksWhenImporting = remove; fireChange(ChangeType.REMOVE_TRANSFORMS_LOCKS_WHEN_IMPORTING); } }); }

    /** Returns true if auto fit should remove peak annotations before importing CNX / CSV profiles. */
    public boolean isRemovePeakAnnotationsWhenImporting() { return removePeakAnnotationsWhenImporting; }
    /** Sets whether auto fit should remove peak annotations before importing CNX / CSV profiles. */
    public void setRemovePeakAnnotationsWhenImporting(boolean remove) { Checks.run(() -> { if (removePeakAnnotationsWhenImporting != remove) { removePeakAnnotationsWhenImporting = remove; fireChange(ChangeType.REMOVE_PEAK_ANNOTATIONS_WHEN_IMPORTING); } }); }

}
