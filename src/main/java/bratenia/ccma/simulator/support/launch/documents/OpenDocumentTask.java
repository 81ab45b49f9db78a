/*
 * Loads the Simulator's document from a chosen file or, when the input is null, from a resource on
 * the class path. It then hands the parsed lines and their source to the document model. Parsing
 * stops at the first bad row and sets nothing, so the document keeps its previous lines. Any read
 * or parse failure is logged and shown in an error dialog naming the file.
 */
package bratenia.ccma.simulator.support.launch.documents;

import bratenia.ccma.application.launch.input.DocumentLaunchInput;
import bratenia.ccma.core.editor.base.EditorModelBase.Source;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.model.SimulationState.Peak;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Reads a simulation file (one line per row: shift in ppm, height, width at half height in ppm;
 * '#' starts a comment) into the Simulator's document; without a file, the shipped default.
 */
public final class OpenDocumentTask extends BackgroundTask
{
    private static final String DEFAULT_DOCUMENT = "simulator/default.sim";

    private final SimulatorController controller;
    private final DocumentLaunchInput input;

    public OpenDocumentTask(SimulatorController controller, DocumentLaunchInput input)
    {
        super(false, false);
        this.controller = controller;
        this.input = input;
    }

    /** @return the task opening the default simulation */
    public static OpenDocumentTask createDefault(SimulatorController controller)
    {
        return new OpenDocumentTask(controller, null);
    }

    @Override
    public void run()
    {
        super.run();
        // The default document takes its display name from the texts, which BindingTool then shows
        // in the window title; an opened file keeps its own path.
        Source source = input == null ? new Source(Paths.get(Messages.defaultDocumentName$), false) : new Source(input.getPath(), true);
        String name = source.getPath().getFileName().toString();
        // A missing resource makes getResourceAsStream return null and the InputStreamReader
        // constructor throw NullPointerException, which the RuntimeException branch reports like
        // any other failure.
        try (BufferedReader reader = input == null
                ? new BufferedReader(new InputStreamReader(OpenDocumentTask.class.getClassLoader().getResourceAsStream(DEFAULT_DOCUMENT), StandardCharsets.UTF_8))
                : Files.newBufferedReader(input.getPath()))
        {
            List<Peak> peaks = read(reader);
            Checks.run(() -> controller.getDocumentModel().setDocument(source, peaks));
        }
        catch (IOException | RuntimeException ex)
        {
            Log.error("cannot open simulation " + name, ex);
            Dialogs.show(controller.getWindow(), NLS.bind(Messages.openFailedText$, name, ex.getMessage()),
                    Messages.openFailedTitle$, Dialogs.ERROR, true);
        }
    }

    private static List<Peak> read(BufferedReader reader) throws IOException
    {
        List<Peak> peaks = new ArrayList<>();
        String line;
        // Row counts every physical line, blank and comment rows included, so error messages point
        // at the file's own line.
        for (int row = 1; (line = reader.readLine()) != null; row++)
        {
            // Everything from the first # on is dropped, so 1.2 3 4 # note keeps three fields.
            String text = line.replaceAll("#.*", "").trim();
            if (text.isEmpty())
            {
                continue;
            }
            String[] fields = text.split("\\s+");
            try
            {
                if (fields.length != 3)
                {
                    // A wrong field count joins the parse errors: 1.2 3 on row 4 becomes row 4: 3
                    // numbers expected: 1.2 3.
                    throw new NumberFormatException("3 numbers expected");
                }
                peaks.add(new Peak(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
            }
            catch (NumberFormatException ex)
            {
                throw new IOException("row " + row + ": " + ex.getMessage() + ": " + line);
            }
        }
        return peaks;
    }
}
