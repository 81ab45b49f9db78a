/*
 * Builds the text lines shown over the graph. buildText gives the sum-line area of the visible
 * range plus its share of the total area. addLines then adds lines for the active cluster key: the
 * selected count or cluster id, the cluster center, how far the cluster moved, and a known
 * concentration or area. The constructor registers four listeners that call refresh when the
 * inputs change. dispose removes those same listener instances, so it must run before the overlay
 * is dropped. The three UnitFormat fields are shared, and the helpers reset their unit before each
 * use.
 */
package bratenia.ccma.graphview;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.model.fitting.LocationFilter;
import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.app.model.weight.WeightListener;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.annotation.CacheListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.ui.graph.InfoLinesOverlay;
import bratenia.ccma.core.widgets.support.format.UnitFormat;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ClusterColors;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.tools.areas.SelectionListener;
import bratenia.utils.range.Range;

import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.util.Set;

import javafx.scene.paint.Color;

final class GraphInfoLines extends InfoLinesOverlay {

	/**
	 * Source of the metadata, spectra and axis settings that every line reads, and the registry
	 * the listeners attach to.
	 */
	private final BatchContext host;

	/**
	 * These listener fields hold the exact instances that removeListeners unregisters. They stay
	 * null until addListeners runs from the constructor.
	 */
	private ModelListener clusterListener = null;
	private CacheListener peakListener = null;
	private SelectionListener regionListener = null;
	private WeightListener unitListener = null;

	/**
	 * This format is shared by addCenterLines and addMovementLines, and each sets it to the axis
	 * unit right before formatting.
	 */
	private final UnitFormat ppmFormat = new UnitFormat(RangeUnit.PPM);
	private final UnitFormat mmolFormat = new UnitFormat(ConcentrationUnit.MMOL_PER_LITRE);
	private final UnitFormat areaFormat = new UnitFormat(Area.class);
	/**
	 * The % pattern multiplies the ratio by 100 and rounds to a whole percent, so 0.256 formats as
	 * "  ( 26% )".
	 */
	private final DecimalFormat percentFormat = new DecimalFormat("  ( #% )");

	GraphInfoLines(BatchContext host) {
		super(host);

		this.host = host;
		// Registration happens once, after the base overlay is built, so every later metadata
		// change can trigger refresh.
		this.addListeners();
	}

	@Override
	public void dispose() {
		// Listeners are detached before the base class disposes, so no callback reaches a disposed
		// overlay.
		this.removeListeners();
		super.dispose();
	}

	//  Listeners

	private void addListeners() {
		Metadata metadata = this.host.getMetadata();

		// The keys checked here match the keys passed to addListener below. A key added to one
		// list must also be added to the other, or it will not cause a refresh.
		this.clusterListener = key -> {
			if (Metadata.Key.CONC_UNIT.equals(key)
					|| Metadata.Key.SELECTED_CLUSTERS_PR.equals(key)
					|| Metadata.Key.HOVERED_CLUSTER.equals(key)
					|| Metadata.Key.SELECTED_COMPOUNDS_PR.equals(key)
					|| Metadata.Key.PROFILE.equals(key)
					|| Document.Property.SPECTRUM.equals(key)) {
				this.refresh();
			}
		};
		metadata.addListener(this.clusterListener,
				Metadata.Key.CONC_UNIT,
				Metadata.Key.SELECTED_CLUSTERS_PR,
				Metadata.Key.HOVERED_CLUSTER,
				Metadata.Key.SELECTED_COMPOUNDS_PR,
				Metadata.Key.PROFILE,
				Document.Property.SPECTRUM);

		// Refreshes on cluster status, reading and updating changes, but ignores any change
		// flagged as an undo operation.
		this.peakListener = new NoOpListener() {
			@Override
			public void statusChanged(ClusterKey ck, Classification before, Classification after, boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}

			@Override
			public void readingChanged(AlignmentSpec spec, ChemicalShift before, ChemicalShift after, boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}

			@Override
			public void updatingChanged(boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}
		};
		// Added through cache().add, but removed in removeListeners through setRegistered(false,
		// ...) on the same cache.
		this.host.getMetadata().cache().add(this.peakListener);

		// Both callbacks refresh only while a location filter exists. compoundChanged also
		// requires that the changed key equal the filter's compound.
		this.regionListener = new SelectionListener() {
			@Override
			public void compoundChanged(ClusterKey ck) {
				Metadata metadata = GraphInfoLines.this.host.getMetadata();
				LocationFilter locFilt = metadata.locationFilter();
				if (locFilt != null) {
					if (locFilt.compound().equals(ck)) {
						GraphInfoLines.this.refresh();
					}
				}
			}

			@Override
			public void selectionChanged() {
				if (GraphInfoLines.this.host.getMetadata().locationFilter() != null) {
					GraphInfoLines.this.refresh();
				}
			}
		};
		this.host.spectra().addListener(this.regionListener);

		// Refreshes only when a location filter is set and the concentration unit is mg/dL. That
		// is the unit whose display addKnownLines ties to the compound's molecular weight.
		this.unitListener = (from, to, session) -> {
			Metadata md = this.host.getMetadata();
			LocationFilter lf = md.locationFilter();
			if (lf != null && metadata.getConcentrationUnit() == ConcentrationUnit.MG_PER_DLITRE) {
				this.refresh();
			}
		};
		WeightUtils.addListener(this.unitListener);
	}

