package bratenia.ccma.ph.csi;

import bratenia.ccma.core.quantity.ConcentrationUnit;

/**
 * A concentration in mM with whether it was computed automatically and whether it is locked.
 * The default is an unknown (NaN) concentration, neither automatic nor locked.
 */
public final class Classification
{
	public static final Classification DEFAULT = new Classification(Double.NaN, false, false);
	/** A compound switched off: locked at zero by hand. */
	public static final Classification DISABLED = new Classification(0.0, false, true);
	/** A compound left out of fits: locked with no concentration. */
	public static final Classification EXCLUDED = new Classification(Double.NaN, false, true);

	private final double value;
	private final boolean automatic;
	private final boolean locked;

	private Classification(double value, boolean automatic, boolean locked)
	{
		this.value = value;
		this.automatic = automatic;
		this.locked = locked;
	}

	public static Classification of(double value)
	{
		return of(value, false, false);
	}

	public static Classification of(double value, boolean automatic)
	{
		return of(value, automatic, false);
	}

	public static Classification of(double value, boolean automatic, boolean locked)
	{
		Classification result = new Classification(value, automatic, locked);
		// Any value equal to DEFAULT is returned as DEFAULT itself, so results of of() can be
		// compared with DEFAULT by identity.
		return result.equals(DEFAULT) ? DEFAULT : result;
	}

	/** @return the concentration (mmol/L) in another unit; mass units need the molecular weight */
	public double convert(ConcentrationUnit unit, MolecularWeight weight)
	{
		// weight.getValue() is always called, so weight must be non-null even for units that do
		// not need it.
		return unit.fromMillimolar(value, weight.getValue());
	}

	public double getValue()
	{
		return value;
	}

	public boolean isAutomatic()
	{
		return automatic;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public boolean isDefault()
	{
		return equals(DEFAULT);
	}

	/** @return true if the concentration is not known */
	public boolean isUnknown()
	{
		return Double.isNaN(value);
	}

	public boolean isZero()
	{
		// True for -0.0 as well, although equals tells -0.0 and 0.0 apart.
		return value == 0.0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Classification))
			return false;
		Classification c = (Classification) o;
		// Double.compare treats NaN as equal to NaN, so unknown values match DEFAULT. It treats
		// 0.0 and -0.0 as different.
		return Double.compare(value, c.value) == 0 && automatic == c.automatic && locked == c.locked;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals. Double.hashCode uses the same bits as Double.compare, and the
		// two flags fill the low values 0 to 3.
		return Double.hashCode(value) * 4 + (automatic ? 2 : 0) + (locked ? 1 : 0);
	}

	@Override
	public String toString()
	{
		return value + " mM" + (automatic ? " automatic" : "") + (locked ? " locked" : "");
	}
}
