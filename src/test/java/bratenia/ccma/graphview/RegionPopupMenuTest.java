package bratenia.ccma.graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.graph.RescaleOperation;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.tools.operations.stats.StatisticsOperation;
import bratenia.ccma.ph.csi.Classification;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.nio.file.Path;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** The region popup menu on a selected ppm region (P8): location filters, rescaling and statistics. */
class RegionPopupMenuTest
{
	@TempDir
	Path dir;

	private BatchContext host;
	private ClusterKey key;
	private Range region;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
		MetaProfile profile = host.getMetadata().getMetaProfile();
		key = profile.activeKeys().first();
		AlignmentSettings placed = new AlignmentSettings(host.getMetadata().getLookup().getSettings(key));
		placed.setSpectrum(host.getMetadata().getSpectrum());
		placed.setProfile(profile);
		region = placed.getRegion(0, false);
		Checks.run(() -> host.getMetadata().setRange(region));
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	private MenuItem item(RegionPopupMenu menu, String text)
	{
		return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
	}

	@Test
	void selectedRegionFiltersTheCompoundTable()
	{
		int all = host.getTable().getItems().size();
		boolean[] state = new boolean[2];
		Checks.run(() ->
		{
			RegionPopupMenu menu = new RegionPopupMenu(host);
			state[0] = menu.refreshItems(host.spectra());
			state[1] = item(menu, Messages.rescaleSelRegPopupMenuLocFilterText$).isDisable();
			item(menu, Messages.selectedRegionPopupMenuLocFilterText$).fire();
		});
		assertTrue(state[0]);
		assertFalse(state[1]);
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(host.getTable().getItems().size() < all);
		assertTrue(host.getTable().getItems().stream().anyMatch(r -> r.getKey().equals(key)));
	}

	@Test
	void rescaleMatchesTheRegionsAreaAndStatisticsDescribeIt()
	{
		MetaProfile profile = host.getMetadata().getMetaProfile();
		double fitted = profile.getState(key).getValue();
		Checks.run(() -> profile.setState(key, Classification.of(fitted * 2)));
		new RescaleOperation(host, region).run();
		assertEquals(fitted, profile.getState(key).getValue(), fitted * 0.1);
		String stats = StatisticsOperation.statistics(host.getMetadata());
		assertTrue(stats.startsWith("Points: "), stats);
	}
}
