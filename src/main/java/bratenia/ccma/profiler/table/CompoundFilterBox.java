package bratenia.ccma.profiler.table;

import bratenia.ccma.common.ui.filter.FilterType;
import bratenia.ccma.common.ui.filter.RowFilter;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.spec.ChannelRule;
import bratenia.utils.Strings2;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * The quick filter above the Profiler's compound table. Its field keeps the compounds whose name holds the
 * text or, for "@ ppm" and "@ low high", the compounds with a cluster at that ppm value or in that ppm range.
 */
public final class CompoundFilterBox extends HBox
{
	private final TableHelper<ChannelRule> helper;

	public CompoundFilterBox(Metadata metadata)
	{
		FilterType<ChannelRule> type = new FilterType<>()
		{
			@Override
			public RowFilter<ChannelRule> createFilter(TableHelper<ChannelRule> table, String pattern)
			{
				Range ppm = location(pattern);
				// Empty text gives no filter. "@" text that does not parse also gives no filter,
				// instead of matching names against it.
				if (pattern.isEmpty() || pattern.startsWith("@") && ppm == null)
				{
					return null;
				}
				return new RowFilter<>(pattern)
				{
					@Override
					public boolean matches(ChannelRule rule)
					{
						return ppm != null ? metadata.inRegion(rule.getKey(), ppm)
							: Strings2.containsIgnoreCase(rule.getName(), pattern);
					}
				};
			}

			@Override
			public String getName()
			{
				return ProfilerMessages.filterCompoundsDialogTitle$;
			}
		};
		helper = new TableHelper<>()
		{
			@Override
			protected List<FilterType<ChannelRule>> getFilterTypes()
			{
				return List.of(type);
			}
		};
		HBox.setHgrow(helper, Priority.ALWAYS);
		getChildren().add(helper);
	}

	/** @return the compound table's filter field */
	public TableHelper<ChannelRule> getHelper()
	{
		return helper;
	}

	/** @return the ppm range of "@ ppm" or "@ low high", or null for other or unreadable text */
	private static Range location(String pattern)
	{
		if (!pattern.startsWith("@"))
		{
			return null;
		}
		// "@ 3.2" gives one part and so a one-point range. With more than two numbers, only the
		// first and last count. "@" alone fails to parse and gives null.
		String[] parts = pattern.substring(1).trim().split("\\s+");
		try
		{
			double a = Double.parseDouble(parts[0]);
			double b = Double.parseDouble(parts[parts.length - 1]);
			// The ends may be typed in either order.
			return new Range(Math.min(a, b), Math.max(a, b));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
