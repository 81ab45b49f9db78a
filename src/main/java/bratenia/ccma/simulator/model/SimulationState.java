package bratenia.ccma.simulator.model;

import bratenia.ccma.common.framework.app.AppModel;
import bratenia.ccma.common.framework.data.DataSupport;
import bratenia.ccma.common.framework.display.Document;
import bratenia.ccma.common.framework.views.ViewModel;
import bratenia.ccma.common.framework.windows.WindowModel;
import bratenia.ccma.core.editor.base.EditorModelBase;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The Simulator's document: its file, the lines it simulates and the simulated spectrum.
 * Changed on the graphics thread only.
 */
public final class SimulationState extends EditorModelBase
        implements AppModel, ViewModel, Document, DataSupport, WindowModel
{
    /** A Lorentzian line: centre in ppm, height, and full width at half height in ppm. */
    public record Peak(double shift, double height, double width)
    {
    }

    private final ObservableList<Peak> peaks = FXCollections.observableArrayList();
    /** Simulated intensities, evenly spaced from the high to the low end of the ppm range. */
    public record Spectrum(double high, double low, double[] values)
    {
    }

    private final ObjectProperty<Spectrum> spectrum = new SimpleObjectProperty<>();

    /** Replaces the document. */
    public void setDocument(Source source, List<Peak> documentPeaks)
    {
        setDocumentSource(source);
        // setAll fires a single list change, so listeners react once per document rather than once
        // per line.
        peaks.setAll(documentPeaks);
    }

    public ObservableList<Peak> getPeaks()
    {
        return peaks;
    }

    /** The spectrum simulated from the lines, null until computed. */
    public ObjectProperty<Spectrum> spectrumProperty()
    {
        return spectrum;
    }

    @Override
    public void release()
    {
        super.release();
        peaks.clear();
        // Clearing the spectrum returns it to the not-yet-computed state.
        spectrum.set(null);
    }
}
