package bratenia.ccma.core.quantity;

/**
 * The units in which the Profiler shows concentrations. Profiles store millimolar values; the other units
 * are converted from them.
 */
public enum ConcentrationUnit
{
	MMOL_PER_LITRE("mmolPerLitre", "mmol/L", "mM", 1.0, false),
	MICROMOL_PER_LITRE("micromolPerLitre", "\u00b5mol/L", "\u00b5M", 1000.0, false),
	MG_PER_DLITRE("mgPerDlitre", "mg/dL", "mg/dL", 0.1, true);

	/**
	 * Keys are what gets stored; renaming one makes fromKey miss values saved under the old key.
	 */
	private final String key;
	private final String label;
	private final String symbol;
	private final double factor;
	private final boolean byWeight;

	ConcentrationUnit(String key, String label, String symbol, double factor, boolean byWeight)
	{
		this.key = key;
		this.label = label;
		this.symbol = symbol;
		this.factor = factor;
		this.byWeight = byWeight;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}

	public String getSymbol()
	{
		return symbol;
	}

	/**
	 * Converts a millimolar concentration to this unit.
	 *
	 * @param millimolar the concentration in mmol/L
	 * @param molecularWeight the compound's molecular weight in g/mol, used by mass units only
	 * @return the concentration in this unit, NaN for a mass unit without a known weight
	 */
	public double fromMillimolar(double millimolar, double molecularWeight)
	{
		if (byWeight)
		{
			// Millimolar times g/mol times 0.1 gives mg/dL, e.g. 5 mM at 180.16 g/mol is 90.08
			// mg/dL. A zero, negative or NaN weight gives NaN.
			return molecularWeight > 0 ? millimolar * molecularWeight * factor : Double.NaN;
		}
		// Molar units ignore the weight, e.g. 2 mM is 2000 µM.
		return millimolar * factor;
	}

	/**
	 * Finds the unit stored under the given key.
	 *
	 * @param key the stored key, may be {@code null}
	 * @return the unit, or {@code null} if none has that key
	 */
	public static ConcentrationUnit fromKey(String key)
	{
		for (ConcentrationUnit unit : values())
		{
			// Comparing from the unit's side makes a null key match nothing, so null is returned.
			if (unit.key.equals(key))
			{
				return unit;
			}
		}
		return null;
	}
}
