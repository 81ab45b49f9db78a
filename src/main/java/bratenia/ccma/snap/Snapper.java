/*
 * Finds the chemical shifts that line a spectrum's clusters up with its measured data, and writes
 * the best ones into a MetaProfile. The constructor sizes per-cluster buffers and makes a
 * zero-clamped copy of the data. runConvolution renders each cluster's simulated peaks into its
 * own profile, works out the range in points that each cluster may move, and groups clusters whose
 * traced ranges overlap. Each group is searched by brute force over combined offsets with
 * searchTransforms, which scores sums of shifted profiles against the data by cosine similarity or
 * a Belongie cost; the search is repeated with narrower ranges until it runs at a step of one
 * point. An optional clumping pass first scores each set of overlapping clusters as one rigid
 * block, and offsets x in points map to shifts of -x / scale ppm throughout.
 */
package bratenia.ccma.snap;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.research.JniFastMath;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.views.simulation.peaks.SimulatedPeak;
import bratenia.ccma.core.views.simulation.peaks.PeakSpectrumSimulator;
import bratenia.utils.jni.JniSupport;
import bratenia.utils.logging.Log;
import bratenia.utils.math.Similarity;
import bratenia.utils.math.VectorMath;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * Per-cluster arrays below are indexed by AlignmentSpec.getIndex() and sized to the dataset's full
 * cluster count, not to the number of clusters being snapped.
 */
public class Snapper {

    final AlignmentSettings     dataset;
    final Spectrum              spectrum;
    final ClusterKey                sampleId;
    final AlignmentSpec[]         clusters;
    /**
     * Minimum peak width: a peak is skipped when its width times binWidth falls below
     * minTolerance, which is epsilon times binWidth.
     */
    final double                epsilon = 1e-04;
    /**
     * Passed to PeakMath.peakRange as its third argument when sizing each peak's traced span.
     */
    final double                overlapFraction = .65;
    final double minTolerance;
    /**
     * Factor from ppm to points, taken from the spectrum's span of 1 ppm; with scale 400, an
     * offset of x = -8 points corresponds to a shift of 0.02 ppm.
     */
    final double               scale;
    final double               binWidth;
    /**
     * Multiplies each simulated peak intensity.
     */
    final double        intensityScale;
    /**
     * Number of data points; every profile buffer has this length.
     */
    final int                 binCount;

    MetaProfile transforms;
    /**
     * Best cosine score of the current search; it is reset to 0 before each search, so only
     * positive scores are ever recorded.
     */
    double bestScore;
    /**
     * Lowest Belongie cost of the current search; it is reset to Double.MAX_VALUE before each
     * search.
     */
    double bestCost;
    /**
     * Rendered, unshifted profile of each cluster, filled only inside its tracing window.
     */
    double[][] clusterProfiles;
    /**
     * Sum of the shifted profiles currently placed by the search; searchTransforms adds one
     * cluster, then restores the segment it overwrote, so the array returns to its prior content
     * after each call.
     */
    double[] workingProfile;
    /**
     * Scaled copy of workingProfile used by the Java Belongie scoring, written only inside the
     * scored ranges.
     */
    double[] scratchProfile;
    /**
     * Excluded, unlisted, locked and peakless clusters start as true; an open cluster becomes true
     * once its group is searched at step size 1.
     */
    boolean[] done; //True if cluster is processed
    /**
     * Widened by how far the cluster may move, so two clusters whose peaks could meet after
     * shifting count as overlapping.
     */
    Range[] tracingRanges; //extended tracing ranges, used to detect overlapping clusters
    /**
     * Point span covered by the cluster's unshifted peaks; the search shifts it by the trial
     * offset.
     */
    IntRange[] tracingWindows;	// during scan to only account for contributions, segment workingProfile to this
    /**
     * In points, with the same sign as the search offsets; narrowed between passes and by
     * clumping.
     */
    IntRange[] allowedRanges; // allowed movement of individual clusters

    double[] baseline; //spectrum data with negative values clamped to zero
    /**
     * Reused as a scratch buffer for the normalized target in Belongie scoring, written only
     * inside the scored ranges.
     */
    double[] normalizedTarget; //vector-normalized target

    /**
     * Copy of each cluster's first allowed range; every later narrowing is intersected with it.
     */
    IntRange[] maxRanges; //max possible for each cluster of data
    boolean pairwiseEnabled = false;	// pairwise range constraints, off by default
    boolean[] pairable;					// clusters eligible for pairwise constraints
    /**
     * For each pair of cluster indices, the allowed deviation in points of their relative offset
     * from its value at the current pH; the table is symmetric and its diagonal stays null.
     */
    IntRange[][] pairRanges;
    /**
     * Fraction of scale that gives pairTolerance; for example, scale 1000 gives (int) 3.0 = 3
     * points.
     */
    double rangeFraction = .003;
    int pairTolerance;

