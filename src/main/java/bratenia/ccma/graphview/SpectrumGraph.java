package bratenia.ccma.graphview;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.model.SumLine;
import bratenia.ccma.profiler.tools.areas.SelectionListener;
import bratenia.utils.range.Range;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * The Profiler's spectrum graph: the spectrum (ppm falling to the right), the sum line of the profiled
 * compounds and the subtraction line (spectrum less sum line) while their definitions are selected, the
 * clusters of the selected compounds as shaded regions, and the selected ppm region, chosen by dragging.
 * A click on a shaded cluster of the compound shown in detail selects it (with the shortcut key down, adds or
 * removes it), and that compound's cluster under the mouse is the hovered cluster.
 */
public final class SpectrumGraph extends Pane
{
	/**
	 * Cluster and region fills are translucent, so the spectrum stays visible and overlapping
	 * spans show darker.
	 */
	private static final Color SPECTRUM = Color.BLACK, SUM = Color.RED, SUBTRACTION = Color.GREEN,
		CLUSTER = Color.rgb(0, 120, 255, 0.15), SELECTED_CLUSTER = Color.rgb(0, 120, 255, 0.4),
		REGION = Color.rgb(255, 200, 0, 0.3);

	private final Canvas canvas = new Canvas();
	private final Metadata metadata;
	private final CheckMenuItem sumLine;
	private final CheckMenuItem subtractionLine;
	private final ModelListener listener;
	private GraphInfoLines infoLines;
	private final SpecLineHelper lineLabel;
	private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
	private SumLine sum;
	/**
	 * NaN unless a primary-button press started over a spectrum.
	 */
	private double dragStart = Double.NaN;

	public SpectrumGraph(BatchContext host)
	{
		metadata = host.getMetadata();
		sumLine = host.getActions().sumLineDefinition;
		subtractionLine = host.getActions().subtractionLineDefinition;
		getChildren().add(canvas);
		// the spectrum line's name, at the top right
		lineLabel = new SpecLineHelper(host);
		// Stays 8 px from the right edge as the graph's width changes.
		lineLabel.layoutXProperty().bind(widthProperty().subtract(lineLabel.widthProperty()).subtract(8));
		lineLabel.setLayoutY(4);
		getChildren().add(lineLabel);
		// the info lines find the graph through the host, so they are made once the window shows the graph
		sceneProperty().addListener((o, before, scene) ->
		{
			// Made only once; later scene changes keep the same info lines.
			if (infoLines == null && scene != null)
			{
				infoLines = new GraphInfoLines(host);
				infoLines.setLayoutX(8);
				infoLines.setLayoutY(4);
				getChildren().add(infoLines);
				infoLines.refresh();
			}
		});
		setMinSize(200, 150);
		canvas.widthProperty().bind(widthProperty());
		canvas.heightProperty().bind(heightProperty());
		// Each size change redraws, as the canvas follows the pane's size.
		canvas.widthProperty().addListener(o -> draw());
		canvas.heightProperty().addListener(o -> draw());
		sumLine.selectedProperty().addListener(o -> draw());
		subtractionLine.selectedProperty().addListener(o -> draw());
		listener = key ->
		{
			if (key == Metadata.Key.PROFILE || key == Document.Property.SPECTRUM)
			{
				// Dropping the sum line makes the next sumLine() recompute it; each selected
				// compound is reported as changed.
				sum = null;
				metadata.getSelectedKeys().forEach(k -> selectionListeners.forEach(l -> l.compoundChanged(k)));
			}
			if (key == Metadata.Key.SELECTED_REGION)
			{
				selectionListeners.forEach(SelectionListener::selectionChanged);
			}
			// Every key listened to redraws, cluster selection changes included.
			draw();
			if (infoLines != null)
			{
				infoLines.refresh();
			}
		};
		metadata.addListener(listener, Metadata.Key.PROFILE, Document.Property.SPECTRUM,
			Metadata.Key.SELECTED_COMPOUNDS_PR, Metadata.Key.SELECTED_REGION, Metadata.Key.SELECTED_CLUSTERS_PR);
		canvas.setOnMouseMoved(e -> hover(clusterAt(e.getX())));
		canvas.setOnMouseExited(e -> hover(null));
		// Any other button press clears the drag start.
		canvas.setOnMousePressed(e -> dragStart = e.isPrimaryButtonDown() ? ppmAt(e.getX()) : Double.NaN);
		canvas.setOnMouseReleased(e ->
		{
			// Only a primary release changes the region or the cluster selection.
			if (e.getButton() != javafx.scene.input.MouseButton.PRIMARY)
			{
				return;
			}
			double end = ppmAt(e.getX());
			// A move over 3 px counts as a drag. Without a spectrum dragStart is NaN, so the check
			// also keeps xOf from running then.
			boolean dragged = !Double.isNaN(dragStart) && Math.abs(e.getX() - xOf(dragStart)) > 3;
			// Ordered low to high, as the drag may go either way; a click clears the region.
			metadata.setRange(dragged ? new Range(Math.min(dragStart, end), Math.max(dragStart, end)) : null);
			dragStart = Double.NaN;
			if (!dragged)
			{
				AlignmentSpec hit = clusterAt(e.getX());
				// A TreeSet needs AlignmentSpec to be comparable. Without the shortcut key the
				// selection becomes just the hit cluster, or empty on a miss.
				Set<AlignmentSpec> clusters = new TreeSet<>(e.isShortcutDown() ? metadata.getSelectedClusterSpecs() : Set.of());
				// A successful remove means the hit cluster was selected, so it is toggled off.
				if (hit != null && !clusters.remove(hit))
				{
					clusters.add(hit);
				}
				metadata.setSelectedClusterSpecs(clusters);
			}
		});
		// the region popup menu, on the selected region
		RegionPopupMenu regionMenu = new RegionPopupMenu(host);
		canvas.setOnContextMenuRequested(e ->
		{
			Range region = metadata.getRange(RangeUnit.PPM);
			// The menu opens only for a click inside the selected region.
			if (region != null && metadata.getSpectrum() != null && region.contains(ppmAt(e.getX())))
			{
				regionMenu.show(canvas, e.getScreenX(), e.getScreenY());
			}
		});
	}

