package bratenia.ccma.ph.csi;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.spec.Cache;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.expression.Expression;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A window in ppm, from a lower to an upper bound, within which a cluster may be placed (a restraint).
 * The empty window (both bounds zero) stands for no restraint.
 */
public final class Profile
{
	/**
	 * Both bounds zero means no restraint, so a real window of exactly [0, 0] ppm cannot be
	 * expressed.
	 */
	public static final Profile EMPTY = new Profile(0.0, 0.0);

	/**
	 * Not final: the setters change a window in place, and equals and hashCode follow its current
	 * bounds.
	 */
	private double lower;
	private double upper;

	public Profile(double lower, double upper)
	{
		this.lower = lower;
		this.upper = upper;
	}

	public ChemicalShift lowerBound()
	{
		return ChemicalShift.create(lower);
	}

	public ChemicalShift upperBound()
	{
		return ChemicalShift.create(upper);
	}

	/**
	 * The argument is unboxed, so null throws NullPointerException.
	 */
	public void setLowerBound(Double lower)
	{
		this.lower = lower;
	}

	public void setUpperBound(Double upper)
	{
		this.upper = upper;
	}

	/** @return true for the empty window, which means no restraint */
	public boolean isEmpty()
	{
		return lower == 0.0 && upper == 0.0;
	}

	/**
	 * Reads restraint windows from a tab-separated file, one row per window: compound name, cluster index,
	 * lower and upper bound in ppm. Rows that cannot be read (wrong column count, a number that does not
	 * parse, lower above upper, a compound not in the library or a cluster it does not have) are skipped
	 * and reported.
	 *
	 * @param path the file
	 * @param library the compounds the names are looked up in; null for the compound library
	 * @param errors receives a message per skipped row; null to log them
	 * @return the windows by cluster, or null if the file cannot be read
	 */
	public static SortedMap<AlignmentSpec, Profile> readTsv(Path path, Cache library, List<String> errors)
	{
		Cache lookup = library != null ? library : CompoundRegistry.getInstance();
		List<String> lines;
		try
		{
			lines = Files.readAllLines(path, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Log.warn("cannot read " + path + ": " + e.getMessage());
			return null;
		}
		// Sorted by cluster; a later row for the same cluster replaces an earlier one.
		SortedMap<AlignmentSpec, Profile> result = new TreeMap<>();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i);
			// Blank lines are skipped without a message but still count in the reported line
			// numbers.
			if (line.isBlank())
				continue;
			String error = null;
			// split drops trailing empty cells, so a row whose last cell is empty has fewer than 4
			// cells and is rejected.
			String[] cells = line.split("\t");
			if (cells.length != 4)
				error = "expected 4 columns";
			else
			{
				try
				{
					// All four cells are parsed before the compound is checked, so a bad number is
					// reported even when the compound is unknown.
					ClusterKey key = lookup.getClusterKey(cells[0].trim());
					int cluster = Integer.parseInt(cells[1].trim());
					double low = Double.parseDouble(cells[2].trim());
					double high = Double.parseDouble(cells[3].trim());
					ChannelRule rule = key == null ? null : lookup.get(key);
					// Checked in order (compound, cluster, bound order), and only the first
					// problem of a row is reported; equal bounds are accepted.
					if (rule == null)
						error = "compound not in the library: " + cells[0].trim();
					else if (!rule.isEnabled(cluster))
						error = "no cluster " + cluster + " in " + rule.getName();
					else if (low > high)
						error = "lower bound above upper bound";
					else
						result.put(new AlignmentSpec(key, cluster), new Profile(low, high));
				}
				catch (NumberFormatException e)
				{
					error = "not a number: " + e.getMessage();
				}
			}
			if (error != null)
			{
				// Line numbers count from 1, as an editor shows them.
				String message = path.getFileName() + " line " + (i + 1) + ": " + error;
				if (errors != null)
					errors.add(message);
				else
					Log.warn(message);
			}
		}
		return result;
	}

	/**
	 * Puts restraint windows on the compounds: each non-empty window becomes the bounds of its cluster's centre.
	 *
	 * @param windows the windows by cluster
	 * @param compounds the compounds by key; clusters of other compounds are skipped
	 */
	public static void applyProfiles(Map<AlignmentSpec, Profile> windows, Map<ClusterKey, AlignmentSettings> compounds)
	{
		windows.forEach((spec, window) ->
		{
			AlignmentSettings settings = compounds.get(spec.getClusterKey());
			// An empty window leaves the cluster's bounds as they were rather than clearing them;
			// disabled clusters are skipped.
			if (settings != null && !window.isEmpty() && settings.isEnabled(spec.getIndex()))
			{
				// Both bounds become constants, replacing whatever expressions the centre had.
				settings.setLowerBound(spec.getIndex(), Expression.constant(window.lower));
				settings.setUpperBound(spec.getIndex(), Expression.constant(window.upper));
			}
		});
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Profile && Double.compare(lower, ((Profile) o).lower) == 0
			&& Double.compare(upper, ((Profile) o).upper) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(lower) * 31 + Double.hashCode(upper);
	}

	@Override
	public String toString()
	{
		return "[" + lower + ", " + upper + "] ppm";
	}
}
