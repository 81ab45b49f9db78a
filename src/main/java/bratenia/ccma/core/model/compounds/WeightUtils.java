package bratenia.ccma.core.model.compounds;

import bratenia.ccma.app.model.weight.WeightListener;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.ui.data.RefCardLibrary;
import bratenia.ccma.refeditor.Messages;

import com.google.common.collect.ImmutableSet;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Molecular formula and weight of reference cards: their display text, and the freshness of the cards
 * looked up by CCID.
 */
public final class WeightUtils
{
	private static final Map<Long, CompoundRecord> RECORDS = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while being told without breaking
	 * the loop; each loop sees a fixed snapshot.
	 */
	private static final List<WeightListener> LISTENERS = new CopyOnWriteArrayList<>();

	private WeightUtils()
	{
	}

	/** @return the record of the compound with the id as last read from its reference card, or the empty record */
	public static CompoundRecord getRecord(long ccid)
	{
		// An unknown id gives the empty record, never null.
		return RECORDS.getOrDefault(ccid, CompoundRecord.EMPTY);
	}

	/** Remembers a record read from a reference card and tells the listeners it was added or updated. */
	public static void register(CompoundRecord record)
	{
		// The record replaces any earlier one of the same CCID; the equality check keeps an
		// unchanged re-read from notifying.
		CompoundRecord before = RECORDS.put(record.getCcid(), record);
		if (!record.equals(before))
		{
			ImmutableSet<CompoundRecord> changed = ImmutableSet.of(record);
			ImmutableSet<CompoundRecord> none = ImmutableSet.of();
			// A new CCID is reported in the first set, a replaced record in the second; the third
			// set is always empty here.
			LISTENERS.forEach(l -> l.recordsChanged(before == null ? changed : none, before == null ? none : changed, none));
		}
	}

	public static void addListener(WeightListener listener)
	{
		LISTENERS.add(listener);
	}

	public static void removeListener(WeightListener listener)
	{
		LISTENERS.remove(listener);
	}

	/**
	 * Formats a card's formula and weight for display, one per line.
	 *
	 * @param record a {@link CompoundRecord}
	 * @param locale the locale of the number, or null for the default one
	 * @return the text; "" for anything but a card with a name
	 */
	public static String format(Object record, Locale locale)
	{
		if (!(record instanceof CompoundRecord) || ((CompoundRecord) record).getCommonName().isEmpty())
			return "";
		CompoundRecord r = (CompoundRecord) record;
		// A null locale falls back to the default, so the decimal mark follows the user's
		// settings.
		NumberFormat number = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		// At most four decimals, e.g. 180.15588 shows as 180.1559 in an English locale.
		number.setMaximumFractionDigits(4);
		// An unknown weight leaves the text after the weight label blank.
		String weight = r.getMolecularWeight().isUnknown() ? "" : number.format(r.getMolecularWeight().getValue());
		return r.getCommonName() + "\n" + Messages.mCompPaneFormulaLabelText$ + " " + r.getMolecularFormula()
			+ "\n" + Messages.mCompPaneWeightLabelText$ + " " + weight;
	}

	/** Marks the cards looked up by CCID out of date, so they are read again: called when a card is saved. */
	public static void validate()
	{
		RefCardLibrary.invalidate();
	}
}