	/** @return the sum line of the document, computed when first needed after a change; null without one */
	public SumLine sumLine()
	{
		Spectrum spectrum = metadata.getSpectrum();
		MetaProfile profile = metadata.getMetaProfile();
		// Cached; only profile or spectrum changes clear it.
		if (sum == null && spectrum != null && profile != null)
		{
			sum = new SumLine(SumLine.compute(spectrum, profile, metadata.getLookup()));
		}
		return sum;
	}

	/** @return the range of the spectrum the graph shows (all of it), or {@code null} without a spectrum */
	public Range visibleRange(RangeUnit unit)
	{
		Spectrum spectrum = metadata.getSpectrum();
		if (spectrum == null)
		{
			return null;
		}
		// Ppm falls as points rise, so the ends are put in order.
		double a = spectrum.convert(RangeUnit.PTS, unit, 0);
		double b = spectrum.convert(RangeUnit.PTS, unit, spectrum.size() - 1);
		return new Range(Math.min(a, b), Math.max(a, b));
	}

	/** @return the area of a compound's line in the selected region, or in the whole spectrum without one */
	public Area area(ClusterKey key)
	{
		Spectrum spectrum = metadata.getSpectrum();
		MetaProfile profile = metadata.getMetaProfile();
		if (spectrum == null || profile == null)
		{
			return Area.UNDEFINED;
		}
		Range region = metadata.getRange(RangeUnit.PTS);
		// Computed afresh for the one compound, not cached. Without a region the whole spectrum,
		// point 0 to the last, is used.
		return new SumLine(SumLine.compute(spectrum, profile, metadata.getLookup(), List.of(key)))
			.area(region != null ? region : visibleRange(RangeUnit.PTS));
	}

	public void addListener(SelectionListener listener)
	{
		selectionListeners.add(listener);
	}

	public void removeListener(SelectionListener listener)
	{
		selectionListeners.remove(listener);
	}

	private double ppmAt(double x)
	{
		Spectrum spectrum = metadata.getSpectrum();
		// Linear from point 0 at x 0 to point size at the right edge: width 800, 16000 points, x
		// 400 is point 8000.
		return spectrum == null ? Double.NaN
			: spectrum.convert(RangeUnit.PTS, RangeUnit.PPM, x / canvas.getWidth() * spectrum.size());
	}

