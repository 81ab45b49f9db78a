package bratenia.ccma.core.model.spectrum.action;

/**
 * A label attached to a spectrum's data, telling which processing produced it; replacing the data clears it.
 */
public final class Tag
{
    private final String name;

    /**
     * The name is the only text a tag shows.
     */
    public Tag(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
