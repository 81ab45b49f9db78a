package bratenia.ccma.core.widgets.support.format;

import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.ph.csi.RangeUnit;

import java.text.DecimalFormat;

/**
 * Formats numbers with the precision of their unit: ppm to 4 decimals, Hz to 2, points as whole numbers,
 * concentrations to 4 decimals (mg/dL to 2) and areas in scientific notation.
 */
public final class UnitFormat
{
	private DecimalFormat format;

	/** @param unit a {@link RangeUnit}, a {@link ConcentrationUnit} or {@code Area.class} */
	public UnitFormat(Object unit)
	{
		setUnit(unit);
	}

	public void setUnit(Object unit)
	{
		// Units are compared by identity; anything else, including PPM and null, gets four
		// decimals. PTS formats 123.6 as "124", Area formats 12346 as "1.235E4".
		String pattern = unit == RangeUnit.PTS ? "0" : unit == RangeUnit.HZ || unit == ConcentrationUnit.MG_PER_DLITRE
			? "0.00" : unit == Area.class ? "0.000E0" : "0.0000";
		// The pattern uses the default locale's symbols, so the decimal separator may be a comma.
		format = new DecimalFormat(pattern);
	}

	public String format(double value)
	{
		return format.format(value);
	}
}
