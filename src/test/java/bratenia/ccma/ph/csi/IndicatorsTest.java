/*
 * Checks the pH indicator and CSI formulas against values worked out by hand, the errors raised by
 * the expression parser, and that a custom CSI survives a save and a reload of the registry. The
 * custom test sets a temporary home and starts the graphics toolkit before the registry is
 * reloaded.
 */
package bratenia.ccma.ph.csi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ExpressionException;

import java.nio.file.Files;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** The pH indicators' formulas, the CSI formulas, and a custom CSI saved and reloaded. */
class IndicatorsTest
{
    @Test
    void indicatorFormulas()
    {
        // at pH = pKa each imidazole peak sits half way between its acid and base shifts
        assertArrayEquals(new double[] { 8.20, 7.305 }, PHIndicator.IMIDAZOLE.computeValues(new PHValue(6.95)), 1e-9);
        for (PHIndicator indicator : PHIndicator.INDICATORS)
        {
            // A pH at 40% of each indicator's range, away from its edges, must come back from the
            // indicator's own shifts within 0.001, with one shift per counted peak.
            double ph = indicator.getRange().lower() + 0.4 * indicator.getRange().width();
            double[] shifts = indicator.computeValues(new PHValue(ph));
            assertEquals(indicator.getCount(), shifts.length);
            assertEquals(ph, indicator.computeValue(shifts).getValue(), 1e-3, indicator.getName());
        }
    }

    @Test
    void csiFormulas() throws Exception
    {
        double h = Math.pow(10, -3.56442);
        // The expected value is the same formula written out at pH 7.
        assertEquals(8.23508 + h * (8.44447 - 8.23508) / (h + 1e-7), CsiRegistry.FORMATE.evaluatePh(new PHValue(7)), 1e-9);
        assertEquals(6.5096, CsiRegistry.FUMARATE.evaluatePh(new PHValue(7)), 1e-3);
        assertEquals(0.8389, CsiRegistry.FORMATE.evaluateAtFreq(new PHValue(7), 600), 1e-12);
        // An unbound variable k makes evaluation throw, and an unclosed parenthesis makes parsing
        // throw.
        assertThrows(ExpressionException.class, () -> Expression.parse("2 * ph + k").evaluate("ph", 7.0));
        assertThrows(IllegalArgumentException.class, () -> Expression.parse("2 * (ph"));
    }

    @Test
    void customCsiIsSavedAndReloaded() throws Exception
    {
        System.setProperty("bratenia.home", Files.createTempDirectory("csi").toString());
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // the toolkit runs already
        }
        CsiRegistry.reload();
        Csi acetate = CsiRegistry.getOrCreate("Acetate", Classification.of(2.0),
            Expression.parse("1.91 + 0.18 / (1 + 10^(ph - 4.76))"), Expression.parse("1"), Expression.parse("1"));
        assertTrue(CsiRegistry.setCustom(acetate));
        // After a reload, the registry must return a custom CSI equal to the one set.
        CsiRegistry.reload();
        assertEquals(acetate, CsiRegistry.getCustom());
        // At pH 4.76, 10^(ph−4.76) is 1, so the shift is 1.91 + 0.18/2 = 2.00.
        assertEquals(1.91 + 0.09, CsiRegistry.getCustom().evaluatePh(new PHValue(4.76)), 1e-9);
        assertTrue(CsiRegistry.setCustom(null), "clearing the custom CSI succeeds");
        assertNull(CsiRegistry.getCustom());
    }
}
