package bratenia.ccma.common.support.startup.checks;

import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.app.context.ContextHolder;

/**
 * Checks run when a program has started: an installation that is not activated is told that it
 * runs unlicensed.
 */
public final class StartupChecks
{
    private StartupChecks()
    {
    }

    /**
     * The notice shows only when the installation is not activated. The owner's window holder is
     * passed on as is, even when it is null.
     */
    public static void perform(ContextHolder owner, boolean activated)
    {
        if (!activated)
        {
            FeatureDialogs.showUnlicensedFeature(owner.getWindowHolder());
        }
    }
}
