/*
 * Shows the profiler's welcome dialog. The base class receives a formatted main text, the shared
 * sample option, the activation state and an identifying key string. The option's sample text
 * depends on whether activation reports a benchtop setup, and its action opens a sample through a
 * CnxSampleAction.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.data.samples.SampleArgs;
import bratenia.ccma.common.actions.base.SampleAction;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.common.ui.dialogs.welcome.SampleDialogBase;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.core.analysis.samples.CnxSampleAction;
import bratenia.utils.Strings2;

import java.util.Map;

/**
 * The profiler's welcome dialog, offering a sample to open.
 */
public final class WelcomeDialog extends SampleDialogBase
{
    /**
     * A single static option instance that every welcome dialog shares.
     */
    public static final SampleDialogBase.Option sampleOption = new WelcomeSampleOption();

    public WelcomeDialog(BatchContext owner)
    {
        // The second format argument is the literal "%s", so that placeholder stays in the
        // resulting text.
        super(owner, Strings2.format(ProfilerMessages.welcomeDialogMainText$,
                new Object[]{"https://docs.example/support/suite/27.0/#?profiler", "%s"}),
                sampleOption, Activation.getInstance().isEnabled(), "profiler.welcome.dialog");
    }

    private static final class WelcomeSampleOption extends SampleDialogBase.Option
    {
        public WelcomeSampleOption()
        {
            super(Activation.getInstance().isBenchtop() ? ProfilerMessages.welcomeDialogBenchtopSampleText$
                    : ProfilerMessages.welcomeDialogSampleText$, "profiler.cnx", "");
        }

        @Override
        protected SampleAction createAction(ContextHolder contextHolder, Map<String, Object> inputs)
        {
            // Casts the holder to BatchContext, so it must be one; any other holder type throws
            // ClassCastException.
            return new CnxSampleAction((BatchContext) contextHolder, new SampleArgs(inputs));
        }
    }
}
