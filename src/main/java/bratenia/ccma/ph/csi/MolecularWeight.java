package bratenia.ccma.ph.csi;

/**
 * A compound's molecular weight in g/mol (unified atomic mass units); {@link #EMPTY} when unknown.
 */
public final class MolecularWeight
{
	/** The unknown weight. */
	public static final MolecularWeight EMPTY = new MolecularWeight(Double.NaN);

	private final double value;

	/**
	 * @param value the weight in g/mol, or NaN when unknown
	 * @throws IllegalArgumentException for a weight that is not positive
	 */
	public MolecularWeight(double value)
	{
		// NaN fails both checks, which is how EMPTY is built; zero, negative and infinite weights
		// throw.
		if (value <= 0 || Double.isInfinite(value))
			throw new IllegalArgumentException("a molecular weight must be positive: " + value);
		this.value = value;
	}

	/** @return the weight in g/mol, NaN when unknown */
	public double getValue()
	{
		return value;
	}

	/** @return true for the unknown weight */
	public boolean isUnknown()
	{
		return Double.isNaN(value);
	}

	@Override
	public boolean equals(Object o)
	{
		// Double.compare treats NaN as equal to NaN, so every unknown weight equals EMPTY, which
		// == would not give.
		return o instanceof MolecularWeight && Double.compare(((MolecularWeight) o).value, value) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(value);
	}

	@Override
	public String toString()
	{
		return isUnknown() ? "" : Double.toString(value);
	}
}
