package bratenia.ccma.b.a.metaprofile.parse;

import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Profile;
import bratenia.utils.Colors;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Builds mutable instance of a MetaProfile file from XML parse data
 */
@KeepPublicClassMembers
public final class MetaProfileBuilder {
    /** "No value" UUID sentinel */
    private static final UUID emptyUuid = null;

    /** Sentinel fit style, used to identify when the fit style was not set */
    private static final PeakMode noFitStyle = null;

    /** Default fit style */
    private static final PeakMode defaultFitStyle = PeakMode.PEAK_BASED;

    /** Representation of the MetaProfile object being built */
    private MetaProfile metaProfile = new MetaProfile();

    /** UUID of the compound currently being parsed */
    private UUID uuid = emptyUuid;

    /** Last saved date of the compound currently being parsed */
    private long lastSaveDateMs = -1L;

    /** Recovery/default name for the compound currently being parsed */
    private String backupName = "Unknown Compound";

    /** Fit style of the compound currently being parsed */
    private PeakMode fitStyle = defaultFitStyle;

    /** Concentration state of the compound currently being parsed */
    private Classification concentration = Classification.DEFAULT;

    /** UI annotations of the compound currently being parsed */
    private Annotations annotations = Annotations.NONE;

    /** Match factor for the compound currently being parsed */
    @SuppressWarnings("unused")
    private Double matchFactor = 0.0;
    
    /** State of transforms of the compound currently being parsed */
    private final Map<Integer, ChemicalShift> transformsPpm = Maps.newHashMap();

    /** Upper bound of the concentration for the compound currently being parsed */
    private Double concUpperBoundMm = Double.MAX_VALUE;

    /** Overwritten optimization windows for the compound currently being parsed */
    private final Map<Integer, Profile> overwriteTransforms = Maps.newHashMap();
    
    /** A further description of this compound set */
    private String description = "";

    /**
     * Flag tracking whether the MetaProfile is valid
     * NOTE: clients should not use the set object in this case
     */
    private boolean valid = true;
    
    

    /**
     * Gets the nearly-building MetaProfile object.
     * 
     * @return built MetaProfile object, or null if it is invalid
     */
    public MetaProfile getMetaProfile() {
        // Reset the state of the parsed compound
        uuid = emptyUuid;
        lastSaveDateMs = -1L;
        backupName = "Unknown Compound";
        fitStyle = defaultFitStyle;
        concentration = Classification.DEFAULT;
        annotations = Annotations.NONE;
        matchFactor = 0.0;
        transformsPpm.clear();
        overwriteTransforms.clear();
        concUpperBoundMm = Double.MAX_VALUE;
        description = "";

        // One invalid compound anywhere in the file discards the whole profile; callers get null,
        // not a partial result.
        MetaProfile builtMetaProfile = valid ? metaProfile : null;
        // Clear out current set and reset state
        metaProfile = new MetaProfile();
        // A fresh profile and flag let the same builder be reused for the next parse.
        valid = true;
        

        return builtMetaProfile;
    }