    /**
     * Upper bound on the estimated number of scored combinations; estimateStepSize raises the step
     * until the estimate fits under it.
     */
    int maxIterations = 200000;

    /**
     * Native scoring is used only when it is enabled in the config and JniSupport reports it
     * available.
     */
    boolean useJni = Config.getBoolean("profiler.snap.usejnifast") && JniSupport.isAvailable();
    /**
     * BELONGIE is chosen when the stripped config value matches it ignoring case; any other value
     * gives COSINE.
     */
    Similarity.Metric costFunction = Config
            .getString("profiler.snapper.costfunction").strip()
            .compareToIgnoreCase("BELONGIE") == 0 ? Similarity.Metric.BELONGIE
                    : Similarity.Metric.COSINE;
    /**
     * When true, runConvolution scores clumps before the group search.
     */
    boolean clumpFirst = false;

    /**
     * Create a snapper and prepare for snapping.
     *
     * @param spectrum spectrum to which we are snapping
     * @param profile profile to set shifts in
     * @param settings alignment settings for spectrum
     * @param clustersList list of cluster keys for clusters we are to snap
     */
    public Snapper(Spectrum spectrum, MetaProfile profile, AlignmentSettings settings, List<AlignmentSpec> clustersList) {
        // These are assert statements, so the checks run only when assertions are enabled.
        assert profile != null;
        assert spectrum != null;
        assert settings != null;
        assert !clustersList.isEmpty();

        sampleId = settings.getKey();
        dataset = settings;
        // Excluded clusters are removed from the caller's own list before it is copied into the
        // array.
        clustersList.removeIf((c) -> dataset.isExcluded(c));
        clusters = clustersList.toArray(new AlignmentSpec[clustersList.size()]);
        this.spectrum = spectrum;
        this.transforms = profile;

        // binWidth is the reciprocal of the point spacing; peak widths are multiplied by it.
        binWidth = 1 / this.spectrum.getPointSpacing();
        minTolerance = epsilon * binWidth;

        int n = dataset.getClusterCount();
        binCount = spectrum.getData().length;

        clusterProfiles = new double[n][binCount];
        workingProfile = new double[binCount];
        scratchProfile = new double[binCount];

        scale = this.spectrum.span(RangeUnit.PPM, RangeUnit.PTS, 1.0);
        pairTolerance = (int)(rangeFraction * scale);
        intensityScale = this.spectrum.getScale();

        done = new boolean[n];
        tracingRanges = new Range[n];
        tracingWindows = new IntRange[n];
        allowedRanges = new IntRange[n];
        maxRanges = new IntRange[n];
        pairable = new boolean[n];

        // The spectrum's data stays untouched; both arrays are separate copies.
        baseline = spectrum.getData().clone();
        normalizedTarget = spectrum.getData().clone();

        //clamp negative values of baseline to zero
        for (int i = 0; i < baseline.length; i++) {
            baseline[i] = Math.max(0, baseline[i]);
        }

        Log.log(true, "snapping " + dataset.getName());
    }

