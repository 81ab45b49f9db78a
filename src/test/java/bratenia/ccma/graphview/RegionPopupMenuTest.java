/*
 * Drives the popup menu shown on a selected ppm region of an opened profiler document, and checks
 * how it filters the compound table, rescales a compound and feeds the statistics text. Before
 * each test, a fixture document is opened in a temporary folder and its range is set to the first
 * active compound's first cluster region; afterwards the document is closed. Menus are built and
 * fired inside Checks.run, and waitForFxEvents lets the table refresh before it is read.
 */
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
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.ccma.profiler.tools.operations.stats.StatisticsOperation;
import bratenia.ccma.ph.csi.Classification;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** The region popup menu on a selected ppm region: location filters, rescaling and statistics. */
class RegionPopupMenuTest
{
	@TempDir
	Path dir;

	/**
	 * host, key and region are set afresh before each test by open, and the tests and helpers read
	 * them.
	 */
	private BatchContext host;
	private ClusterKey key;
	private Range region;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
		MetaProfile profile = host.getMetadata().getMetaProfile();
		key = profile.activeKeys().first();
		region = region(key);
		Checks.run(() -> host.getMetadata().setRange(region));
	}

	/** @return the first cluster's region of the compound as placed on the spectrum */
	private Range region(ClusterKey compound)
	{
		AlignmentSettings placed = new AlignmentSettings(host.getMetadata().getLookup().getSettings(compound));
		placed.setSpectrum(host.getMetadata().getSpectrum());
		placed.setProfile(host.getMetadata().getMetaProfile());
		// The settings are given the document's spectrum and profile first, so the region of
		// cluster 0 is where the compound sits on this spectrum.
		return placed.getRegion(0, false);
	}

	/** Chooses the item of the popup menu on the region, as selected first; returns the compounds shown. */
	private List<ClusterKey> filter(Range selected, String item)
	{
		Checks.run(() ->
		{
			// The range is set, the menu built and the item fired in one call on the graphics
			// thread, so the item acts on this selection.
			host.getMetadata().setRange(selected);
			RegionPopupMenu menu = new RegionPopupMenu(host);
			menu.refreshItems(host.spectra());
			item(menu, item).fire();
		});
		WaitForAsyncUtils.waitForFxEvents();
		return host.getTable().getItems().stream().map(r -> r.getKey()).collect(Collectors.toList());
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
			// refreshItems must return true, and the rescale item must be enabled while a
			// compound's region is selected.
			state[0] = menu.refreshItems(host.spectra());
			state[1] = item(menu, Messages.rescaleSelRegPopupMenuLocFilterText$).isDisable();
			item(menu, Messages.selectedRegionPopupMenuLocFilterText$).fire();
		});
		assertTrue(state[0]);
		assertFalse(state[1]);
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(host.getTable().getItems().size() < all);
		assertTrue(host.getTable().getItems().stream().anyMatch(r -> r.getKey().equals(key)));
		// Filter replaces the filters, Add Filter adds one, and another document starts unfiltered
		ClusterKey other = host.getMetadata().getMetaProfile().activeKeys().stream()
			.filter(k -> host.getTable().getItems().stream().noneMatch(r -> r.getKey().equals(k))).findFirst().get();
		// other is an active compound that the first filter hid, so filtering on its region must
		// show it and must no longer show key.
		List<ClusterKey> replaced = filter(region(other), Messages.selectedRegionPopupMenuLocFilterText$);
		assertTrue(replaced.contains(other) && !replaced.contains(key), replaced.toString());
		// Adding key's region keeps the filter on other's region, so both compounds show while the
		// table stays smaller than unfiltered.
		List<ClusterKey> added = filter(region, Messages.addSelectedRegionPopupMenuLocFilterText$);
		assertTrue(added.contains(other) && added.contains(key) && added.size() < all, added.toString());
		// Opening another spectrum into the same host must bring back the full table.
		new OpenSpectrumTask(host, dir.resolve("sample.cnx")).run();
		assertEquals(all, host.getTable().getItems().size());
	}

	@Test
	void rescaleMatchesTheRegionsAreaAndStatisticsDescribeIt()
	{
		MetaProfile profile = host.getMetadata().getMetaProfile();
		double fitted = profile.getState(key).getValue();
		// The state is doubled first, so the rescale has a change to undo; the rescale over the
		// region must bring the value back to within 10% of the fitted value.
		Checks.run(() -> profile.setState(key, Classification.of(fitted * 2)));
		new RescaleOperation(host, region).run();
		assertEquals(fitted, profile.getState(key).getValue(), fitted * 0.1);
		String stats = StatisticsOperation.statistics(host.getMetadata());
		assertTrue(stats.startsWith("Points: "), stats);
	}
}