	private double xOf(double ppm)
	{
		Spectrum spectrum = metadata.getSpectrum();
		// The inverse of ppmAt; callers must have a spectrum.
		return spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, ppm) / spectrum.size() * canvas.getWidth();
	}

	private void draw()
	{
		GraphicsContext g = canvas.getGraphicsContext2D();
		double w = canvas.getWidth();
		double h = canvas.getHeight();
		g.clearRect(0, 0, w, h);
		Spectrum spectrum = metadata.getSpectrum();
		if (spectrum == null)
		{
			return;
		}
		double[] data = spectrum.getData();
		double[] sum = sumLine() == null ? null : sumLine().values();
		boolean showSum = sumLine.isSelected() && sum != null;
		double[] subtraction = subtractionLine.isSelected() && sum != null ? SumLine.subtract(data, sum) : null;
		// Starting at 0 keeps the zero line within the scale.
		double min = 0;
		double max = 0;
		for (double[] line : new double[][] {data, showSum ? sum : null, subtraction})
		{
			for (int i = 0; line != null && i < line.length; i++)
			{
				min = Math.min(min, line[i]);
				max = Math.max(max, line[i]);
			}
		}
		// 5 px margin at top and bottom; a flat line gets scale 1. Height 210, min -20, max 180
		// give scale 1 and base 185, so 180 draws at y 5.
		double scale = max > min ? (h - 10) / (max - min) : 1;
		double base = h - 5 + min * scale;
		// Shading first, so the lines are drawn over the clusters and the region.
		drawClusters(g, h);
		Range region = metadata.getRange(RangeUnit.PPM);
		if (region != null)
		{
			g.setFill(REGION);
			// Ppm falls to the right, so the upper end is the left edge.
			double a = xOf(region.upper());
			g.fillRect(a, 0, xOf(region.lower()) - a, h);
		}
		drawLine(g, data, SPECTRUM, base, scale);
		if (showSum)
		{
			drawLine(g, sum, SUM, base, scale);
		}
		if (subtraction != null)
		{
			drawLine(g, subtraction, SUBTRACTION, base, scale);
		}
	}

	private void drawClusters(GraphicsContext g, double h)
	{
		clusterSpans().forEach((spec, span) ->
		{
			g.setFill(metadata.getSelectedClusterSpecs().contains(spec) ? SELECTED_CLUSTER : CLUSTER);
			g.fillRect(span[0], 0, span[1] - span[0], h);
		});
	}

	/** @return the shaded span (left and right x) of each cluster of the selected compounds; none without a spectrum */
	private Map<AlignmentSpec, double[]> clusterSpans()
	{
		Map<AlignmentSpec, double[]> spans = new LinkedHashMap<>();
		MetaProfile profile = metadata.getMetaProfile();
		for (ClusterKey key : metadata.getSpectrum() == null ? Set.<ClusterKey>of() : metadata.getSelectedKeys())
		{
			AlignmentSettings settings = metadata.getLookup().getSettings(key);
			for (int c = 0; settings != null && c < settings.getClusterCount(); c++)
			{
				// Clusters are unshifted without a profile.
				double shift = profile == null ? 0 : profile.getShift(new AlignmentSpec(key, c)).getValue();
				double low = Double.POSITIVE_INFINITY;
				double high = Double.NEGATIVE_INFINITY;
				for (int p = 0; p < settings.getPeakCount(c); p++)
				{
					low = Math.min(low, settings.getPeakCenter(c, p));
					high = Math.max(high, settings.getPeakCenter(c, p));
				}
				// The highest peak plus the upper bound lies leftmost, since ppm falls to the
				// right.
				double left = xOf(high + shift + settings.getUpperTransformBound(c));
				double right = xOf(low + shift + settings.getLowerTransformBound(c));
				// At least 2 px wide, so narrow clusters stay visible and clickable.
				spans.put(new AlignmentSpec(key, c), new double[] {left, Math.max(left + 2, right)});
			}
		}
		return spans;
	}

	/** @return the cluster of the compound shown in detail shaded at the x position, or {@code null} */
	private AlignmentSpec clusterAt(double x)
	{
		// Only the detailed compound's clusters; where spans overlap, the first in map order wins.
		return clusterSpans().entrySet().stream().filter(e -> e.getKey().getClusterKey().equals(metadata.getActiveKey()))
			.filter(e -> e.getValue()[0] <= x && x <= e.getValue()[1]).map(Map.Entry::getKey).findFirst().orElse(null);
	}

	private void hover(AlignmentSpec cluster)
	{
		// The model is told only on change, not on each move within one cluster.
		if (!Objects.equals(cluster, metadata.getHoveredCluster()))
		{
			metadata.setHoveredCluster(cluster);
		}
	}

	private void drawLine(GraphicsContext g, double[] line, Color color, double base, double scale)
	{
		double dx = canvas.getWidth() / line.length;
		g.setStroke(color);
		g.setLineWidth(1);
		g.beginPath();
		// About two samples per pixel: 32768 points on an 800 px canvas give step 20. The inner
		// max avoids dividing by zero on a zero width.
		int step = Math.max(1, line.length / (int) Math.max(1, canvas.getWidth() * 2));
		for (int i = 0; i < line.length; i += step)
		{
			double value = line[i];
			for (int j = i + 1; j < Math.min(line.length, i + step); j++)
			{
				// Each step keeps its largest magnitude, so narrow peaks are not lost between
				// samples.
				value = Math.abs(line[j]) > Math.abs(value) ? line[j] : value;
			}
			double y = base - value * scale;
			if (i == 0)
			{
				g.moveTo(0, y);
			}
			else
			{
				// Point i is drawn at i * dx, the same mapping as xOf.
				g.lineTo(i * dx, y);
			}
		}
		g.stroke();
	}

	/** Stops following the model; the graph is no longer used. */
	public void dispose()
	{
		// The selection listeners added through addListener are left in place.
		metadata.removeListener(listener);
		lineLabel.dispose();
		if (infoLines != null)
		{
			infoLines.dispose();
		}
	}
}
