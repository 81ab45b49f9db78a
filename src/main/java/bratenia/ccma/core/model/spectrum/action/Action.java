package bratenia.ccma.core.model.spectrum.action;

import bratenia.ccma.core.data.spectrum.Spectrum;

/**
 * A processing step recorded on a spectrum; its text names the kind of step.
 */
public abstract class Action
{
    private final String name;

    protected Action(String name)
    {
        this.name = name;
    }

    /** Performs the step on the spectrum's data. */
    public abstract void apply(Spectrum spectrum);

    /** Whether the step leaves the spectrum as it is. */
    public boolean isEmpty()
    {
        // Steps that change nothing override this to return true.
        return false;
    }

    @Override
    public String toString()
    {
        // Subclasses append their details to the name, as RegionDeletion adds its range.
        return name;
    }
}
