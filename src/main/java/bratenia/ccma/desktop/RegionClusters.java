/*
 * Selects alignment cluster specs whose regions overlap a ppm range and turns them into cluster
 * keys. getClusterKeys reads the batch metadata's ppm range. getClusters maps the metaprofile's
 * active keys through the lookup to their non-null alignment settings. collectClusters then
 * gathers, into a sorted set, each spec whose region overlaps that range. isOverlapping is
 * separate: it tests one member's region against a region source's excluded and included ranges,
 * and exclusion wins.
 */
package bratenia.ccma.desktop;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.profiler.engine.tasks.fitting.RegionSource;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.logging.Log;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class RegionClusters {
	
	/**
	 * Returns true only when the member's region (fetched with the true flag) meets no excluded
	 * range and at least one included range. For example, a region touching both an excluded and
	 * an included range gives false. An empty included list always gives false.
	 */
	public static boolean isOverlapping(AlignmentSettings alignments, int memberId, RegionSource scaleSource) {
		boolean isOverlap = false;
		Set<Range> additionsSubset = new HashSet<>(Arrays.asList(scaleSource.getIncludedRanges()));
		Set<Range> excludedsSubset = new HashSet<>(Arrays.asList(scaleSource.getExcludedRanges()));
		
		for (Range excl : excludedsSubset) {
			Range clusterRegion = alignments.getRegion(memberId, true);
			// A null intersection counts as no overlap; the loop stops at the first excluded range
			// that does overlap.
			isOverlap = (excl.intersect(clusterRegion) != null);
			
			if (isOverlap) {
				break;
			}
		}
		
		if (isOverlap) {
			return false;
		}
		
		for (Range included : additionsSubset) {
			Range clusterRegion = alignments.getRegion(memberId, true);
			isOverlap = (included.intersect(clusterRegion) != null);			
			
			if (isOverlap) {
				break;
			}
		}		
		return isOverlap;
	}
	
	public static SortedSet<AlignmentSpec> collectClusters(final Collection<AlignmentSettings> alignments, final Range range) {
		// The TreeSet uses the specs' natural ordering and keeps one of any specs that compare
		// equal, so a spec reached through several settings appears once.
		final SortedSet<AlignmentSpec> clusters = new TreeSet<>();
		for (final AlignmentSettings r : alignments) {
			// Null settings in the collection are skipped rather than failing.
			if (r == null) {
				continue;
			}
			r.forEachIndex(index -> {
				// Here the region is fetched with the false flag, unlike isOverlapping, which
				// passes true.
				final Range clusterRegion = r.getRegion(index, false);
				boolean isOverlap = (clusterRegion.overlaps(range));
				if (isOverlap) {
					clusters.add(r.getSpec(index));
				}
			});
		}
		return clusters;
	}
	
	public static SortedSet<AlignmentSpec> getClusters(BatchContext batchContext) {
	
		final SortedSet<AlignmentSpec> clusters = new TreeSet<>();
		
		final Metadata metadata = batchContext.getMetadata();
		final Lookup lookup = metadata.getLookup();
		
		final MetaProfile metaProfile = metadata.getMetaProfile();
		Log.info("the metaprofile has " + metaProfile.activeKeys().size() + " members");
		final Range range = metadata.getRange(RangeUnit.PPM);
		final boolean isSelectionRegionMode = (range != null);
		Log.info("state in isSelectRegionMode= " + isSelectionRegionMode);
		final Range selectionRegion = metadata.getRange(RangeUnit.PPM);

		if (selectionRegion == null) {
			Log.info("no regions are selected");
			return clusters;
		}
		// Keys with no settings in the lookup are dropped, and the Set keeps repeated settings
		// objects only once.
		final Set<AlignmentSettings> leaves = metaProfile.activeKeys().stream().filter(x -> lookup.getSettings(x) != null)
				.map(x -> lookup.getSettings(x)).collect(Collectors.toSet());
		final SortedSet<AlignmentSpec> regionLocations = collectClusters(leaves, range);
		Log.info("found " + regionLocations.size() + " clusters in this region");	
		return regionLocations;
	}
	
	public static SortedSet<ClusterKey> getClusterKeys(BatchContext batchContext) {
		
		final Metadata metadata = batchContext.getMetadata();
		final SortedSet<ClusterKey> keys = new TreeSet<>();
		final Range range = metadata.getRange(RangeUnit.PPM);
		// A missing range returns an empty set before getClusters runs; getClusters would also
		// return empty in that case.
		if (range==null) {
			return keys;
		}
		final SortedSet<AlignmentSpec> regionLocations = getClusters(batchContext);
		regionLocations.forEach(c -> {
			keys.add(c.getClusterKey());
		});
		return keys;
	}
}
