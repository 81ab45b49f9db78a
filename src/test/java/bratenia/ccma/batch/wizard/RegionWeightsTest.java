/*
 * Checks that the linear fit's region weights are read from the
 * "profiler.conclinearfit.regionweights" preference and that WeightedRegionField refuses a bad
 * piece. The preference is put first and read back through a new BatchEditConfig's region source.
 * The field is then built from the weights read, inside Checks.run after FxWindows.start, and
 * edited there.
 */
package bratenia.ccma.batch.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.common.ui.controls.fields.WeightedRegionField;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Q: the linear fit's region weights (B6 options page): read from the preferences, edited in the field, bad pieces refused. */
class RegionWeightsTest
{
	@Test
	void weightsComeFromThePreferencesAndTheFieldRefusesBadPieces() throws Exception
	{
		// Points bratenia.home at a new temporary directory before any preference is put, so the
		// values below are not mixed with an existing home.
		System.setProperty("bratenia.home", Files.createTempDirectory("prefs").toString());
		// Pieces are split by a comma or a semicolon, with spaces allowed around '-' and ':'.
		// "nonsense" cannot be read, so only 0.5–4.5 with weight 2 and 6–9 with weight 0.5 remain,
		// in that order.
		Config.put("profiler.conclinearfit.regionweights", "0.5 - 4.5 : 2, nonsense; 6-9:0.5");
		RegionWeight[] weights = new BatchEditConfig().getRegionSource().getRegionWeights();
		assertEquals(2, weights.length, "the unreadable piece is skipped");
		assertEquals(new Range(6, 9), weights[1].getRegion());
		assertEquals(0.5, weights[1].getWeight());
		// "1..2" and "." are not numbers, so both of the first two pieces are dropped and only
		// 6-9:0.5 is left.
		Config.put("profiler.conclinearfit.regionweights", "1..2 - 3 : 1, . - 4 : 1, 6-9:0.5");
		assertEquals(1, new BatchEditConfig().getRegionSource().getRegionWeights().length, "pieces of bad numbers are skipped");

		FxWindows.start();
		// The lambda fills these slots and the assertions run after it returns; a lambda cannot
		// assign local variables, but it can write into an array.
		Object[] seen = new Object[4];
		Checks.run(() ->
		{
			// The allowed range is 0 to positive infinity, so a weight of zero or more passes and
			// the -1 typed below does not.
			WeightedRegionField field = new WeightedRegionField(weights, new Range(0, Double.POSITIVE_INFINITY));
			seen[0] = field.isValid();
			seen[1] = Arrays.stream(field.getRegionWeights()).mapToDouble(RegionWeight::getWeight).toArray();
			// The first piece is still valid; only the second piece's -1 weight should make the
			// whole field invalid.
			field.setText("0.5-4.5:2, 6-9:-1");
			seen[2] = field.isValid();
			seen[3] = field.getErrorMessage(true);
		});
		assertTrue((Boolean) seen[0]);
		assertArrayEquals(new double[] {2, 0.5}, (double[]) seen[1]);
		assertFalse((Boolean) seen[2], "a negative weight is refused");
		assertNotNull(seen[3]);
	}
}
