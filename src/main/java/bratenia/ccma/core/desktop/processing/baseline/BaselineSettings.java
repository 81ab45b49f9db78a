package bratenia.ccma.core.desktop.processing.baseline;

import bratenia.ccma.ph.baseline.auto.correction.BaselineType;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The settings of an automatic baseline correction: its type and named parameters.
 */
public final class BaselineSettings
{
    /** The default number of breakpoint windows of the spline baseline. */
    public static final int DEFAULT_SPLINE_WINDOWS = 16;

    private final BaselineType type;
    private final Map<String, ?> settings;

    public BaselineSettings(BaselineType type, Map<String, ?> settings)
    {
        this.type = type;
        // The map is copied, so later changes to the caller's map do not show here. Guava's
        // ImmutableMap rejects null keys and values.
        this.settings = ImmutableMap.copyOf(settings);
    }

    /** The parameters as "name=value" pairs separated by ";". */
    public static String toSettingsString(Map<String, ?> settings)
    {
        // Keys and values are written with toString(), without escaping, in the map's order. An
        // '=' or ';' inside a value makes the text ambiguous.
        return settings.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";"));
    }

    /** The number of breakpoint windows of the spline baseline. */
    public int getWindows()
    {
        // Throws if "windows" is missing (null unboxed) or its value is not a Number.
        return ((Number) settings.get("windows")).intValue();
    }

    public String describe()
    {
        // Gives the type's id, followed by " (windows=16)" when parameters exist. Nothing follows
        // the id when there are none.
        return type.getId() + (settings.isEmpty() ? "" : " (" + toSettingsString(settings) + ")");
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof BaselineSettings && ((BaselineSettings) obj).type == type
            && ((BaselineSettings) obj).settings.equals(settings);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, settings);
    }
}