	private void removeListeners() {
		this.host.getMetadata().removeListener(this.clusterListener);
		this.host.getMetadata().cache().setRegistered(false, this.peakListener);
		this.host.spectra().removeListener(this.regionListener);
		WeightUtils.removeListener(this.unitListener);
	}

	//  InfoLinesOverlay

	@Override
	protected String formatSumLine(String sumText) {
		// The sum line is its own whole, so it gets a ratio of 1.0, shown as "  ( 100% )" unless
		// the total area is below 0.001.
		return super.formatSumLine(sumText) + formatPercent(1.0);
	}

	@Override
	protected String buildText() {
		// Stays null when the spectrum, its data, the profile or the visible range is missing. It
		// becomes an empty string when the area over the range is undefined.
		String result = null;
		Metadata md = this.host.getMetadata();
		MetaProfile metaProfile = md.getMetaProfile();
		Spectrum spectrum = md.getSpectrum();

		// The visible range is taken in points, and the sum line's area is measured over it.
		Range reg = axis().visibleRange(RangeUnit.PTS);
		boolean availability = spectrum != null && spectrum.getData() != null && metaProfile != null && reg != null;

		if (availability) {
			Area spectralArea = this.host.spectra().sumLine().area(reg);
			if (spectralArea.isUndefined()) {
				result = "";
			} else {
				double area = spectralArea.value();
				double total = this.totalArea();
				String partial = Messages.printf(Messages.graphInfoLinesSumlineAreaText$, formatArea(area));
				// For example, an area of 25 over a total of 100 gives 0.25, shown as "  ( 25% )".
				// A zero total gives an infinite or NaN ratio, which formatPercent turns into "".
				result = partial + this.formatPercent(area / total);
			}
		}

		return result;
	}

	/**
	 * Returns an empty string for an infinite or NaN ratio, or when totalArea() is below 0.001.
	 * This keeps near-zero totals from producing huge percentages.
	 */
	private String formatPercent(double ratio) {
		double total = this.totalArea();
		String result;
		if (Double.isInfinite(ratio) || Double.isNaN(ratio) || total < 0.001) {
			result = "";
		} else {
			result = this.percentFormat.format(ratio);
		}
		return result;
	}

	@Override
	protected void addLines() {
		// The call order fixes the on-screen order: cluster, center, movement, then known line.
		// Each helper writes at the index it receives and returns the next free index.
		int lineCount = 0;
		lineCount = this.addClusterLines(lineCount);
		lineCount = this.addCenterLines(lineCount);
		lineCount = this.addMovementLines(lineCount);
		lineCount = this.addKnownLines(lineCount);
	}

