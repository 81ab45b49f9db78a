/*
 * Pairs each preference key string with the value to use when no setting is stored. Keys fall
 * under a "processor." or "profiler." prefix, and each one is followed by its default. Colors are
 * stored as ints, and several defaults are ids taken from enums. Static fields are initialized in
 * textual order when the class loads, so AppPaths is called once then, and later fields copy its
 * result. getHiddenPrefs names the keys the preferences UI should leave out, and the private
 * constructor stops anyone creating an instance.
 */
package bratenia.ccma.application.prefs.keys;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.ph.baseline.auto.correction.BaselineType;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.ph.csi.ScaleUnitY;
import bratenia.utils.Colors;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class DefaultSettings
{

    /**
     * Each color default is the int that Colors.toRgb produces from a JavaFX Color, so the stored
     * preference is a number rather than a Color object; these ints are computed at class load,
     * not inlined as constants.
     */
    public static final String SPECTRUM_COLOR = "processor.color.spectrum";
    public static final int    DEFAULT_SPECTRUM_COLOR = Colors.toRgb(Color.BLACK);

    public static final String CSI_COLOR = "processor.color.csi";
    public static final int    DEFAULT_CSI_COLOR = Colors.toRgb(Color.RED);

    public static final String PROCESSING_TOOLS_COLOR = "processor.color.processingtools";
    public static final int    DEFAULT_PROCESSING_TOOLS_COLOR = Colors.toRgb(Color.BLUE);

    public static final String OVERLAYLINES_COLOR = "processor.color.overlaylines";
    public static final int    DEFAULT_OVERLAYLINES_COLOR = Colors.toRgb(Color.GRAY);

    public static final String SUBLINE_COLOR = "processor.color.subline";
    /**
     * Color.GREEN.brighter() yields a lighter green; the creatinine default reuses the same
     * expression, just as processing tools and imidazole both default to BLUE.
     */
    public static final int    DEFAULT_SUBLINE_COLOR = Colors.toRgb(Color.GREEN.brighter());

    public static final String IMIDAZOLE_COLOR = "processor.color.imidazole";
    public static final int    DEFAULT_IMIDAZOLE_COLOR = Colors.toRgb(Color.BLUE);

    public static final String CREATININE_COLOR = "processor.color.creatinine";
    public static final int    DEFAULT_CREATININE_COLOR = Colors.toRgb(Color.GREEN.brighter());

    public static final String DFTMP_COLOR = "processor.color.dftmp";
    public static final int    DEFAULT_DFTMP_COLOR = Colors.toRgb(Color.ORANGE);

    public static final String HISTIDINE_COLOR = "processor.color.histidine";
    public static final int    DEFAULT_HISTIDINE_COLOR = Colors.toRgb(Color.PURPLE);

    public static final String RECENT_FILE_COUNT = "processor.recentfile.count";
    /**
     * Five recent files are kept unless the user sets another count.
     */
    public static final int    DEFAULT_RECENT_FILE_COUNT = 5;

    public static final String USE_STANDARD_DOCDIR = "processor.documentdir.use.standard";
    public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    public static final String STANDARD_DOCDIR         = "processor.documentdir.standard";
    /**
     * Evaluated during class initialization by calling AppPaths.getDocumentDirectory() and taking
     * its toString(); if that call throws, loading DefaultSettings fails as a whole.
     */
    public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getDocumentDirectory().toString();

    public static final String LAST_USED_DOCDIR         = "processor.documentdir.lastused";
    /**
     * Works only because DEFAULT_STANDARD_DOCDIR is declared above; the qualified name would still
     * compile if this line moved above it, but it would then read null.
     */
    public static final String DEFAULT_LAST_USED_DOCDIR = DefaultSettings.DEFAULT_STANDARD_DOCDIR;

    public static final String SHOW_SUBLINE         = "processor.show.subline";
    public static final boolean DEFAULT_SHOW_SUBLINE  = false;

    public static final String XSCALE         = "processor.xscale";
    /**
     * Scale defaults are stored as the enum's id string, so the stored text must match an id that
     * RangeUnit or ScaleUnitY knows.
     */
    public static final String DEFAULT_XSCALE = RangeUnit.PPM.getId();

    public static final String YSCALE         = "processor.yscale";
    public static final String DEFAULT_YSCALE = ScaleUnitY.SI.getId();

    public static final String USE_INITIAL_ZOOM         = "processor.initial.zoom.enabled";
    public static final boolean DEFAULT_USE_INITIAL_ZOOM  = false;

    public static final String INITIAL_ZOOM_LEFT         = "processor.initial.zoom.left";
    /**
     * The left default, 12.0, is larger than the right default, -2.8, so the pair runs from high
     * to low rather than ascending.
     */
    public static final double  DEFAULT_INITIAL_ZOOM_LEFT  = 12.0;

    public static final String INITIAL_ZOOM_RIGHT         = "processor.initial.zoom.right";
    public static final double  DEFAULT_INITIAL_ZOOM_RIGHT  = -2.8;

    public static final String USE_RIGHTPHASE_LIMITS         = "processor.right.phase.enabled";
    public static final boolean DEFAULT_USE_RIGHTPHASE_LIMITS  = false;

    public static final String RIGHTPHASE_LOWER_BOUND         = "processor.right.phase.lowerbound";
    /**
     * Each phase bound pair spans -180.0 to 180.0, a full 360-degree window; the matching enabled
     * flag defaults to false.
     */
    public static final double  DEFAULT_RIGHTPHASE_LOWER_BOUND  = -180.0;

    public static final String RIGHTPHASE_UPPER_BOUND         = "processor.right.phase.upperbound";
    public static final double  DEFAULT_RIGHTPHASE_UPPER_BOUND  = 180.0;


    public static final String USE_LEFTPHASE_LIMITS         = "processor.left.phase.enabled";
    public static final boolean DEFAULT_USE_LEFTPHASE_LIMITS  = false;

    public static final String LEFTPHASE_LOWER_BOUND         = "processor.left.phase.lowerbound";
    public static final double  DEFAULT_LEFTPHASE_LOWER_BOUND  = -180.0;

    public static final String LEFTPHASE_UPPER_BOUND         = "processor.left.phase.upperbound";
    public static final double  DEFAULT_LEFTPHASE_UPPER_BOUND  = 180.0;

    public static final String SOLVENT_DETECT_RANGE         = "processor.water.detect.range";
    /**
     * Ranges are stored as text with a lower and an upper number joined by " - "; the solvent
     * detection range and the baseline ignore range share the same default, 4.6 to 4.8.
     */
    public static final String DEFAULT_SOLVENT_DETECT_RANGE  = "4.6 - 4.8";

    public static final String BASELINE_IGNORE_RANGE         = "processor.baseline.ignore.range";
    public static final String DEFAULT_BASELINE_IGNORE_RANGE  = "4.6 - 4.8";

    public static final String WINDOW_GEOMETRY         = "processor.window.geometry";
    /**
     * This marker text is also the default for both sidebar panels and AUTO_BASELINE_SETTINGS, and
     * code matching it must use the exact text, asterisks and spaces included.
     */
    public static final String DEFAULT_WINDOW_GEOMETRY  = "** use hardcoded default **";

    public static final String SPLITPANE_LOCATION         = "processor.splitpane.loc";
    /**
     * 1.0 is the far end of a 0-to-1 divider position.
     */
    public static final double DEFAULT_SPLITPANE_LOCATION = 1.0;

    public static final String SHOW_LEFT_SIDEBAR         = "processor.show.sidebar.left";
    public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR  = true;

    public static final String SHOW_RIGHT_SIDEBAR         = "processor.show.sidebar.right";
    public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR  = false;

    public static final String SHOW_OVERVIEW         = "processor.show.overview";
    public static final boolean DEFAULT_SHOW_OVERVIEW  = true;

    public static final String SHOW_STACK_SLIDER         = "processor.show.stackslider";
    public static final boolean DEFAULT_SHOW_STACK_SLIDER  = true;

    public static final String SHOW_GRIDLINES         = "processor.show.gridlines";
    public static final boolean DEFAULT_SHOW_GRIDLINES  = false;

    public static final String LEFT_SIDEBAR_PANEL         = "processor.sidebar.panel.left";
    public static final String DEFAULT_LEFT_SIDEBAR_PANEL  = "** use hardcoded default **";

    public static final String RIGHT_SIDEBAR_PANEL         = "processor.sidebar.panel.right";
    public static final String DEFAULT_RIGHT_SIDEBAR_PANEL  = "** use hardcoded default **";

    public static final String LEFT_SIDEBAR_SPLITPANE_LOC         = "processor.sidebar.splitpane.loc.left";
    /**
     * -1.0 lies outside the 0-to-1 range that 104 uses, so it cannot be taken for a real divider
     * position.
     */
    public static final double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1.0;

    public static final String RIGHT_SIDEBAR_SPLITPANE_LOC         = "processor.sidebar.splitpane.loc.right";
    public static final double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1.0;

    public static final String SHOW_SPECLINE         = "processor.show.specline";
    public static final boolean DEFAULT_SHOW_SPECLINE  = true;

    public static final String LAST_FILESPANE_DIR         = "processor.filespane.lastdir";
    /**
     * Like LAST_USED_DOCDIR, this starts from the standard document directory and depends on that
     * field being initialized first.
     */
    public static final String DEFAULT_LAST_FILESPANE_DIR  = DefaultSettings.DEFAULT_STANDARD_DOCDIR;

    public static final String WELCOME_DIALOG         = "processor.welcome.dialog";
    public static final boolean DEFAULT_WELCOME_DIALOG  = true;

    public static final String MODULET_AUTOZOOM         = "processor.modulet.autozoom";
    public static final boolean DEFAULT_MODULET_AUTOZOOM  = true;

    public static final String FILESPANE_PRESERVE_ZOOM         = "processor.filespane.preserve.zoom";
    public static final boolean DEFAULT_FILESPANE_PRESERVE_ZOOM  = true;

    public static final String FILESPANE_PRESERVE_OVERLAYS         = "processor.filespane.preserve.overlays";
    public static final boolean DEFAULT_FILESPANE_PRESERVE_OVERLAYS  = false;

    public static final String AUTO_BASELINE_TYPE           = "processor.baseline.correction.bctype";
    /**
     * The default baseline correction type is stored as the id of BaselineType.CMX_SPLINE.
     */
    public static final String DEFAULT_AUTO_BASELINE_TYPE   = BaselineType.CMX_SPLINE.getId();

    public static final String AUTO_BASELINE_SETTINGS           = "processor.baseline.correction.bcsettings";
    public static final String DEFAULT_AUTO_BASELINE_SETTINGS   = "** use hardcoded default **";


    public static final String SC_RATIO = "profiler.sc.ratio";
    /**
     * The default ratio is 0.985, stored as a double.
     */
    public static final double DEFAULT_SC_RATIO = 0.985;

    public static final String ALTERNATE_PHASING_ALGORITHM = "profiler.alternate.phasing.algo";
    /**
     * Declared as the boxed Boolean rather than boolean, so false is autoboxed; a caller that
     * unboxes it gets an ordinary boolean.
     */
    public static final Boolean DEFAULT_ALTERNATE_PHASING_ALGORITHM = false;

    public static final String JASONFILES_IMPORT_PROCESSED_SPECTRA = "profiler.import.jasonfiles.import.spectra";
    public static final Boolean DEFAULT_JASONFILES_IMPORT_PROCESSED_SPECTRA = false;


    /**
    *  The keys for user preferences that are to be excluded from the ui.
    */
   public static final String[] getHiddenPrefs()
   {
       // A fresh array is built on every call, so a caller may change it without affecting other
       // callers. The three keys are written as literals equal to MODULET_AUTOZOOM,
       // AUTO_BASELINE_TYPE and AUTO_BASELINE_SETTINGS, so renaming those keys needs a matching
       // edit here.
       return new String[]
       {
               "processor.modulet.autozoom",
               "processor.baseline.correction.bctype",
               "processor.baseline.correction.bcsettings"
       };
   }

   /**
    * Throwing UnsupportedOperationException means that even a reflective call to this private
    * constructor cannot produce an instance.
    */
   private DefaultSettings()
   {
       // utility class
       throw new UnsupportedOperationException();
   }
}