    /**
     * Run the convolution routines.
     */
    public void runConvolution() {
        // When every cluster is locked there is nothing to move; an empty clusters array also
        // leaves lockedAll true, so the method returns here as well.
        boolean lockedAll = true;
        for (AlignmentSpec c : clusters) {
            lockedAll &= transforms.getShift(c).isLocked();
        }
        if (lockedAll) {
            Log.log(true, "skipping because everything is locked for " + dataset.getName());
            return;
        }

        //keep track of snapping changes to spectrum
        transforms.setFlag(Snapper.class.getName(), true);


        // Range of values swept when determining pair ranges.
        double low = VectorMath.floorTo(spectrum.getPh().getValue(), 2);
        double width = VectorMath.floorTo(spectrum.getWidthPpm(), 2);
        double resolution = .1;
        Range maxpeakrange = new Range(low, low).widen(-width, width);
        int steps = (int)VectorMath.ceilTo(width * 2 / resolution, 0) + 1;

        // Positions, peaks and windows below are read from this copy, whose profile is set to
        // null, while shifts are written to transforms.
        final AlignmentSettings tmp = new AlignmentSettings(dataset);
        tmp.setSpectrum(spectrum);
        tmp.setProfile(null);
        int n = tmp.getClusterCount();

        //////DETERMINE BOUNDARY PAIRS (Z-OVERLAPPERS)
        // Run through range and track the position of every cluster.
        if (this.pairwiseEnabled) {
            final Spectrum t = new Spectrum(spectrum);
            for (int ii = 0; ii < n; ii++) {
                pairable[ii] = ProfileHelpers.isPairable(tmp, ii);
            }

            double[][] vars = new double[n][steps];
            int midpoint = (steps - 1) / 2;
            int q = 0;
            for (double h = maxpeakrange.lower(); h <= maxpeakrange.upper(); h += resolution) {
                t.setPh(new PHValue(h));
                tmp.setSpectrum(t);

                for (int i = 0; i < n; i++) {
                    // Record cluster positions at this step.
                    vars[i][q] = tmp.getPosition(i);
                }
                q++;
            }

            // Allowed relative transform range of each pair, scaled to points
            pairRanges = new IntRange[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    // The span of the pair's position difference over the sweep is converted to
                    // points, recentred on the difference at the midpoint and widened by
                    // pairTolerance. For example, differences from 0.10 to 0.14 ppm with 0.12 at
                    // the midpoint, scale 100 and tolerance 1 give [10,14] - 12 ± 1 = [-3,3].
                    double[] diff = MathArrays.ebeSubtract(vars[j], vars[i]);
                    Range r = new Range(NumberUtils.min(diff), NumberUtils.max(diff)).scaleBy(scale);
                    double cx = (vars[j][midpoint] - vars[i][midpoint]) * scale;
                    pairRanges[i][j] = r.widen(-cx - pairTolerance, -cx + pairTolerance).toIntRange();
                    // Stored for both orders, so lookups in searchTransforms work whichever
                    // cluster comes first.
                    pairRanges[j][i] = pairRanges[i][j];
                    Log.log(true, "[" + i + "," + j + "]= " + pairRanges[i][j]);
                }
            }
            // Puts the real spectrum back on the copy after the sweep changed its pH.
            tmp.setSpectrum(spectrum);
        }

        tmp.setClassification(Classification.of(10., false));

        //populate convolution done table
        for (int ii = 0; ii < dataset.getClusterCount(); ii++) {
            done[ii] = true;
        }
        for (AlignmentSpec c : clusters) {
            done[c.getIndex()] = false;
        }


        for (AlignmentSpec c : clusters) {
            final int p = c.getIndex();
            if (dataset.getShift(p).isLocked()) {
                done[p] = true;
            }
        }

        for (AlignmentSpec c : clusters) {
            int p = c.getIndex();

            // The original shift is kept so that a cluster with no usable peaks can be written
            // back unchanged.
            double origShift = transforms.getShift(c).getValue();
            boolean originalAutomatic = transforms.getShift(c).isAutomatic();
            boolean originalLocked = transforms.getShift(c).isLocked();

            //set allowable transform ranges from fixed or dynamic info
            if (dataset.isFixed(p)) {
                allowedRanges[p] = new Range(dataset.getShiftValue(p), dataset.getShiftValue(p)).scaleBy(-scale).toIntRange();
            } else {
                Range clusterRange = ProfileHelpers.rangeForCluster(tmp, p);
                allowedRanges[p] = clusterRange.widen(-tmp.getPosition(p), -tmp.getPosition(p)).scaleBy(-scale).toIntRange();
            }
            // Saved as the outer limit for all later narrowing.
            maxRanges[p] = new IntRange(allowedRanges[p].lower(), allowedRanges[p].upper());
            Log.log(true, "cluster " + p + " maximumTransformRange(PTS)= " + maxRanges[p].describe());

            //RANGE FOR TRACING OF THE CONTRIBUTION OF A CLUSTER OVER ALL PEAKS
            Range convRange = null;
            List<SimulatedPeak> list = new ArrayList<>();

            // Cleared so that each cluster's rendering holds only its own peaks before its window
            // is copied out.
            VectorMath.fill(workingProfile, 0);
            int n_peaks = tmp.getPeakCount(p);
            for (int q = 0; q < n_peaks; q++) {
                double position_shift, width_shift, intensity_shift;
                width_shift = tmp.getPeakWidth(p, q) * binWidth;
                // Peaks this narrow add neither range nor rendered contribution.
                if (width_shift < minTolerance) {
                    continue;
                }
                intensity_shift = tmp.getPeakIntensity(p, q) * intensityScale;
                position_shift = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, tmp.getPeakPosition(p, q));
                Range range = PeakMath.peakRange(position_shift, width_shift / 2, overlapFraction);
                // The tracing window is the union of the spans of all kept peaks.
                convRange = (convRange == null) ? range : convRange.union(range);
                list.add(SimulatedPeak.create(intensity_shift, position_shift, width_shift));
            }
            // Range of the contribution of the cluster over all peaks
            if (convRange == null) {
                Log.log(true, "null Range, skipping cluster " + p);
                done[p] = true;
                transforms.setShift(c, ChemicalShift.create(origShift, originalAutomatic, originalLocked));
                continue;
            }
            tracingWindows[p] = convRange.toIntRange();
            if (convRange.upper() > binCount) {
                Log.log("BUG!!!!! " + sampleId.toString() + " tracingRange_[" + p + "]= " +
                          convRange.describe());
            }
            Log.log(true, "tracing range cluster " + p + " " + tracingWindows[p].describe());

