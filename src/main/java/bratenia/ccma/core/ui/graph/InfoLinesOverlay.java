package bratenia.ccma.core.ui.graph;

import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.graphview.SpectrumGraph;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;

import java.text.DecimalFormat;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Lines of text over a spectrum graph's corner: the area of the sum line in view, then lines a subclass adds
 * about the selection. {@link #refresh()} builds them again.
 */
public abstract class InfoLinesOverlay extends VBox
{
	private final BatchContext host;
	private final Label sumLine = new Label();
	private final VBox lines = new VBox();
	/**
	 * Scientific notation with three fraction digits: 12345.6 shows as "1.235E4".
	 */
	private final DecimalFormat areaFormat = new DecimalFormat("0.000E0");

	protected InfoLinesOverlay(BatchContext host)
	{
		this.host = host;
		getChildren().addAll(sumLine, lines);
		// Mouse-transparent so that clicks reach the graph underneath.
		setMouseTransparent(true);
	}

	/** Stops following the model; the overlay is no longer used. */
	public void dispose()
	{
		// Only the selection lines are cleared; the sum line keeps its text.
		lines.getChildren().clear();
	}

	/** @return the text of the sum line's area, or {@code null} for none */
	protected abstract String buildText();

	/** Adds the lines about the selection with {@link #setLine}. */
	protected abstract void addLines();

	/** @return the sum line's text as shown */
	protected String formatSumLine(String sumText)
	{
		return sumText;
	}

	/** Builds all lines again. */
	public void refresh()
	{
		String text = buildText();
		// A null text leaves the sum line empty without calling formatSumLine.
		sumLine.setText(text == null ? "" : formatSumLine(text));
		// The old lines are dropped first, so none left over from the last refresh stay.
		lines.getChildren().clear();
		addLines();
	}

	protected void setLine(String text, int index)
	{
		setLine(text, null, index);
	}

	protected void setLine(String text, Color color, int index)
	{
		// Pads with empty labels up to the index: setLine at 2 on an empty box makes three labels,
		// the first two blank.
		while (lines.getChildren().size() <= index)
		{
			lines.getChildren().add(new Label());
		}
		Label label = (Label) lines.getChildren().get(index);
		label.setText(text);
		// Without a colour the line is black.
		label.setTextFill(color == null ? Color.BLACK : color);
	}

	/** @return the graph whose axis the lines describe */
	protected SpectrumGraph axis()
	{
		return host.spectra();
	}

	protected String formatArea(double area)
	{
		return areaFormat.format(area);
	}

	/** @return the area of the whole sum line, 0 without one */
	protected double totalArea()
	{
		// The area is taken over the range in view, in points; without a sum line, or when its
		// area is undefined, the result is 0.
		Area total = host.spectra().sumLine() == null ? Area.UNDEFINED
			: host.spectra().sumLine().area(host.spectra().visibleRange(RangeUnit.PTS));
		return total.isUndefined() ? 0 : total.value();
	}
}
