/*
 * Exercises the spectrum and FID conversions, the binary FID stream, the peak helpers and two
 * vector helpers on synthetic data whose answers can be worked out by hand. Most data comes from
 * lorentzians, a sum of unit-height lines plus seeded Gaussian noise, so every run sees the same
 * values. Spectra are built from FIDs made by fidFromSpectrum, and then the data is replaced or
 * analysed.
 */
package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;
import bratenia.utils.range.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FID and spectrum conversions, the FID stream, peak areas, peaks, noise and ratios on known data, and the vector helpers. */
class FidUtilsTest
{
    private static double[] lorentzians(int n, double noise, int... centers)
    {
        double[] y = new double[n];
        Random random = new Random(3);
        for (int i = 0; i < n; i++)
        {
            for (int c : centers)
                y[i] += 16.0 / ((i - c) * (i - c) + 16.0);
            y[i] += noise * random.nextGaussian();
        }
        return y;
    }

    @Test
    void fidToSpectrumAndBack()
    {
        double[] spectrum = lorentzians(2048, 0.01, 500, 1300);
        ComplexValue[] fid = FidUtils.fidFromSpectrum(spectrum);
        // Phase correcting the FID made from a spectrum must give the same spectrum back to within
        // 1e-9.
        assertArrayEquals(spectrum, FidUtils.phaseCorrect(fid), 1e-9);
        Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, 2048 / 7200.0, 2048, 4.7, 0), fid);
        // After the data is zeroed, the update must carry it into the FID, so the phase-corrected
        // FID is all zeros too.
        s.setData(new double[2048]);
        s.update(true, false);
        assertArrayEquals(new double[2048], FidUtils.phaseCorrect(s.getFid()), 1e-12);
    }

    @Test
    void fidStream()
    {
        ComplexValue[] fid = { new ComplexValue(1.5, -2), new ComplexValue(0.25, 3), new ComplexValue(-7, 0) };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(FidUtils.writeFid(out, fid));
        ComplexValue[] read = FidUtils.readFid(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3, read.length);
        assertEquals(-2, read[0].getImaginary());
        assertEquals(-7, read[2].getReal());
        // Dropping the last three bytes leaves an incomplete value, and reading must then give
        // null instead of a partial array.
        byte[] truncated = Arrays.copyOf(out.toByteArray(), out.size() - 3);
        assertNull(FidUtils.readFid(new ByteArrayInputStream(truncated)));
    }

    @Test
    void areasPeaksAndNoise()
    {
        double[] two = new double[10];
        Arrays.fill(two, 2);
        // With ten values of 2, the full range gives 20 and half the range gives 10, so the area
        // scales with the covered fraction of the points.
        assertEquals(20, PeakAnalysis.areaUnder(two, new Range(0, 1)), 1e-12);
        assertEquals(10, PeakAnalysis.areaUnder(two, new Range(0, 0.5)), 1e-12);
        double[] squares = {1, 4, 9, 16, 25};
        PeakAnalysis.differentiate(squares);
        // Each value becomes the next value minus itself (4−1=3, 9−4=5, and so on), and the last
        // value, which has no next value, stays 25.
        assertArrayEquals(new double[] {3, 5, 7, 9, 25}, squares, 1e-12);

        Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, 4096 / 7200.0, 4096, 4.7, 0),
            FidUtils.fidFromSpectrum(lorentzians(4096, 0, 1000)));
        double ppm = s.ppmAt(1000);
        // A window of ±0.2 ppm round the line at point 1000 must hold exactly one peak. Its second
        // entry is the position in points and its third is 4, the line's half width at half
        // height.
        List<double[]> peaks = PeakAnalysis.findPeaksInRange(s, new Range(ppm - 0.2, ppm + 0.2), 3, 0.1, true, true);
        assertEquals(1, peaks.size());
        assertEquals(1000, peaks.get(0)[1], 0.5);
        assertEquals(4, peaks.get(0)[2], 0.8);
        assertEquals(1000, s.convert(RangeUnit.PPM, RangeUnit.PTS, ppm), 1e-9);

        // Noise is estimated three times on the same line: with no noise, with σ 0.01 and with σ
        // 0.02. The first estimate must be near zero, and the third must be twice the second.
        double noiseless = PeakAnalysis.estimateNoise(s);
        s.setData(lorentzians(4096, 0.01, 1000));
        double small = PeakAnalysis.estimateNoise(s);
        s.setData(lorentzians(4096, 0.02, 1000));
        double large = PeakAnalysis.estimateNoise(s);
        assertTrue(noiseless < small * 1e-3, noiseless + " vs " + small);
        assertEquals(2, large / small, 0.1);
    }

    @Test
    void ratioOverARangeOutsideTheSpectrumFallsBackToTheScales()
    {
        Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, 2048 / 7200.0, 2048, 4.7, 0),
            FidUtils.fidFromSpectrum(lorentzians(2048, 0.01, 500)));
        Range[] outside = { new Range(40, 50) };
        // The range 40 to 50 ppm lies outside this spectrum's shifts, so no intervals remain, and
        // the ratio of the spectrum to itself then comes out as 1.0.
        assertEquals(List.of(), PeakAnalysis.toSortedIntervalsVarargs(s, outside));
        assertEquals(1.0, PeakAnalysis.computeRatio(s, s, outside, outside));
    }

    @Test
    void bigEndianVectorFile(@TempDir Path dir) throws IOException
    {
        Path file = dir.resolve("v.bin");
        // The true flag writes big-endian doubles, which DataInputStream reads back unchanged.
        VectorMath.writeBinaryVectorToFile(new double[] { 1.5, -2 }, file.toString(), true);
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file)))
        {
            assertEquals(1.5, in.readDouble());
            assertEquals(-2, in.readDouble());
        }
    }

    @Test
    void windowedNoiseStartsAtTheStart()
    {
        double[] values = lorentzians(400, 0.01), mask = new double[400];
        Arrays.fill(mask, 1);
        for (int i = 0; i < 100; i++)
            values[i] *= 100;
        // Scaling the first 100 values up must not matter when the window starts at point 100, so
        // the result over 100..399 must equal the result over the copied tail with −1 for both
        // bounds.
        assertEquals(VectorMath.meanOfWindowedStdDevs(Arrays.copyOfRange(values, 100, 400), Arrays.copyOfRange(mask, 100, 400), -1, -1, 10),
            VectorMath.meanOfWindowedStdDevs(values, mask, 100, 399, 10), 1e-12);
    }
}
