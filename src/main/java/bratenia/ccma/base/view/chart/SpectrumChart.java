package bratenia.ccma.base.view.chart;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.profiling.model.analysis.Analysis;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * The chart of a document's spectrum: the spectrum is drawn inside the padding, point 0 (the highest ppm) at the
 * left, its highest value at the top. Overlays added as children cover the chart, in front by their layer (NodeLayers).
 */
public class SpectrumChart extends Pane
{
	private final Analysis document;
	private final Canvas canvas = new Canvas();
	private final ReadOnlyObjectWrapper<Bounds> bounds = new ReadOnlyObjectWrapper<>(new BoundingBox(0, 0, 0, 0));
	/**
	 * Any spectrum change requests a layout, which redraws the canvas.
	 */
	private final ModelListener spectrumListener = change -> requestLayout();

	public SpectrumChart(Analysis document)
	{
		this.document = document;
		setPadding(new Insets(12));
		setPrefSize(800, 500);
		// Lets mouse events through to the overlays.
		canvas.setMouseTransparent(true);
		getChildren().add(canvas);
		// Until dispose is called, the document holds this listener and with it the chart.
		document.addListener(spectrumListener, Document.Property.SPECTRUM);
	}

	/** Stops following the document. */
	public void dispose()
	{
		document.removeListener(spectrumListener);
	}

	public Analysis getDocument()
	{
		return document;
	}

	/** @return the area the spectrum is drawn in, in the chart's coordinates */
	public ReadOnlyObjectProperty<Bounds> boundsProperty()
	{
		return bounds.getReadOnlyProperty();
	}

	/**
	 * @param point a position on the spectrum in points
	 * @param clip whether a position outside the spectrum goes to the nearer edge of the drawing area
	 * @return the x coordinate of the position in the chart
	 */
	public double toPosition(double point, boolean clip)
	{
		Bounds area = bounds.get();
		Spectrum spectrum = document.getSpectrum();
		// Point 0 maps to the left edge and the last point to the right: with 1001 points, point
		// 500 is in the middle. Using at least 1 avoids dividing by zero for no spectrum or one
		// point.
		double last = spectrum == null ? 1 : Math.max(1, spectrum.size() - 1);
		double x = area.getMinX() + point / last * area.getWidth();
		return clip ? Math.max(area.getMinX(), Math.min(area.getMaxX(), x)) : x;
	}

	@Override
	protected void layoutChildren()
	{
		Insets insets = getInsets();
		Bounds area = new BoundingBox(insets.getLeft(), insets.getTop(), Math.max(0, getWidth() - insets.getLeft() - insets.getRight()),
			Math.max(0, getHeight() - insets.getTop() - insets.getBottom()));
		// A new BoundingBox is made on every layout, so without this check the bounds' listeners
		// would be told each time.
		if (!area.equals(bounds.get()))
			bounds.set(area);
		draw(area);
		for (Node child : getChildren())
		{
			if (child != canvas)
				child.resizeRelocate(0, 0, getWidth(), getHeight());
		}
	}

	// Draws the lowest and highest value of the points under each pixel column
	private void draw(Bounds area)
	{
		canvas.setWidth(getWidth());
		canvas.setHeight(getHeight());
		GraphicsContext graphics = canvas.getGraphicsContext2D();
		graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// This key needs a registered default, or Config throws on every draw.
		graphics.setStroke(Config.getColor("processor.color.spectrum"));
		graphics.beginPath();
		Spectrum spectrum = document.getSpectrum();
		int columns = (int) area.getWidth();
		// Returning after the clear leaves an empty chart rather than the previous drawing.
		if (spectrum == null || columns < 1 || area.getHeight() <= 0)
			return;
		double[] data = spectrum.getData();
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (double value : data)
		{
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// A flat spectrum gets scale 0 and is drawn along the bottom edge.
		double scale = max > min ? area.getHeight() / (max - min) : 0;
		for (int column = 0; column < columns; column++)
		{
			// Long arithmetic keeps column times length from overflowing. With 10000 points over
			// 800 columns, column 3 covers points 37 to 49.
			int from = (int) ((long) column * data.length / columns);
			// With more columns than points, each column still takes the point it starts at.
			int to = Math.max(from + 1, (int) ((long) (column + 1) * data.length / columns));
			double low = data[from], high = data[from];
			for (int i = from + 1; i < to; i++)
			{
				low = Math.min(low, data[i]);
				high = Math.max(high, data[i]);
			}
			double x = area.getMinX() + column;
			// y grows downward, so higher values are measured up from the bottom edge.
			double top = area.getMaxY() - (high - min) * scale;
			if (column == 0)
				graphics.moveTo(x, top);
			else
				graphics.lineTo(x, top);
			graphics.lineTo(x, area.getMaxY() - (low - min) * scale);
		}
		graphics.stroke();
	}
}
