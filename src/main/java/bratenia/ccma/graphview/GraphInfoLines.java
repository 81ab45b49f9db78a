package bratenia.ccma.graphview;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.change.events.kinds.Kind;
import bratenia.ccma.core.model.compound.Cluster;
import bratenia.ccma.core.model.compound.CompoundKey;
import bratenia.ccma.core.model.fitting.LocationFilter;
import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.library.LibraryListener;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.annotation.CacheListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.core.quantity.AxisUnit;
import bratenia.ccma.core.quantity.Concentration;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.core.quantity.Shift;
import bratenia.ccma.core.ui.common.Document;
import bratenia.ccma.core.ui.graph.InfoLinesOverlay;
import bratenia.ccma.core.widgets.support.format.UnitFormat;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ClusterColors;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.tools.areas.SelectionListener;
import bratenia.utils.range.Interval;

import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.util.Set;

import javafx.scene.paint.Color;

final class GraphInfoLines extends InfoLinesOverlay {

	private final BatchContext host;

	private ModelListener clusterListener = null;
	private CacheListener peakListener = null;
	private SelectionListener regionListener = null;
	private LibraryListener unitListener = null;

	private final UnitFormat ppmFormat = new UnitFormat(AxisUnit.PPM);
	private final UnitFormat mmolFormat = new UnitFormat(ConcentrationUnit.MMOL_PER_LITRE);
	private final UnitFormat areaFormat = new UnitFormat(Area.class);
	private final DecimalFormat percentFormat = new DecimalFormat("  ( #% )");

	GraphInfoLines(BatchContext host) {
		super(host);

		this.host = host;
		this.addListeners();
	}

	@Override
	public void dispose() {
		this.removeListeners();
		super.dispose();
	}

	//  Listeners

	private void addListeners() {
		Metadata metadata = this.host.metadata();

		this.clusterListener = key -> {
			if (Metadata.Key.CONC_UNIT.equals(key)
					|| Metadata.Key.SELECTED_CLUSTERS_PR.equals(key)
					|| Metadata.Key.HOVERED_CLUSTER.equals(key)
					|| Metadata.Key.SELECTED_COMPOUNDS_PR.equals(key)
					|| Kind.METAPROFILE.equals(key)
					|| Document.Property.SPECTRUM.equals(key)) {
				this.refresh();
			}
		};
		metadata.addListener(this.clusterListener,
				Metadata.Key.CONC_UNIT,
				Metadata.Key.SELECTED_CLUSTERS_PR,
				Metadata.Key.HOVERED_CLUSTER,
				Metadata.Key.SELECTED_COMPOUNDS_PR,
				Kind.METAPROFILE,
				Document.Property.SPECTRUM);

		this.peakListener = new NoOpListener() {
			@Override
			public void concentrationChanged(CompoundKey ck, Concentration beCA, Concentration afCA, boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}

			@Override
			public void shiftChanged(Cluster spec, Shift beShi, Shift afShi, boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}

			@Override
			public void cacheReset(boolean wasUndoOp) {
				if (!wasUndoOp) {
					GraphInfoLines.this.refresh();
				}
			}
		};
		this.host.metadata().cache().addListener(false, this.peakListener);

		this.regionListener = new SelectionListener() {
			@Override
			public void compoundChanged(CompoundKey ck) {
				Metadata metadata = GraphInfoLines.this.host.metadata();
				LocationFilter locFilt = metadata.locationFilter();
				if (locFilt != null) {
					if (locFilt.compound().equals(ck)) {
						GraphInfoLines.this.refresh();
					}
				}
			}

			@Override
			public void selectionChanged() {
				if (GraphInfoLines.this.host.metadata().locationFilter() != null) {
					GraphInfoLines.this.refresh();
				}
			}
		};
		this.host.areas().addListener(this.regionListener);

		this.unitListener = (from, to, session) -> {
			Metadata md = this.host.metadata();
			LocationFilter lf = md.locationFilter();
			if (lf != null && metadata.concentrationUnit() == ConcentrationUnit.MG_PER_DLITRE) {
				this.refresh();
			}
		};
		CompoundLibrary.addListener(this.unitListener);
	}

