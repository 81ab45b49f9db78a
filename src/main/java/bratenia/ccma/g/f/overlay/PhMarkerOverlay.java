/*
 * Draws pH indicator markers over a spectrum chart. For each peak of each of the four indicators,
 * it draws a vertical line at the peak position for the center pH and a translucent band between
 * the positions for the center minus and plus the tolerance. Positions are JavaFX bindings on
 * three pH properties plus the chart's bounds and padding. The shapes therefore move whenever
 * updateBounds copies a new range from the owning panel or the chart is rescaled. The shapes are
 * created once in the constructor; later changes only update the bound properties.
 */
package bratenia.ccma.g.f.overlay;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.ph.csi.PHIndicator;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.base.ui.nodes.NodeLayers;
import bratenia.ccma.base.view.chart.SpectrumChart;
import bratenia.ccma.base.view.chart.overlays.ChartOverlay;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

final class PhMarkerOverlay extends ChartOverlay {
    private final Spectrum spectrum;
    private final PhPanel owner;
    
    /**
     * All three properties start at PHValue.DEFAULT, so the markers sit at that pH until
     * updateBounds first runs.
     */
    private ObjectProperty<PHValue> centerProperty = new SimpleObjectProperty<>(PHValue.DEFAULT);
    private ObjectProperty<PHValue> lowerBoundProperty = new SimpleObjectProperty<>(PHValue.DEFAULT);
    private ObjectProperty<PHValue> upperBoundProperty = new SimpleObjectProperty<>(PHValue.DEFAULT);
    /**
     * ImmutableMap keeps insertion order, so getMarkerKinds lists the indicators in this order;
     * the colors are read from Config once, when the class loads.
     */
    private static final Map<PHIndicator, Color> colorsByType = ImmutableMap.of(
            PHIndicator.IMIDAZOLE, Config.getColor("processor.color.imidazole"),
            PHIndicator.CREATININE, Config.getColor("processor.color.creatinine"),
            PHIndicator.DFTMP, Config.getColor("processor.color.dftmp"),
            PHIndicator.HISTIDINE, Config.getColor("processor.color.histidine"));
    
    public PhMarkerOverlay(PhPanel owner) {
        super(owner.getChartView());
        this.owner = owner;
        this.spectrum = getDocument().getSpectrum();
        Preconditions.checkArgument(this.spectrum != null);
        NodeLayers.setLayer(this, 40);
        drawAllMarkers();
    }
    
    @Override
    public void detach() {
        super.detach();
    }
    
    private void drawAllMarkers() {
        drawMarkers(PHIndicator.IMIDAZOLE);
        drawMarkers(PHIndicator.CREATININE);
        drawMarkers(PHIndicator.DFTMP);
        drawMarkers(PHIndicator.HISTIDINE);
    }
    
    private void drawMarkers(final PHIndicator indicator) {
        SpectrumChart chart = getChart();
        Color markerColor = colorsByType.get(indicator);
        // Every indicator passed in must have an entry in colorsByType.
        assert markerColor != null;
        ReadOnlyObjectProperty<?> chartDataProperty = chart.boundsProperty();
        ReadOnlyObjectProperty<?> paddingProperty = chart.paddingProperty();
        // Lines and bands span the chart's vertical data range, read through selectDouble from the
        // minY and maxY of the bounds object.
        DoubleBinding minY = Bindings.selectDouble(chartDataProperty, "minY");
        DoubleBinding maxY = Bindings.selectDouble(chartDataProperty, "maxY");
        for (int i = 0; i < indicator.getCount(); i++) {
            Line line = new Line();
            // Chart x position of the indicator's peak at the given pH
            class PHLocation implements Callable<Double> {
                private final ObservableValue<PHValue> source;
                private final int index;
                
                public PHLocation(ObservableValue<PHValue> source, int index) {
                    this.index = index;
                    this.source = source;
                }
                
                public Double location() {
                    // computeValues gives one ppm value per peak for the pH, and the index picks
                    // this peak. The value is converted to points, then to a chart position that
                    // the int cast truncates to a whole pixel.
                    double value = indicator.computeValues(source.getValue())[index];
                    value = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, value);
                    return (double) (int) chart.toPosition(value, true);
                }
                
                @Override
                public Double call() {
                    return location();
                }
            }
            // This binding recomputes only when the center pH, the chart bounds or the padding
            // change.
            line.startXProperty().bind(Bindings.createDoubleBinding(new PHLocation(centerProperty, i), centerProperty,
                    chartDataProperty, paddingProperty));
            line.endXProperty().bind(line.startXProperty());
            line.startYProperty().bind(minY);
            line.endYProperty().bind(maxY);
            line.setMouseTransparent(true);
            line.setStrokeWidth(1.2);
            line.setStroke(markerColor);
            Rectangle rect = new Rectangle();
            DoubleBinding xRightProperty = Bindings.createDoubleBinding(
                    new PHLocation(upperBoundProperty, i), upperBoundProperty, chartDataProperty, paddingProperty);
            DoubleBinding xLeftProperty = Bindings.createDoubleBinding(
                    new PHLocation(lowerBoundProperty, i), lowerBoundProperty, chartDataProperty, paddingProperty);
            // Min and max keep the band's width non-negative whichever bound maps further left;
            // for example, bounds mapping to 340 and 310 give x 310 and width 30.
            NumberBinding left = Bindings.min(xRightProperty, xLeftProperty);
            NumberBinding right = Bindings.max(xRightProperty, xLeftProperty);
            rect.xProperty().bind(left);
            rect.widthProperty().bind(right.subtract(left));
            rect.yProperty().bind(minY);
            rect.heightProperty().bind(maxY.subtract(minY));
            rect.setMouseTransparent(true);
            rect.setStroke(null);
            rect.setFill(markerColor);
            rect.setOpacity(0.15);
            // The band is added before the line, so the line paints on top of it.
            getChildren().addAll(rect, line);
        }
    }
    
    @Override
    protected void checkSpectrum() {
        super.checkSpectrum();
        // Shows the named notice while the document has no spectrum.
        showNotice(getDocument().getSpectrum() == null, "no-spectrum-available");
    }
    
    @Override
    protected void updateBounds() {
        PhPanel.PhMarkerRange range = owner.getRange();
        centerProperty.set(range.getCenter());
        // With center 7.2 and tolerance 0.3, the band runs from pH 6.9 to 7.5; the three
        // properties are set before super.updateBounds runs.
        double center = range.getCenter().getValue();
        double delta = range.getTolerance();
        lowerBoundProperty.set(new PHValue(center - delta));
        upperBoundProperty.set(new PHValue(center + delta));
        super.updateBounds();
    }
    
    void redraw() {
        invalidate();
    }
    
    public Collection<PHIndicator> getMarkerKinds() {
        return colorsByType.keySet();
    }
    
}
