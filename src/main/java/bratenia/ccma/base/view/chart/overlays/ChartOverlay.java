package bratenia.ccma.base.view.chart.overlays;

import bratenia.ccma.base.view.chart.SpectrumChart;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.profiling.model.analysis.Analysis;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * Shapes drawn over a spectrum chart, in the chart's coordinates. The overlay follows the chart's drawing area and
 * the document's spectrum: its shapes hide while there is no spectrum, and it can show a notice instead.
 */
public abstract class ChartOverlay extends Pane
{
	private final SpectrumChart chart;
	private final Label notice = new Label();
	/**
	 * Any change to the document's spectrum re-runs invalidate, so the shapes hide or show as soon
	 * as a spectrum comes or goes.
	 */
	private final ModelListener spectrumListener = change -> invalidate();
	private final ChangeListener<Bounds> boundsListener = (property, before, now) -> updateBounds();

	protected ChartOverlay(SpectrumChart chart)
	{
		this.chart = chart;
		// Clicks on the overlay's empty area pass through to the chart below; only the overlay's
		// shapes take them.
		setPickOnBounds(false);
		notice.setVisible(false);
		notice.setMouseTransparent(true);
		getChildren().add(notice);
		chart.getChildren().add(this);
		chart.boundsProperty().addListener(boundsListener);
		getDocument().addListener(spectrumListener, Document.Property.SPECTRUM);
	}

	/** Removes the overlay from its chart. */
	public void detach()
	{
		// Undoes each registration made in the constructor; an overlay that is not detached stays
		// held by the document's and the chart's listeners.
		getDocument().removeListener(spectrumListener);
		chart.boundsProperty().removeListener(boundsListener);
		chart.getChildren().remove(this);
	}

	public SpectrumChart getChart()
	{
		return chart;
	}

	public Analysis getDocument()
	{
		return chart.getDocument();
	}

	/** Shows the shapes only while the document has a spectrum. */
	protected void checkSpectrum()
	{
		boolean hasSpectrum = getDocument().getSpectrum() != null;
		for (Node child : getChildren())
		{
			// The notice keeps its own visibility, set only through showNotice.
			if (child != notice)
				child.setVisible(hasSpectrum);
		}
	}

	/**
	 * @param show whether to show the notice
	 * @param text the notice, its words joined by hyphens
	 */
	protected void showNotice(boolean show, String text)
	{
		notice.setText(text.replace('-', ' '));
		notice.setVisible(show);
	}

	/** Follows the chart's drawing area: the notice stays in its middle. */
	protected void updateBounds()
	{
		Bounds area = chart.boundsProperty().get();
		// autosize comes first so the centring uses the notice's current size: an area from 0 to
		// 400 wide and a notice 100 wide put it at x = 150.
		notice.autosize();
		notice.relocate(area.getMinX() + (area.getWidth() - notice.getWidth()) / 2,
			area.getMinY() + (area.getHeight() - notice.getHeight()) / 2);
	}

	/** Brings the overlay up to date with the document and the chart. */
	public void invalidate()
	{
		checkSpectrum();
		updateBounds();
	}
}
