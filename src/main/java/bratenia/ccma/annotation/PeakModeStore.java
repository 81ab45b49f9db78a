package bratenia.ccma.annotation;

import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;

import bratenia.utils.checks.Checks;

import java.util.HashMap;
import java.util.Map;

//    holds the peak mode by key, defaulting to PEAK_BASED
public abstract class PeakModeStore extends DeviceRegistry
{
    // fields
    private final Map<ClusterKey, PeakMode> modes;
    private final boolean testRunning;  //  true while JUnit tests run

    public PeakModeStore ()
    {
        modes = new HashMap<>();
        // Read once at construction. A later change to the property has no effect on this
        // instance.
        testRunning = System.getProperty ("junit.running") != null;
    }

    public final PeakMode getMode (ClusterKey _key)
    {
        PeakMode mode = null;
        if (_key != null) {
            mode = modes.get (_key);
        }
        // An absent or null key reports PEAK_BASED.
        return (mode == null) ? PeakMode.PEAK_BASED : mode;
    }

    public final void setMode (ClusterKey _key, PeakMode _mode)
    {
        // A null mode removes the entry, so getMode reports PEAK_BASED again.
        if (_mode == null) {
            modes.remove (_key);
        } else {
            modes.put (_key, _mode);
        }
    }
    
    /**
     * Takes the peak mode from the registered rule of a newly active key.
     *
     * @param _key the given key.
     * @param _active whether the key has just become active.
     */
    protected final void refreshMode (ClusterKey _key, boolean _active)
    {
        // While tests run, the registry is never consulted and modes are left as they are.
        if (! testRunning) {
            Checks.run (() -> {
                ChannelRule rule = CompoundRegistry.getInstance().get (_key);
                // The mode is set only when the key has just become active and a rule is
                // registered. Otherwise the existing mode is kept.
                if (_active && (rule != null)) {
                    setMode (_key, rule.getFitStyle());
                }
            });
        }
    }    


}
