/*
 * Checks both auto-phasing entry points, AutoPhase.autoPhase and Autophaser.autophase, on
 * synthetic spectra. Each spectrum is a sum of Lorentzians with a little seeded noise, and its
 * data is replaced by that absorption rotated by a known zero order angle. A found phase passes
 * when applying it through phased() gives every peak above 0.9 and no point below -0.1. Further
 * tests set zero order and first order limits in Config and reset them in finally blocks. They
 * also check that a zero order only run leaves later plain calls unchanged, and that 512 points
 * give null.
 */
package bratenia.ccma.autophase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.desktop.FidUtils;

import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Both auto-phasing algorithms on Lorentzian spectra dephased by a known angle. */
class AutophaseTest
{
    @BeforeAll
    static void home() throws Exception
    {
        // Gives the configuration a fresh temporary home for the Config changes these tests make.
        System.setProperty("bratenia.home", Files.createTempDirectory("autophase").toString());
    }

    /** Lorentzians (half width 2 points) at the given points, dephased by the given zero order angle. */
    static Spectrum spectrum(int n, double dephaseDegrees, int... centers)
    {
        double[] absorption = new double[n];
        // A fixed seed makes the noise, and so every result, the same on each run.
        Random noise = new Random(7);
        for (int i = 0; i < n; i++)
        {
            for (int c : centers)
                absorption[i] += 4.0 / ((i - c) * (i - c) + 4.0);
            absorption[i] += 1e-4 * noise.nextGaussian();
        }
        Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, n / 7200.0, n, 4.7, 0), FidUtils.fidFromSpectrum(absorption));
        // The stored data is the absorption rotated by minus the dephase angle, with no first
        // order term.
        s.setData(phased(absorption, new Phase(-Math.toRadians(dephaseDegrees), 0)));
        return s;
    }

    static double[] phased(double[] data, Phase phase)
    {
        double[] re = new double[data.length], im = new double[data.length], out = new double[data.length];
        // Goes through an FID so the data is split into real and imaginary parts that the phase
        // correction can rotate.
        FidUtils.fillFromFid(FidUtils.fidFromSpectrum(data), true, re, im);
        FidUtils.applyPhaseCorrection(phase, re, im, out);
        return out;
    }

    private static void assertAbsorptive(Spectrum s, Phase phase, int... centers)
    {
        // The peaks have height about 1 before dephasing, so 0.9 allows for noise and small phase
        // error, and -0.1 catches leftover dispersive dips.
        double[] y = phased(s.getData(), phase);
        for (int c : centers)
            assertTrue(y[c] > 0.9, "peak at " + c + " is " + y[c] + " after " + phase);
        double min = Double.MAX_VALUE;
        for (double v : y)
            min = Math.min(min, v);
        assertTrue(min > -0.1, "negative dip " + min + " after " + phase);
    }

    @Test
    void dephasedSpectrumComesBackPositive()
    {
        int[] centers = { 1800, 4400, 5400, 6600 };
        Spectrum s = spectrum(8192, 40, centers);
        assertAbsorptive(s, AutoPhase.autoPhase(s), centers);
        assertAbsorptive(s, Autophaser.autophase(s, true, false), centers);
        assertAbsorptive(s, Autophaser.autophase(s, false, true), centers);
    }

    @Test
    void zeroOrderLimitsAreHonoured()
    {
        Config.put("processor.right.phase.enabled", true);
        Config.put("processor.right.phase.lowerbound", 10.0);
        Config.put("processor.right.phase.upperbound", 20.0);
        try
        {
            // The spectrum is dephased by 60 degrees, outside the 10 to 20 degree window, so the
            // result must still land inside it, within 1e-3.
            double degrees = Math.toDegrees(AutoPhase.autoPhase(spectrum(2048, 60, 700, 1500), true).getZeroOrder());
            assertTrue(degrees >= 10 - 1e-3 && degrees <= 20 + 1e-3, "zero order " + degrees);
        }
        finally
        {
            Config.put("processor.right.phase.enabled", false);
        }
    }

    @Test
    void zeroOrderOnlyRunLeavesThePlainCallPhasingBothOrders()
    {
        Spectrum s = spectrum(2048, 60, 700, 1500);
        Phase both = AutoPhase.autoPhase(s, false);
        AutoPhase.autoPhase(s, true);
        // Phases are compared through toString. A zero order only call in between must not change
        // what the plain call returns.
        assertEquals(both.toString(), AutoPhase.autoPhase(s).toString());
    }

    @Test
    void firstOrderLimitsLeaveTheZeroOrderFree()
    {
        int[] centers = { 1800, 4400, 5400, 6600 };
        Spectrum s = spectrum(8192, 40, centers);
        Config.put("processor.left.phase.enabled", true);
        // The left limits bound the first order to ±5 degrees, while the zero order still has to
        // undo the 40 degree dephasing.
        Config.put("processor.left.phase.lowerbound", -5.0);
        Config.put("processor.left.phase.upperbound", 5.0);
        try
        {
            Phase phase = Autophaser.autophase(s, true, false);
            assertAbsorptive(s, phase, centers);
            assertTrue(Math.abs(phase.firstOrderDegrees()) <= 5 + 1e-3, "first order " + phase);
        }
        finally
        {
            Config.put("processor.left.phase.enabled", false);
        }
    }

    @Test
    void tooFewPoints()
    {
        Spectrum small = spectrum(512, 30, 200);
        // Both algorithms return null when the spectrum has only 512 points.
        assertNull(AutoPhase.autoPhase(small));
        assertNull(Autophaser.autophase(small, true, false));
    }
}