	private void removeListeners() {
		this.host.metadata().removeListener(this.clusterListener);
		this.host.metadata().cache().removeListener(this.peakListener);
		this.host.areas().removeListener(this.regionListener);
		CompoundLibrary.removeListener(this.unitListener);
	}

	//  InfoLinesOverlay

	@Override
	protected String formatSumLine(String sumText) {
		return super.formatSumLine(sumText) + formatPercent(1.0);
	}

	@Override
	protected String buildText() {
		String result = null;
		Metadata md = this.host.metadata();
		MetaProfile metaProfile = md.metaProfile();
		Spectrum spectrum = md.spectrum();

		Interval reg = axis().visibleRange(AxisUnit.PTS);
		boolean availability = spectrum != null && spectrum.data() != null && metaProfile != null && reg != null;

		if (availability) {
			Area spectralArea = this.host.spectra().sumLine().area(reg);
			if (spectralArea.isUndefined()) {
				result = "";
			} else {
				double area = spectralArea.value();
				double total = this.totalArea();
				String partial = Messages.printf(Messages.graphInfoLinesSumlineAreaText$, formatArea(area));
				result = partial + this.formatPercent(area / total);
			}
		}

		return result;
	}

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
		int lineCount = 0;
		lineCount = this.addClusterLines(lineCount);
		lineCount = this.addCenterLines(lineCount);
		lineCount = this.addMovementLines(lineCount);
		lineCount = this.addKnownLines(lineCount);
	}

	private int addKnownLines(int lineCount) {
		Metadata md = this.host.metadata();
		Spectrum spectrum = md.spectrum();
		MetaProfile metaProfile = md.metaProfile();
		CompoundKey ck = md.currentCompound();
		LocationFilter locFilt = md.locationFilter();

		if (ck == null || spectrum == null || metaProfile == null || locFilt == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.concentration(ck).isUnknown();
		boolean hasSelections = md.selectedClusters().size() > 0;
		boolean hasHover = md.hoveredCluster() != null;
		if (locFilt.mode() == PeakMode.PEAK_BASED) {
			if (hasKnowns && (hasSelections || hasHover)) {
				Concentration known = metaProfile.concentration(ck);
				MolecularWeight conf = locFilt != null
						? CompoundLibrary.lookup(locFilt.compoundId()).molecularWeight()
						: MolecularWeight.NONE;
				ConcentrationUnit unit = md.concentrationUnit();
				if (conf.isUnknown() && unit == ConcentrationUnit.MG_PER_DLITRE) {
					unit = ConcentrationUnit.MMOL_PER_LITRE;
				}
				this.mmolFormat.setUnit(unit);
				String mmol = Messages.printf(Messages.graphInfoLinesKnownConcText$, this.mmolFormat.format(
						known.convert(unit, conf)), unit.symbol());
				setLine(mmol, lineCount++);
			}

		} else if (hasSelections || hasHover) {
			Area known = this.host.areas().area(ck);
			if (!known.isUndefined()) {
				String rs = Messages.printf(Messages.graphInfoLinesKnownAreaText$, areaFormat.format(known.value()));
				setLine(rs, lineCount++);
			}
		}
		return lineCount;
	}

	private int addClusterLines(int lineCount) {
		Metadata md = this.host.metadata();
		Spectrum spectrum = md.spectrum();
		MetaProfile metaProfile = md.metaProfile();
		CompoundKey ck = md.currentCompound();

		if (ck == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.concentration(ck).isUnknown();
		boolean hasHover = md.hoveredCluster() != null;
		boolean hasSelected = md.selectedClusters().size() > 0;

		boolean showIds = Config.isEnabled("platform.clusterids.show");

		if (hasKnowns && (hasSelected || hasHover)) {
			if (hasSelected) {
				Set<Cluster> selected = md.selectedClusters();
				int size = selected.size();
				Cluster first = Iterables.getFirst(selected, null);
				String sl = showIds && size == 1
						? Messages.printf(Messages.plural(Messages.graphInfoLinesSelectedClusterIDText$), first.id())
						: Messages.printf(Messages.pluralize(Messages.graphInfoLinesSelectedClustersText$, size != 1), size);
				setLine(sl, lineCount++);

			} else if (hasHover) {
				if (showIds) {
					Cluster hovered = md.hoveredCluster();
					String hi = Messages.printf(Messages.singular(Messages.graphInfoLinesSelectedClusterIDText$), hovered.id());
					setLine(hi, lineCount++);
				}
			}
		}
		return lineCount;
	}

	private int addCenterLines(int lineCount) {
		Metadata md = this.host.metadata();
		Spectrum spectrum = md.spectrum();
		MetaProfile metaProfile = md.metaProfile();
		LocationFilter locFilt = md.locationFilter();
		CompoundKey ck = md.currentCompound();

		if (ck == null || locFilt == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.concentration(ck).isUnknown();
		Set<Cluster> selected = md.selectedClusters();
		boolean hasSelections = selected.size() > 0;
		boolean hasHover = md.hoveredCluster() != null;

		if (hasKnowns && (hasSelections || hasHover)) {
			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;
			if (hasSelections) {
				for (Cluster spec : selected) {
					double center = locFilt.center(spec.id());
					max = Math.max(max, center);
					min = Math.min(min, center);
				}
			} else {
				assert hasHover;
				double center = locFilt.center(md.hoveredCluster().id());
				max = min = center;
			}
			double average = (min + max) / 2.0;
			String manyFormat = Messages.pluralize(Messages.graphInfoLinesCenterText$, hasSelections);
			AxisUnit units = this.host.metadata().axisUnit();
			double avg = spectrum.convert(AxisUnit.PPM, units, average);
			this.ppmFormat.setUnit(units);
			String clusters = Messages.printf(manyFormat, this.ppmFormat.format(avg), units.symbol());
			setLine(clusters, lineCount++);
		}
		return lineCount;
	}

	private int addMovementLines(int lineCount) {
		Metadata md = this.host.metadata();
		Spectrum spectrum = md.spectrum();
		MetaProfile metaProfile = md.metaProfile();
		LocationFilter locFilt = md.locationFilter();
		CompoundKey ck = md.currentCompound();

		if (ck == null || locFilt == null || spectrum == null || metaProfile == null) {
			return lineCount;
		}
		boolean hasKnowns = !metaProfile.concentration(ck).isUnknown();
		Set<Cluster> selected = md.selectedClusters();
		boolean hasSelections = selected.size() > 0;
		boolean hasHover = md.hoveredCluster() != null;

		if (!(hasKnowns && (hasSelections || hasHover))) {
			return lineCount;
		}
		Color color = null;
		Cluster spec = null;
		if (hasSelections) {
			spec = selected.size() == 1
					? Iterables.getOnlyElement(selected)
					: null;
		} else if (hasHover) {
			spec = md.hoveredCluster();
		}

		if (spec != null) {
			if (locFilt.isLocked(spec.id())) {
				color = ClusterColors.LOCKED;
			} else if (locFilt.isTransformed(spec.id())) {
				color = ClusterColors.TRANSFORMED;
			}

			String line;
			Shift shift = metaProfile.shift(spec);

			if (shift.value() != 0.0) {
				AxisUnit units = this.host.metadata().axisUnit();
				double shiftInPpm = shift.convert(units, spectrum);
				this.ppmFormat.setUnit(units);
				line = Messages.printf(Messages.graphInfoLinesClusterTransformedText$, this.ppmFormat.format(shiftInPpm), units.symbol());
			} else {
				line = Messages.graphInfoLinesClusterUnmovedText$;
			}
			setLine(line, color, lineCount++);
		}
		return lineCount;
	}
}