    /**
     * Commits the in-memory built CompoundProfile to the MetaProfile.
     */
    public void commitCompound() {
        // A compound with no concentration, transforms, windows, bound or annotations is dropped
        // without marking the profile invalid; fit style and match factor do not count.
        boolean isDefaultClassification = concentration.isUnknown() 
            && transformsPpm.size() == 0 
            && overwriteTransforms.size() == 0 
            && concUpperBoundMm == Double.MAX_VALUE
            && annotations.isDefault();

        // uuid and lastSaveDateMs at their reset values mean the element was missing or rejected.
        // A missing fitStyle keeps the PEAK_BASED default, so only a null stored by setFitStyle
        // fails here.
        if (uuid == emptyUuid || lastSaveDateMs == -1L || fitStyle == noFitStyle) { // non-fatal parsing error 
            Log.warn("Warning: metaprofile compound seems to be invalid");
            valid = false;
        } else if (!isDefaultClassification) { // a fully defined metaprofile compound 

            // backupName must already be set, which the rule order in MetaProfileXml ensures.
            ClusterKey keyToStore = new ClusterKey(uuid, lastSaveDateMs, backupName);

            metaProfile.setState(keyToStore, concentration);
            // transforms into the metaprofile
            for (Integer clusterIndex : transformsPpm.keySet()) {
                // A repeated cluster index in the file has already replaced the earlier value in
                // the map, so only the last one is stored.
                AlignmentSpec transformKey = new AlignmentSpec(keyToStore, clusterIndex.intValue());
                ChemicalShift chemicalShift = transformsPpm.get(clusterIndex);
                metaProfile.setShift(transformKey, chemicalShift);
            }
            // profiles into the metaprofile
            for (Integer clusterIndex : overwriteTransforms.keySet()) { 
                AlignmentSpec profileKey = new AlignmentSpec(keyToStore, clusterIndex.intValue());
                Profile profile = overwriteTransforms.get(clusterIndex);
                metaProfile.setValue(profileKey, profile);
            }

            metaProfile.setAnnotations(keyToStore, annotations);

            // add the fit mode and score
            metaProfile.setMode(keyToStore, fitStyle);
            // Double.MAX_VALUE stands for no bound; writeMetaProfile leaves that value out.
            metaProfile.setScore(keyToStore, concUpperBoundMm);
        }

        // Reset the state of the parsed compound
        uuid = emptyUuid;
        // Reset per compound so nothing leaks into the next one; valid is kept so a failure in any
        // compound still reaches getMetaProfile.
        lastSaveDateMs = -1L;
        backupName = "Unknown Compound";
        fitStyle = defaultFitStyle;
        concentration = Classification.DEFAULT;
        annotations = Annotations.NONE;
        transformsPpm.clear();
        matchFactor = 0.0;
        overwriteTransforms.clear();
        concUpperBoundMm = Double.MAX_VALUE;
    }
    
    /** @param newDescription the new description of this profile list */
    public void setDescription(String newDescription) {
        
        // Stored straight on the profile as its name, so the per-compound resets do not touch it.
        metaProfile.setName(newDescription);
    }
    
    
    
    /**
     * Set the current compounds UUID
     * @param uuidString text representation of the UUID
     */
    public void setUUID(String uuidString) {
        UUID uuidMaybe = null;
        try {
            // Only a malformed string is caught; the previous uuid stays, and after a reset that
            // is the empty sentinel, so commitCompound also rejects the compound.
            uuidMaybe = UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            // malformed: the compound is marked invalid below
        }
        if (uuidMaybe != null) {
            uuid = uuidMaybe;
        } else {
            valid = false;
        }
    }