	private int addKnownLines(int lineCount) {
		Metadata md = this.host.getMetadata();
		Spectrum spectrum = md.getSpectrum();
		MetaProfile metaProfile = md.getMetaProfile();
		ClusterKey ck = md.getActiveKey();
		LocationFilter locFilt = md.locationFilter();

		// Known lines need an active key, a spectrum, a profile and a location filter. Otherwise
		// the index passes through unchanged.
		if (ck == null || spectrum == null || metaProfile == null || locFilt == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.getState(ck).isUnknown();
		boolean hasSelections = md.getSelectedClusterSpecs().size() > 0;
		boolean hasHover = md.getHoveredCluster() != null;
		// In peak-based mode a concentration line is shown. In every other mode the line shows the
		// area that spectra() reports for the key.
		if (locFilt.mode() == PeakMode.PEAK_BASED) {
			if (hasKnowns && (hasSelections || hasHover)) {
				Classification known = metaProfile.getState(ck);
				// The molecular weight comes from the record for the filter's compound id and is
				// passed to the concentration conversion.
				MolecularWeight weight = locFilt != null
						? WeightUtils.getRecord(locFilt.compoundId()).getMolecularWeight()
						: MolecularWeight.EMPTY;
				ConcentrationUnit unit = md.getConcentrationUnit();
				// mg/dL needs a molecular weight. With an unknown weight the line falls back to
				// mmol/L, and shows both the value and the symbol in that unit.
				if (weight.isUnknown() && unit == ConcentrationUnit.MG_PER_DLITRE) {
					unit = ConcentrationUnit.MMOL_PER_LITRE;
				}
				this.mmolFormat.setUnit(unit);
				String mmol = Messages.printf(Messages.graphInfoLinesKnownConcText$, this.mmolFormat.format(
						known.convert(unit, weight)), unit.getSymbol());
				setLine(mmol, lineCount++);
			}

		} else if (hasSelections || hasHover) {
			// An undefined area adds no line, and lineCount is not advanced.
			Area known = this.host.spectra().area(ck);
			if (!known.isUndefined()) {
				String rs = Messages.printf(Messages.graphInfoLinesKnownAreaText$, areaFormat.format(known.value()));
				setLine(rs, lineCount++);
			}
		}
		return lineCount;
	}

	private int addClusterLines(int lineCount) {
		Metadata md = this.host.getMetadata();
		Spectrum spectrum = md.getSpectrum();
		MetaProfile metaProfile = md.getMetaProfile();
		ClusterKey ck = md.getActiveKey();

		if (ck == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.getState(ck).isUnknown();
		boolean hasHover = md.getHoveredCluster() != null;
		boolean hasSelected = md.getSelectedClusterSpecs().size() > 0;

		// The configuration flag decides whether a cluster's index is shown instead of a count.
		boolean showIds = Config.getBoolean("platform.clusterids.show");

		// A selection takes priority over the hover, and the hovered cluster is used only when
		// nothing is selected.
		if (hasKnowns && (hasSelected || hasHover)) {
			if (hasSelected) {
				Set<AlignmentSpec> selected = md.getSelectedClusterSpecs();
				int size = selected.size();
				AlignmentSpec first = Iterables.getFirst(selected, null);
				// With ids shown and exactly one selection, the line shows that cluster's index.
				// Otherwise it shows a count, pluralized when the size is not 1; three selected
				// gives the plural text with 3.
				String sl = showIds && size == 1
						? Messages.printf(Messages.singular(Messages.graphInfoLinesSelectedClusterIDText$), first.getIndex())
						: Messages.printf(Messages.pluralize(Messages.graphInfoLinesSelectedClustersText$, size != 1), size);
				setLine(sl, lineCount++);

			} else if (hasHover) {
				// A hovered cluster adds a line only when ids are shown.
				if (showIds) {
					AlignmentSpec hovered = md.getHoveredCluster();
					String hi = Messages.printf(Messages.singular(Messages.graphInfoLinesSelectedClusterIDText$), hovered.getIndex());
					setLine(hi, lineCount++);
				}
			}
		}
		return lineCount;
	}

	private int addCenterLines(int lineCount) {
		Metadata md = this.host.getMetadata();
		Spectrum spectrum = md.getSpectrum();
		MetaProfile metaProfile = md.getMetaProfile();
		LocationFilter locFilt = md.locationFilter();
		ClusterKey ck = md.getActiveKey();

		if (ck == null || locFilt == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.getState(ck).isUnknown();
		Set<AlignmentSpec> selected = md.getSelectedClusterSpecs();
		boolean hasSelections = selected.size() > 0;
		boolean hasHover = md.getHoveredCluster() != null;

		if (hasKnowns && (hasSelections || hasHover)) {
			// The center is the midpoint of the extreme centers, not their mean. For selected
			// centers 1.0, 1.2 and 3.0 it is (1.0 + 3.0) / 2 = 2.0.
			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;
			if (hasSelections) {
				for (AlignmentSpec spec : selected) {
					double center = locFilt.center(spec.getIndex());
					max = Math.max(max, center);
					min = Math.min(min, center);
				}
			} else {
				assert hasHover;
				double center = locFilt.center(md.getHoveredCluster().getIndex());
				// With a single hovered cluster, min and max coincide, so the average equals its
				// center.
				max = min = center;
			}
			double average = (min + max) / 2.0;
			// The plural text is used whenever there is any selection, even a single cluster. The
			// singular text is used for a hover.
			String manyFormat = Messages.pluralize(Messages.graphInfoLinesCenterText$, hasSelections);
			RangeUnit units = this.host.getMetadata().axisUnit();
			// The average is passed as a PPM value, converted to the axis unit, and formatted with
			// that unit's label.
			double avg = spectrum.convert(RangeUnit.PPM, units, average);
			this.ppmFormat.setUnit(units);
			String clusters = Messages.printf(manyFormat, this.ppmFormat.format(avg), units.getLabel());
			setLine(clusters, lineCount++);
		}
		return lineCount;
	}

	private int addMovementLines(int lineCount) {
		Metadata md = this.host.getMetadata();
		Spectrum spectrum = md.getSpectrum();
		MetaProfile metaProfile = md.getMetaProfile();
		LocationFilter locFilt = md.locationFilter();
		ClusterKey ck = md.getActiveKey();

		if (ck == null || locFilt == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.getState(ck).isUnknown();
		Set<AlignmentSpec> selected = md.getSelectedClusterSpecs();
		boolean hasSelections = selected.size() > 0;
		boolean hasHover = md.getHoveredCluster() != null;

		if (!(hasKnowns && (hasSelections || hasHover))) {
			return lineCount;
		}
		Color color = null;
		AlignmentSpec spec = null;
		// A movement line is shown only for exactly one selected cluster, or for the hovered
		// cluster when nothing is selected. Two or more selections leave spec null and add no
		// line.
		if (hasSelections) {
			spec = selected.size() == 1
					? Iterables.getOnlyElement(selected)
					: null;
		} else if (hasHover) {
			spec = md.getHoveredCluster();
		}

		if (spec != null) {
			// Locked is checked first, so a cluster that is both locked and transformed gets the
			// locked color. A cluster that is neither gets a null color.
			if (locFilt.isLocked(spec.getIndex())) {
				color = ClusterColors.LOCKED;
			} else if (locFilt.isTransformed(spec.getIndex())) {
				color = ClusterColors.TRANSFORMED;
			}

			String line;
			ChemicalShift shift = metaProfile.getShift(spec);

			// A zero shift shows the unmoved text. Any other shift is converted to the axis unit
			// and formatted with that unit's label.
			if (shift.getValue() != 0.0) {
				RangeUnit units = this.host.getMetadata().axisUnit();
				double shiftInUnits = shift.convert(units, spectrum);
				this.ppmFormat.setUnit(units);
				line = Messages.printf(Messages.graphInfoLinesClusterTransformedText$, this.ppmFormat.format(shiftInUnits), units.getLabel());
			} else {
				line = Messages.graphInfoLinesClusterUnmovedText$;
			}
			setLine(line, color, lineCount++);
		}
		return lineCount;
	}
}