            tracingRanges[p] = null;

            SimulatedPeak[] contributions = list.toArray(new SimulatedPeak[list.size()]);
            (new PeakSpectrumSimulator(contributions)).render(false, new double[][] {workingProfile});
            System.arraycopy(workingProfile, tracingWindows[p].lower(), clusterProfiles[p], tracingWindows[p].lower(),
                             tracingWindows[p].length());

            // Store from low unshifted position to high + (cluster center -  low range).
            final double currentCenter = tmp.getPosition(p);
            final double varHigh = tmp.getTransformWindow(p).upper();
            final double varLow = tmp.getTransformWindow(p).lower();

            // The lower end moves down by (high - center) * scale and the upper end up by (center
            // - low) * scale. For example, center 3.0, window [2.9,3.2] and scale 100 add 20
            // points below and 10 above.
            tracingRanges[p] = convRange.widen(-(varHigh - currentCenter) * scale, (currentCenter - varLow) * scale);

        }

        //////////ITERATE ACROSS CLUSTERS AND FIND transform RANGE FOR MAX CORRELATION;

        VectorMath.fill(workingProfile, 0);

        // Clumping needs the profiles, windows and maxRanges filled above, and it narrows
        // allowedRanges for the search below.
        if (clumpFirst) {
            processClumps();
        }

        for (int ii = 0; ii < clusters.length; ii++) {
            AlignmentSpec c = clusters[ii];
            final int cNum = c.getIndex();
            if (done[cNum]) {
                continue;
            }

            // effectiveNumber counts the group members still open, cNum included; closed members
            // join at their current shift without enlarging the search.
            int effectiveNumber = 1;
            List<Integer> listClusters = new ArrayList<>();
            listClusters.add(cNum);


            Range combinedRange = tracingRanges[cNum];

            for (AlignmentSpec p : clusters) {
                if (p == c) {
                    continue;
                }
                final int cc = p.getIndex();

                // A candidate must overlap the growing combined range, and its overlap with cNum's
                // own range must be at least 75 wide for it to join.
                if ((tracingRanges[cc] != null) && combinedRange.overlaps(tracingRanges[cc])) {
                    Log.log(true, "cluster " + cNum + " @" + dataset.getPosition(cNum) + " overlaps with " + cc + " @" +
                              dataset.getPosition(cc));
                    Range xrange = tracingRanges[cNum].intersect(tracingRanges[cc]);
                    if (xrange == null) {
                        continue;
                    }
                    if (!(xrange.width() < 75.)) {
                        listClusters.add(cc);
                        if (!done[cc]) {
                            effectiveNumber++;
                        }
                        combinedRange = combinedRange.union(tracingRanges[cc]);
                    }
                    // The scan stops once three open clusters are grouped; closed clusters may
                    // already have been added before that.
                    if (effectiveNumber == 3) {
                        break;
                    }
                }
            }

            // Sorting makes the search order, and with it the pairRanges lookups, follow ascending
            // cluster index.
            Collections.sort(listClusters);
            Log.log(true, "effectiveNumber= " + effectiveNumber + " list cluster= " + listClusters.toString() +
                      " full combined convolutionRange= " + combinedRange.describe());
            Log.log(true, "Convoluting cluster set: " + listClusters);

            for (AlignmentSpec pp : clusters) {
                Log.log(true, "\t" + pp.toString() + " current mp transform (PTS)= " + transforms.getShift(pp).toPts(spectrum) + " done= " +
                          done[pp.getIndex()]);
            }

            VectorMath.fill(workingProfile, 0);

            // Besides choosing the step, estimateStepSize runs the full search and writes the best
            // shifts to transforms.
            int stepSize = estimateStepSize(listClusters);
            Log.log(true, "was done with stepSize " + stepSize);
            // A step of 1 means the last search was point-exact, so its result is final. With
            // three open members only cNum is closed, and its neighbours are searched again in
            // their own groups.
            if (stepSize == 1) {
                if (effectiveNumber > 2) {
                    done[cNum] = true;
                    Log.log(true, "only marked cluster " + cNum + " as done with transform " + transforms.getShift(new
                              AlignmentSpec(sampleId,
                                    cNum)).toPts(spectrum));
                } else {
                    for (int x : listClusters) {
                        done[x] = true;
                        Log.log(true, "marked cluster " + x + " as done with transform " + transforms.getShift(new
                                  AlignmentSpec(sampleId,
                                        x)).toPts(spectrum));
                    }
                }
            } else {
                // Otherwise each open member's range is cut to its current best offset ± stepSize
                // inside maxRanges, and ii-- revisits the same index for a finer pass.
                for (int cluster : listClusters) {
                    if (done[cluster]) {
                        continue;
                    }
                    AlignmentSpec g = new AlignmentSpec(sampleId, cluster);
                    allowedRanges[cluster] = new Range(transforms.getShift(g).toPts(spectrum) - stepSize, transforms.getShift(g).toPts(spectrum) + stepSize).
                      toIntRange();
                    if (allowedRanges[cluster].intersect(maxRanges[cluster]) == null) {
                        Log.log("very big problem: ");
                        Log.log("cluster key " + g.toString() + " allowed= " + allowedRanges[cluster].describe() +
                                  " does not intersect with " + maxRanges[cluster].describe());
                        Log.log("\ninfo:");
                        Log.log("----------------------------------------------------------");
                        Log.log("listClusters =" + listClusters.toString());
                        Log.log("stepSizeDoneAt= " + stepSize);
                        Log.log("cNum= " + cluster);
                        Log.log("mp transform= " + transforms.getShift(g) + "   in pts= " + transforms.getShift(g).toPts(spectrum));
                        Log.log("listClusters =" + listClusters.toString());
                        for (int q = 0; q < n; q++) {
                            Log.log("maximumTransformRange_[" + q + "]= " + maxRanges[q].describe());
                        }
                    }
                    allowedRanges[cluster] = allowedRanges[cluster].intersect(maxRanges[cluster]);
                    Log.log(true, "*** changed allowedTransformRange [" + cluster + " to " + allowedRanges[cluster].
                              toString());
                }
                ii--;
                continue;
            }
        }

        //remove flag
        transforms.setFlag(Snapper.class.getName(), false);
        Log.log(true, "done convoluting " + dataset.getName());
    }

    /**
     * Picks the smallest step whose estimated number of combinations fits maxIterations, then runs
     * searchTransforms with that step and returns it. The estimate multiplies, over open clusters
     * only, the integer quotient of range length by step. For example, three open ranges of length
     * 100 give 1,000,000 at step 1 and 50^3 = 125,000 at step 2, so the step is 2.
     */
    private int estimateStepSize(List<Integer> listClusters) {
        //determine an iteration spacing by estimating
        int stepSize = 0;
        List<IntRange> list = new ArrayList<>();
        for (int k : listClusters) {
            double xx_range_left = 0.;
            double xx_range_right = 0.;
            AlignmentSpec g = new AlignmentSpec(sampleId, k);
            // A closed cluster is placed at its current shift only, so it adds to the sum without
            // being moved.
            if (done[k]) {
                {
                    xx_range_left = transforms.getShift(g).toPts(spectrum);
                    xx_range_right = xx_range_left;
                }
            } else {
                xx_range_left = allowedRanges[k].lower();
                xx_range_right = allowedRanges[k].upper();
            }
            Log.log(true, "adding range [" + xx_range_left + "," + xx_range_right + "] for cluster " + k +
                      " transform window (ppm)=" + dataset.getTransformWindow(k).toString());
            list.add(new Range(xx_range_left, xx_range_right).toIntRange());
        }
        double estimate = 1;
        double mult = 1;

        do {
            stepSize++;
            estimate = 1.;

            for (int i = 0; i < list.size(); i++) {
                int ii = (listClusters.get(i)).intValue();
                if (!done[ii]) {
                    // This is integer division: a range shorter than stepSize makes the estimate
                    // 0, which ends the loop.
                    mult = list.get(i).length() / stepSize;
                    estimate *= mult;
                }
            }
            Log.log(true, "clusters: " + listClusters.toString() + " stepSize= " + stepSize + " estimate # of iterations=" + estimate);
        } while (estimate > maxIterations);


        int maxPos_start[] = new int[listClusters.size()];
        // Reset so the search below keeps only the best of its own combinations; shifts are
        // written whenever a combination beats these values.
        bestScore = 0;
        bestCost = Double.MAX_VALUE;
        searchTransforms(0, maxPos_start, listClusters, list, stepSize, workingProfile, baseline);

        return stepSize;
    }

    /**
     * Recursively scans the transforms of the listed clusters and stores the best scoring shifts.
     */
    private void searchTransforms(int index, int maxPos[], List<Integer> listClusters_transforming, List<IntRange> list,
                                  int stepSize, double[] workingProfile, double[] spectrumData) {
        // Level index places cluster mdx at each offset from start to end in steps of stepSize,
        // recursing to the next level until every listed cluster is placed. The summed profile is
        // scored only at the last level, so ranges of 3 and 4 offsets give 12 scored sums.
        double[] copyProfile = new double[spectrumData.length];
        int mdx = listClusters_transforming.get(index).intValue();

        double mm1, mm2, mm3, mm4;
        mm1 = mm2 = mm3 = mm4 = 0.;
        int start = list.get(index).lower();
        int end = list.get(index).upper();

        // With pairwise constraints on, a cluster that follows a pairable one may take only
        // offsets that keep their relative offset within pairRanges, shifted by the previous
        // cluster's chosen offset; if no legal offset remains, this branch is dropped.
        if (pairwiseEnabled && index > 0) {
            int prev = listClusters_transforming.get(index - 1);
            if (pairable[prev] && pairable[mdx]) {
                //tracks the legal region allowed for alignment
                IntRange xx = pairRanges[prev][mdx].subRange(maxPos[index - 1], maxPos[index - 1]);
                xx = xx.intersect(list.get(index));
                if (xx == null) {
                    return;
                }
                start = xx.lower();
                end = xx.upper();
            }
        }
        for (int x = start; x <= end; x += stepSize) {
            maxPos[index] = x;
            // Saves the segment the shifted window will overwrite, so it can be restored after
            // this offset's subtree and workingProfile holds only the sum of the levels above.
            System.arraycopy(workingProfile, tracingWindows[mdx].lower() + x, copyProfile, 0, tracingWindows[mdx].
                               length());
            // Adds the cluster's profile moved by x points.
            for (int c : tracingWindows[mdx]) {
                workingProfile[c + x] += clusterProfiles[mdx][c];
            }
            if (index == listClusters_transforming.size() - 1) {
                // Each placed cluster's window is shifted by its offset, then overlapping windows
                // are merged so every point is scored once; for example, [10,20], [15,30] and
                // [40,50] become [10,30] and [40,50].
                List<IntRange> union_ranges = new ArrayList<IntRange>();
                for (int i = 0; i < listClusters_transforming.size(); i++) {
                    int mpdx = listClusters_transforming.get(i).intValue();
                    union_ranges.add(i, tracingWindows[mpdx].subRange(maxPos[i], maxPos[i]));
                }
                Collections.sort(union_ranges); //sort ranges in ascending order
                for (int j = 0; j < union_ranges.size() - 1;) {
                    IntRange r1 = union_ranges.get(j);
                    IntRange r2 = union_ranges.get(j + 1);
                    if (r1.overlaps(r2)) {
                        union_ranges.remove(j);
                        union_ranges.remove(j);
                        union_ranges.add(j, r1.union(r2));
                    } else {
                        j++;
                    }
                }
                double mg_sp = 0., mg_target = 0.;
                double corrAccum = 0.;


                // Scoring covers only the merged windows, not the whole spectrum.
                switch (costFunction) {
                    case COSINE:
                        double normDotProduct, normSpectra, normWorking;
                        normDotProduct = normSpectra = normWorking = 0.;
                        // The Java path computes one cosine over all merged windows together.
                        if (!useJni) {
                            for (IntRange range : union_ranges) {
                                for (int i : range) {
                                    normDotProduct += workingProfile[i] * spectrumData[i];
                                    normSpectra += spectrumData[i] * spectrumData[i];
                                    normWorking += workingProfile[i] * workingProfile[i];
                                }
                            }
                            corrAccum = normDotProduct / (Math.sqrt(normWorking) *
                                                          Math.sqrt(normSpectra));
                        } else {
                            // The native implementation works over each range separately
                            for (IntRange r : union_ranges) {
                                corrAccum += JniFastMath.cosineSum(spectrumData, workingProfile, r);
                            }
                        }
                        // Only a strictly greater score wins, so a tie keeps the first combination
                        // found; the shift of every placed cluster is then written, not just this
                        // level's.
                        if (corrAccum > bestScore) {
                            bestScore = corrAccum;
                            int slot = 0;
                            for (int k : listClusters_transforming) {
                                AlignmentSpec g = new AlignmentSpec(sampleId, k);
                                // The offset maxPos in points becomes -maxPos / scale ppm; an
                                // exact zero is stored as 1e-05, and locked shifts are left
                                // unchanged.
                                double shift = -maxPos[slot++] / scale;
                                if (shift == 0.) {
                                    shift = 1.e-05;
                                }
                                if (!transforms.getShift(g).isLocked()) {
                                    transforms.setShift(g, ChemicalShift.create(shift, true));
                                }
                            }
                        }
                        break;
                    default:
                        double accum = 0.;
                        // The Java path L2-normalizes both vectors over the merged windows, then
                        // sums (d - s)^2 / (d + s); for example, d = 0.6 and s = 0.4 add 0.04.
                        if (!useJni) {
                            for (IntRange range : union_ranges) {
                                for (int i : range) {
                                    mg_target += spectrumData[i] * spectrumData[i];
                                    mg_sp += workingProfile[i] * workingProfile[i];
                                }
                            }
                            mg_sp = 1.f / Math.sqrt(mg_sp);
                            mg_target = 1.f / Math.sqrt(mg_target);
                            for (IntRange range : union_ranges) {
                                for (int i = range.lower(); i <= range.upper(); i++) {
                                    normalizedTarget[i] = spectrumData[i] * mg_target;
                                }
                                for (int i = range.lower(); i <= range.upper(); i++) {
                                    scratchProfile[i] = workingProfile[i] * mg_sp;
                                }
                                for (int i = range.lower(); i <= range.upper(); i++) {
                                    double dd, ss, num, den;
                                    dd = normalizedTarget[i];
                                    ss = scratchProfile[i];
                                    num = dd - ss;
                                    den = dd + ss;
                                    accum += (num * num) / den;
                                }
                            }
                        } else {
                            for (IntRange r : union_ranges) {
                                accum += JniFastMath.squaredDiffSum(spectrumData, workingProfile, r);
                            }
                        }
                        // The lower cost wins, and shifts are written the same way as in the
                        // cosine branch.
                        if (accum < bestCost) {
                            bestCost = accum;
                            int slot = 0;
                            for (int k : listClusters_transforming) {
                                AlignmentSpec g = new AlignmentSpec(sampleId, k);
                                double shift = -maxPos[slot++] / scale;
                                if (shift == 0.) {
                                    shift = 1.e-05;
                                }
                                if (!transforms.getShift(g).isLocked()) {
                                    transforms.setShift(g, ChemicalShift.create(shift, true));
                                }
                            }
                        }
                        break;
                }
            } else {
                searchTransforms(index + 1, maxPos, listClusters_transforming, list, stepSize, workingProfile, spectrumData);
            }

            // Restores the saved segment before the next offset is tried.
            System.arraycopy(copyProfile, 0, this.workingProfile, tracingWindows[mdx].lower() + x, tracingWindows[mdx].
                               length());
        }
    }


    ////////////////////////////////////////
    //  CLUMPING                          //
    ////////////////////////////////////////

    /**
     * Find clumps of interacting/overlapping clusters. A clump is two or more clusters whose variance ranges overlap,
     * directly or through other clusters of the clump. The shifts of the settings are restored before returning.
     *
     * @param ac the AlignmentSettings
     * @return the clumps, each as a list of cluster indices
     */

    public final List<List<Integer>> findClumps(AlignmentSettings ac) {
        // <editor-fold defaultstate="collapsed">

        Preconditions.checkNotNull(ac);
        // Variance ranges are read with each cluster's shift set to zero and the shift is then put
        // back, so the ranges compare clusters at their unshifted positions.
        Range[] vranges = new Range[ac.getClusterCount()];
        int index, otherIndex;

        // Populate the variance range table
        for (AlignmentSpec c : clusters) {
            index = c.getIndex();
            ChemicalShift r = ac.getShift(index);
            ac.setShift(index, ChemicalShift.ZERO);
            vranges[index] = ac.getRegion(index, false);
            // An empty region is replaced by a single point at index * 10000, which differs for
            // every index.
            if (vranges[index].isEmpty()) {
                vranges[index] = new Range(index * 10000, index * 10000);
            }
            ac.setShift(index, r);
        }

        // Check for overlapping cluster ranges. To be faster, could mark those clusters that already appear in a
        // set.
        int i, j;
        // Every ordered pair of distinct overlapping clusters adds a two-element set, so each
        // overlap appears twice; the merge below joins the duplicates.
        List<Set<Integer>> setList = Lists.newLinkedList();
        for (AlignmentSpec a : clusters) {
            index = a.getIndex();
            for (AlignmentSpec b : clusters) {
                otherIndex = b.getIndex();
                if (index != otherIndex) {
                    if (vranges[index].overlaps(vranges[otherIndex])) {
                        setList.add(Sets.newHashSet(index, otherIndex));
                    }
                }
            }
        }


        // merge clump sets that share clusters
        for (i = 0; i < setList.size(); i++) {
            for (j = i + 1; j < setList.size(); j++) {
                if (!Sets.intersection(setList.get(i), setList.get(j)).isEmpty()) {
                    setList.set(i, Sets.union(setList.get(i), setList.get(j)));
                    setList.remove(j);
                    j = i; // the grown set is checked again against all later sets
                }
            }
        }
        // Each clump has at least two indices, and clusters that overlap nothing are left out.
        ArrayList<List<Integer>> result = new ArrayList<>();
        // When getVersion() returns 213 no clumps are returned; otherwise each merged set becomes
        // a list.
        if (ac.getVersion() != 213) {
            setList.forEach((s) -> {
                result.add(new ArrayList<Integer>(s));
            });
        }


        return result;
        // </editor-fold>
    }

    /**
     * Find the clumps and set a common shift for the clusters of each clump.
     */
    private void processClumps() {
        // Merged clumps share no clusters, so each cluster is shifted by at most one clump.
        List<List<Integer>> clumps = findClumps(dataset);
        Log.log(true, "Determined Clumps:");
        clumps.forEach((clump) -> {
            Log.log(true, clump.toString());
        });

        clumps.forEach((clump) -> {
            processClump(clump);
        });

        return;
    }

    /**
     * Process the clump.
     *
     * @param clump list of cluster id's that are clumped together
     */
    private void processClump(List<Integer> clump) {
        // The members' profiles are summed into one template, so the clump moves as a rigid block.
        double[] tp = new double[binCount];

        Log.log(true, "\n---- Processing clump " + clump.toString());
        for (int c : clump) {
            for (int x : tracingWindows[c]) {
                tp[x] += clusterProfiles[c][x];
            }
        }
        // range is the union of the members' tracing windows. The template is cut to it,
        // normalized by VectorMath.normalizedRange for BELONGIE and copied raw for COSINE.
        IntRange range = tracingWindows[clump.get(0)];
        for (int k : clump) {
            range = range.union(tracingWindows[k]);
        }
        Log.log(true, "convolution tracing range= " + range.toString());
        double[] spectrumData;
        if (costFunction == Similarity.Metric.BELONGIE) {
            spectrumData = VectorMath.normalizedRange(tp, range.lower(), range.upper());
        } else {
            spectrumData = new double[range.length()];
            System.arraycopy(tp, range.lower(), spectrumData, 0, range.length());
        }

        // The offsets allowed for the whole clump are those that every member's maxRanges admits.
        IntRange intersectedRanges = maxRanges[clump.get(0)];
        for (int k : clump) {
            intersectedRanges = intersectedRanges.intersect(maxRanges[k]);
        }
        for (int k : clump) {
            Log.log(true, "maximumTransformRange[" + k + "]= " + maxRanges[k].describe());
        }
        Log.log(true, "clump transform range (PTS)= " + intersectedRanges.toString());
        // The template is scored against the zero-clamped data at positions from range.lower() +
        // intersectedRanges.lower() to range.upper() + intersectedRanges.upper().
        double[] r_array = Similarity.slidingScores(spectrumData, 0, -1,
                                            baseline,
                                            range.lower() + intersectedRanges.lower(),
                                            range.upper() + intersectedRanges.upper(),
                                            costFunction);
        int position = 0;
        int runner = 0;

        // Cosine keeps the highest score; the other metric keeps the lowest cost.
        switch (costFunction) {
            case COSINE:
                position = VectorMath.indexOfMax(r_array);
                break;
            default:
                position = VectorMath.indexOfMin(r_array);
                break;
        }
        // The index into the scores plus the lowest allowed offset gives the offset in points; for
        // example, intersected range [-20,15] and best index 12 give -8, a shift of 8 / scale ppm.
        runner = position + intersectedRanges.lower();
        Log.log(true, "best transform clump " + clump.toString() + " method A= " + runner);

        //NOW SET VALUES
        for (int c : clump) {
            AlignmentSpec g = new AlignmentSpec(sampleId, c);
            double shift = -runner / scale;
            if (shift == 0.) {
                shift = 1.e-05;
            }
            if (!transforms.getShift(g).isLocked()) {
                transforms.setShift(g, ChemicalShift.create(shift, true));
            }
            Log.log(true, "restriction of cluster transforms for cluster " + c);
            Log.log(true, "was:  " + allowedRanges[c].toString());
            // The later search may then move each member only within pairTolerance of the clump
            // offset, inside its maxRanges.
            allowedRanges[c] = new IntRange(runner - pairTolerance, runner + pairTolerance);
            allowedRanges[c] = allowedRanges[c].intersect(maxRanges[c]);
        }
        return;
    }
}