    /**
     * Set the match factor
     * @param matchFactorText text representation of the match factor
     */
    public void setMatchFactor(String matchFactorText) {
        try {
            // Any parse failure, null included, marks the profile invalid.
            matchFactor = Double.parseDouble(matchFactorText);
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Set the concentration upper bound
     * @param upperBoundText text representation of the concentration upper bound
     */
    public void setConcUpperBound(String upperBoundText) {
        try {
            // Any parse failure marks the profile invalid. There is no range check: "2.5" gives
            // 2.5 and counts as a non-default bound.
            concUpperBoundMm = Double.parseDouble(upperBoundText);
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Parse an overwritten transform from XML
     * @param clusterIndexText index of the overwritten transform (as text)
     * @param lowerBoundText lower bound of the overwritten transform (as text)
     * @param upperBoundText upper bound of the overwritten transform (as text)
     */
    public final void addOverwriteTransform(
        String clusterIndexText,
        String lowerBoundText,
        String upperBoundText
    ) {
        try {
            // A missing cluster attribute arrives as null, which parseInt rejects with
            // NumberFormatException.
            Integer clusterIndex = Integer.parseInt(clusterIndexText);
    
            double lowerBoundPpm = Double.parseDouble(lowerBoundText);
            
            double upperBoundPpm = Double.parseDouble(upperBoundText);
            // A repeated cluster index replaces the earlier window.
            overwriteTransforms.put(
                    clusterIndex,
                    new Profile(lowerBoundPpm, upperBoundPpm)
            );
        } catch (NumberFormatException nfe) {
            Log.warn("Malformated number " + nfe);
            valid = false;
        }
    }

    /**
     * Set the last save date
     * @param lastSaveDateText text representation of the last save date
     */
    public void setLastSaveDateMs(String lastSaveDateText) {
        long lastSaveDate;
        try {
            // A missing or unparsable value becomes -1 and is rejected along with negatives; 0 is
            // accepted.
            lastSaveDate = Long.parseLong(lastSaveDateText);
        } catch (NumberFormatException nfe) {
            lastSaveDate = -1L;
        }
        if (lastSaveDate >= 0) {
            lastSaveDateMs = lastSaveDate;
        } else {
            valid = false;
        }
    }

    /**
     * Set the backup (recovery, default) name
     * @param backupName text representation of the backup name
     */
    public void setBackupName(String backupName) {
        // Null or empty keeps the current name, which after a reset is "Unknown Compound".
        if (!Strings2.isNullOrEmpty(backupName)) {
            this.backupName = backupName;
        }
    }

    /**
     * Set the mode used to fit.
     * @param fitStyleStr text representation of the mode to use for fitting
     */
    public void setFitStyle(String fitStyleStr) {
        // Stored as returned; if fromString yields null, commitCompound rejects the compound.
        fitStyle = PeakMode.fromString(fitStyleStr);
    }

    /**
     * Sets the concentration.
     *
     * @param concString the concentration
     * @param automaticString whether or not the concentration was calculated automatically
     * @param lockedString whether or not the concentration value is locked
     */
    public void setConcentrationMM(String concString, String automaticString, String lockedString) {
        double concMm;
        boolean automatic;
        boolean locked;
        concMm = Double.parseDouble(concString);

        // A missing attribute arrives as null and means false; otherwise only a case-insensitive
        // "true" gives true.
        automatic = Strings2.isNullOrEmpty(automaticString) ? false : Boolean.parseBoolean(automaticString);
        locked = Strings2.isNullOrEmpty(lockedString) ? false : Boolean.parseBoolean(lockedString);

        // Zero is allowed; negative, NaN and infinite values fail. valid is only ever and-ed, so
        // later good values never restore it.
        boolean isValid = concMm >= 0.0 && !Double.isNaN(concMm) && !Double.isInfinite(concMm);
        valid &= isValid;
        if (isValid) {
            concentration = Classification.of(concMm, automatic, locked);
        }
    }

    /**
     * Adds a transform to in-progress CompoundProfile
     * @param transformString text representation of the transform value
     * @param clusterIndexString text representation of the relevant cluster index
     * @param automaticString whether or not the transform was calculated automatically
     * @param lockedString whether or not the transform is locked
     */
    public void addTransformPPM(String transformString, String clusterIndexString, String automaticString, String lockedString) {
        double transformPpm;
        int clusterIndex;   // valid results are non-negative
        boolean automatic;
        boolean locked;
        transformPpm = Double.parseDouble(transformString);
        clusterIndex = Integer.parseInt(clusterIndexString);
        automatic = Strings2.isNullOrEmpty(automaticString) ? false : Boolean.parseBoolean(automaticString);
        locked = Strings2.isNullOrEmpty(lockedString) ? false : Boolean.parseBoolean(lockedString);

        // The shift may be negative: "-0.02" with cluster "3" is stored under index 3. Only the
        // cluster index must be non-negative.
        boolean isValid = clusterIndex >= 0 && !Double.isNaN(transformPpm) && !Double.isInfinite(transformPpm);
        valid &= isValid;
        if (isValid) {
            ChemicalShift chemicalShift = ChemicalShift.create(transformPpm, automatic, locked);
            transformsPpm.put(Integer.valueOf(clusterIndex), chemicalShift);
        }
    }

    /** Marks the compound as 'starred' */
    public void addStarAnnotation() {
        // Annotations values are replaced, not changed in place, so the result must be stored
        // back.
        annotations = annotations.withStarred(true);
    }

    /** Marks the compound as 'pinned' */
    public void addPinnedAnnotation() {
        annotations = annotations.withPinned(true);
    }

    /** Marks the compound as peak annotated */
    public void addPeakAnnotation() {
        annotations = annotations.withPeakAnnotated(true);
    }

    /** Marks the compound concentration as locked */
    public void addLockedAnnotation() {
        annotations = annotations.withLocked(true);
        // Also locks the concentration, keeping its value and automatic flag. This relies on
        // concentrationMM being read first; a later concentrationMM would replace it with its own
        // locked attribute.
        concentration = Classification.of(concentration.getValue(), concentration.isAutomatic(), true);
    }
    
    /** Sets the plot as color to diplay
     * @param colorToDisplay integer representation which will be converted to internal Color
     */
    public void addDisplayColor(String colorToDisplay) {
        // Reads the integer that writeMetaProfile produced with Colors.toRgb.
        annotations = annotations.withColor(Colors.fromRgb(Integer.parseInt(colorToDisplay)));
    }
}
