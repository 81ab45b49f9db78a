package bratenia.ccma.core.csi;

/**
 * The pH of one spectrum read from a pH file, with its uncertainty if the file gives one.
 */
public final class PhEntry
{
	private final String name;
	private final double ph;
	/**
	 * Tolerance is null when the pH file gives no uncertainty.
	 */
	private final Double tolerance;

	public PhEntry(String name, double ph, Double tolerance)
	{
		this.name = name;
		this.ph = ph;
		this.tolerance = tolerance;
	}

	/**
	 * Returns the spectrum's file name the entry is for.
	 */
	public String getName()
	{
		return name;
	}

	public double getPh()
	{
		return ph;
	}

	/**
	 * Returns the uncertainty, or null if none was given.
	 */
	public Double getTolerance()
	{
		return tolerance;
	}

	@Override
	public boolean equals(Object o)
	{
		// The pH is compared with ==. Tolerances are compared with Objects.equals, so two absent
		// tolerances count as equal.
		return o instanceof PhEntry && ((PhEntry) o).name.equals(name) && ((PhEntry) o).ph == ph
			&& java.util.Objects.equals(((PhEntry) o).tolerance, tolerance);
	}

	@Override
	public int hashCode()
	{
		// Tolerance is left out of the hash. Entries differing only in tolerance share a hash, and
		// equals still tells them apart.
		return name.hashCode() + Double.hashCode(ph);
	}
}
