package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.application.research.ResearchScoring;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ConcentrationFit;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.utils.checks.Checks;

/**
 * Computes the match factors of the selected compounds ({@link ResearchScoring}: the best r-squared and overlap
 * of a cluster's line with the spectrum, in percent), stores the r-squared as each compound's score and shows
 * both in the status line.
 */
public final class MatchFactorTask extends ProfileEdit
{
    public MatchFactorTask(BatchContext host)
    {
        super(host, "Match Factors", (spectrum, profile) ->
        {
            StringBuilder text = new StringBuilder();
            for (AlignmentSettings settings : ConcentrationFit.bindSelected(host, spectrum, profile).values())
            {
                double[] scores = ResearchScoring.computeScores(settings, spectrum);
                // The first score is the r-squared, in percent, and it replaces the compound's
                // stored score.
                profile.setScore(settings.getKey(), scores[0]);
                // Entries are joined by two spaces; trim drops the pair after the last one.
                text.append(String.format("%s: R2 %.1f%%, overlap %.1f%%  ", settings.getName(), scores[0], scores[1]));
            }
            // The text is complete when this runs because the loop has finished; the status line
            // is set later.
            Checks.runLater(() -> host.getStatusDisplay().setText(text.toString().trim()));
        });
    }
}
