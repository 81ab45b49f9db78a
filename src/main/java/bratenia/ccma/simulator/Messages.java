/*
 * Holds the Simulator's texts as public static fields that Eclipse NLS fills from a message
 * bundle.
 */
package bratenia.ccma.simulator;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the Simulator.
 */
public class Messages extends NLS
{
    static
    {
        // Runs on first use of the class; each field gets the bundle value whose key matches its
        // name.
        NLS.initializeMessages("messages.en_US.simulator", Messages.class);
    }

    public static String windowTitle$;
    public static String defaultDocumentName$;
    public static String fileMenu$;
    public static String exitActionName$;
    public static String activateActionName$;
    public static String peakText$;
    public static String openFailedTitle$;
    public static String openFailedText$;
    public static String welcomeDialogMainText$;
}
