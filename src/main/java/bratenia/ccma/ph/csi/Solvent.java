package bratenia.ccma.ph.csi;

import bratenia.utils.Strings2;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

/**
 * Represents a solvent type.
 */

public enum Solvent {
    /** see {@link Solvent}. */
    H2O("H2O (10%D2O)", "H2O (10%D2O)"),
    /** see {@link Solvent}. */
    D2O("D2O", "D2O"),
    /** see {@link Solvent}. */
    Chloroform("Chloroform", "Chloroform"),

    /** see {@link Solvent}. */
    Methanol("Methanol", "Methanol"),
    /** see {@link Solvent}. */
    CD3OD("CD3OD", "CD3OD"),
    /** see {@link Solvent}. */
    Ethanol("Ethanol", "Ethanol"),
    /** see {@link Solvent}. */
    CD3CD2OD("CD3CD2OD", "CD3CD2OD"),
    /** see {@link Solvent}. */
    Acetone("Acetone", "Acetone"),
    /** see {@link Solvent}. */
    CD3COCD3("CD3COCD3", "CD3COCD3"),
    /** see {@link Solvent}. */
    Benzene("Benzene", "Benzene"),
    /** see {@link Solvent}. */
    C6D6("C6D6", "C6D6"),
    /** see {@link Solvent}. */
    DMSO("DMSO", "DMSO"),
    /** see {@link Solvent}. */
    MD6("MD6", "MD6"),
    /** see {@link Solvent}. */
    Methanol_Water("Methanol\u2013Water", "Methanol\u2013Water"),
    /** see {@link Solvent}. */
    Ethanol_Water("Ethanol\u2013Water", "Ethanol\u2013Water"),
    /** see {@link Solvent}. */
    Methanol_Acetonitrile("Methanol\u2013Acetonitrile", "Methanol\u2013Acetonitrile"),
    /** see {@link Solvent}. */
    Methanol_Ethanol("Methanol\u2013Ethanol", "Methanol\u2013Ethanol"),
    /** see {@link Solvent}. */
    MTBE("MTBE", "MTBE"),
    /** see {@link Solvent}. */
    Hexane_Acetone("Hexane\u2013Acetone", "Hexane\u2013Acetone"),
    /** see {@link Solvent}. */
    MethyleneChloride("MethyleneChloride", "MethyleneChloride"),
    /** see {@link Solvent}. */
    CD2Cl2("CD2Cl2", "CD2Cl2"),
    /** see {@link Solvent}. */
    Cyclohexane("Cyclohexane", "Cyclohexane"),
    /** see {@link Solvent}. */
    C6D12("C6D12", "C6D12"),
    /** see {@link Solvent}. */
    Toluene("Toluene", "Toluene"),
    /** see {@link Solvent}. */
    C6D5CD3("C6D5CD3", "C6D5CD3"),
    /** see {@link Solvent}. */
    AceticAcid("Acetic Acid", "Acetic Acid"),
    /** see {@link Solvent}. */
    CD3COOD("CD3COOD", "CD3COOD"),
    /** see {@link Solvent}. */
    CH3CN("CH3CN", "CH3CN"),
    /** see {@link Solvent}. */
    CD3CN("CD3CN", "CD3CN"),
    /** see {@link Solvent}. */
    DMF("DMF", "DMF"),
    /** see {@link Solvent}. */
    THF("THF", "THF"),
    /** see {@link Solvent}. */
    CD3NO2("CD3NO2", "CD3NO2"),
    /** see {@link Solvent}. */
    Nitrobenzene("Nitrobenzene", "Nitrobenzene"),
    /** see {@link Solvent}. */
    Pyridine("Pyridine", "Pyridine"),
    /** see {@link Solvent}. */
    TFA("TFA", "TFA"),
    /** see {@link Solvent}. */
    Dichloroethane("Dichloroethane", "Dichloroethane"),
    /** see {@link Solvent}. */
    CD2ClCD2Cl("CD2ClCD2Cl", "CD2ClCD2Cl"),
    /** see {@link Solvent}. */
    C2D4Cl2("C2D4Cl2", "C2D4Cl2"),
    /** see {@link Solvent}. */
    Ethylether("Ethyl ether", "Ethyl ether"),
    /** see {@link Solvent}. */
    Dioxane("Dioxane", "Dioxane"),
    /** see {@link Solvent}. */
    ODCB("ODCB", "ODCB"),

    /**
     * OTHER and UNKNOWN are ordinary constants. fromName returns them only for the names "other"
     * and "unknown", in any case.
     */
    OTHER("OTHER", "OTHER"),

    UNKNOWN("unknown", "unknown");

    private final String key;
    private final String displayName;

    /**
     * Private ctor.
     * @param key key used for lookups by name; stored upper case.
     * @param displayName name to display.
     */
    private Solvent(final String key, final String displayName) {
        Preconditions.checkArgument(key != null);
        Preconditions.checkArgument(displayName != null);
        // Keys are stored upper case so that fromName matches regardless of the caller's case.
        // Both sides use the default locale.
        this.key = key.toUpperCase();
        this.displayName = displayName;
    }

    /**
     * Tries to find the solvent spec for a solvent name, ignoring case.
     *
     * @param name to match
     * @return found solvent spec (or null)
     */
    public static Solvent fromName(final String name) {
        Solvent solvent = null;
        if (!Strings2.isNullOrEmpty(name)) {
            final String upperName = name.toUpperCase();
            // Matching is against the key, which is the full label. "acetic acid" finds
            // AceticAcid, but "AceticAcid" and "h2o" find nothing, since the H2O key is "H2O
            // (10%D2O)". Multi-part names use an en dash (U+2013), not a hyphen.
            solvent =
                    EnumSet.allOf(Solvent.class).stream().filter(candidate -> candidate.key.equals(upperName)).findFirst().orElse(null);
        }
        // Null or empty input and unmatched names give null, not OTHER or UNKNOWN.
        return solvent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    /**
     * Same as {@link #getKey()}.
     * 
     * @return the key of this solvent.
     */
    @Override
    public String toString() {
        // This returns the upper-case key, not the constant name, so Solvent.valueOf generally
        // cannot read it back; fromName can.
        return getKey();
    }
}
