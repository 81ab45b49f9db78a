/*
 * Runs one batch operation over a set of sample (.cnx) files in the background, with the operation
 * chosen by a BatchMode. run() checks activation and opens the wizard for the mode to get a
 * BatchEditConfig. It then opens a progress session and calls executeBatch, which reads each file
 * and picks the profile indices from the config's scope. executeBatch dispatches on the config's
 * Operation to the private helpers, writes the file back or writes new files and reports, and ends
 * with a summary dialog. Complete autofit reserves CPUs through the "nCPUsInUse" system property,
 * runs its Monte Carlo rounds as MonteCarloTask instances in a thread pool, and gives the CPUs
 * back through releaseCpus, which cpusReleased limits to one decrement per runner.
 */
package bratenia.ccma.batch;

import bratenia.ccma.cluster.ClusterFitter;
import bratenia.ccma.cluster.ClusterUtils;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.core.analysis.PhaseShifter;
import bratenia.ccma.core.analysis.ProfileImporter;
import bratenia.ccma.desktop.RegionClusters;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.spec.Cache;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.core.model.library.ProfileEntries;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.signal.peaks.lineshape.WidthModel;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.core.ui.export.ReportFormat;
import bratenia.ccma.core.ui.fonts.Fonts;
import bratenia.ccma.core.ui.labels.Labelled;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.dialogs.wizard.AutoPhWizard;
import bratenia.ccma.profiler.dialogs.wizard.AutofitWizard;
import bratenia.ccma.batch.wizard.BatchAlignDialog;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditConfig.ProfileScope;
import bratenia.ccma.batch.wizard.BatchEditWizard;
import bratenia.ccma.profiler.dialogs.wizard.ChemShiftWizard;
import bratenia.ccma.profiler.dialogs.wizard.ClearTransformsWizard;
import bratenia.ccma.batch.wizard.CnxProfileUpdateWizard;
import bratenia.ccma.profiler.dialogs.wizard.CompoundSnapWizard;
import bratenia.ccma.profiler.dialogs.wizard.CsiLinewidthWizard;
import bratenia.ccma.batch.wizard.EreticQuantificationWizard;
import bratenia.ccma.batch.wizard.LegacyAutoFitWizard;
import bratenia.ccma.batch.wizard.LinearFitWizard;
import bratenia.ccma.batch.wizard.LockUnlockWizard;
import bratenia.ccma.batch.wizard.ProfileImportWizard;
import bratenia.ccma.profiler.engine.ResidualModel;
import bratenia.ccma.profiler.engine.tasks.edits.ColorMarker;
import bratenia.ccma.profiler.engine.tasks.edits.ConcentrationLocks;
import bratenia.ccma.profiler.engine.tasks.edits.ConcentrationScaler;
import bratenia.ccma.profiler.engine.tasks.edits.PeakAnnotator;
import bratenia.ccma.profiler.engine.tasks.edits.PhEstimator;
import bratenia.ccma.profiler.engine.tasks.edits.PinMarker;
import bratenia.ccma.profiler.engine.tasks.edits.StarMarker;
import bratenia.ccma.profiler.engine.tasks.edits.TransformLocks;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;
import bratenia.ccma.profiler.engine.tasks.fitting.ConcentrationSolver;
import bratenia.ccma.profiler.engine.tasks.fitting.FitClearer;
import bratenia.ccma.profiler.engine.tasks.fitting.LinearFitter;
import bratenia.ccma.profiler.engine.tasks.fitting.PeakFitter;
import bratenia.ccma.profiler.engine.tasks.fitting.RegionFitter;
import bratenia.ccma.profiler.engine.tasks.fitting.RegionSource;
import bratenia.ccma.profiler.engine.tasks.fitting.reports.ChemShiftReport;
import bratenia.utils.CpuCount;
import bratenia.utils.Strings2;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.io.PathUtils;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.ProgressMeter;
import bratenia.utils.range.Range;
import bratenia.utils.table.TableWriter;
import bratenia.utils.math.VectorMath;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.SneakyThrows;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * Executes tasks related to the editing/modification batch operations.
 */
public class BatchRunner extends BackgroundTask {

    /**
     * Each constant picks the wizard that run() opens and the progress, summary and title texts
     * shown for the batch. doLinearFit, doSnapCompound and determinePh also read the mode to
     * decide which compounds or clusters to work on. Every constant passes the same string as
     * label and description.
     */
    public enum BatchMode implements Labelled {

        LEGACY_AUTOFIT("Legacy Autofit",
                "Legacy Autofit"),
        AUTOFIT("Autofit",
                "Autofit"),
        EDIT("Edit", "Edit"),
        PROFILE_IMPORT("Profile import",
                "Profile import"),
        CONCENTRATION_FIT("Concentration Fitting",
                "Concentration Fitting"),
        CONCENTRATION_FIT_SELECTED_COMPOUNDS("Concentration Fitting (selected compounds)",
                "Concentration Fitting (selected compounds)"),
        COMPOUND_SNAPPING("Compound Snapping",
                "Compound Snapping"),
        COMPOUND_SNAPPING_SELECTED_CLUSTERS("Compound Snapping (selected clusters)",
                "Compound Snapping (selected clusters)"),
        COMPOUND_SNAPPING_SELECTED_COMPOUNDS("Compound Snapping (selected compounds)",
                "Compound Snapping (selected compounds)"),
        CLUSTER_SNAPPING_SELECTED_REGION("Cluster snapping in region",
                "Cluster snapping in region"),
        LOCK_SELECTED_CLUSTERS("Lock selected clusters",
                "Lock selected clusters"),
        UNLOCK_SELECTED_CLUSTERS("Unlock selected clusters",
                "Unlock selected clusters"),
        LOCK_CLUSTERS_REGION("Lock clusters in region",
                "Lock clusters in region"),
        UNLOCK_CLUSTERS_REGION("Unlock clusters in region",
                "Unlock clusters in region"),
        LOCK_CONC_SELECTED_COMPOUNDS("Lock concentration of selected compounds",
                "Lock concentration of selected compounds"),
        UNLOCK_CONC_SELECTED_COMPOUNDS("Unlock concentration of selected compounds",
                "Unlock concentration selected compounds"),
        LOCK_REGION_COMPOUNDS("Lock selected compounds in region",
                "Lock selected compounds in region"),
        UNLOCK_REGION_COMPOUNDS("Unlock selected compounds in region",
                "Unlock selected compounds in region"),
        CLEAR_TRANSFORMS_SELECTED_COMPOUNDS("Clear transforms of selected compounds",
                "Clear transforms of selected compounds"),
        CLEAR_TRANSFORMS_SELECTED_CLUSTERS("Clear transforms of selected clusters",
                "Clear transforms of selected clusters"),
        CLEAR_TRANSFORMS_REGION("Clear transforms in selected region",
                "Clear transforms in selected region"),
        SPECTRAL_ALIGNMENT("Spectral alignment",
                "Spectral alignment"),
        CSI_FROM_CLUSTER_FIT("CSI from cluster fit",
                "CSI from cluster fit"),
        ERETIC_CORRECTION_FACTOR("Eretic quantification",
                "Eretic quantification"),
        UPDATE_PROFILE_NEWLIB("Update Profile to new Library",
                "Update Profile to new Library"),
        AUTO_PH("Automatic pH determination",
                "Automatic pH determination"),
        AUTO_PH_SELECTED_CLUSTERS("Automatic pH determination (selected clusters)",
                "Automatic pH determination (selected clusters)"),
        AUTO_PH_SELECTED_COMPOUNDS("Automatic pH determination (selected compounds)",
                "Automatic pH determination (selected compounds)"),
        CHEM_SHIFT_STATS("Chemical shift statistics",
                "Chemical shift statistics"),
        ;

        /**
         * Returned by getLabel; the constructor rejects null.
         */
        private final String label;
        // description should NOT include apostrophes
        private final String description;

        /**
         * Rejects a null label and a blank description with the Guava precondition exceptions, so
         * a new constant with an empty description fails when the enum class initialises.
         */
        BatchMode(String label_, String description_) {
            Preconditions.checkNotNull(label_);
            Preconditions.checkArgument(!Strings2.isBlank(description_));

            label = label_;
            description = description_;

            // The apostrophe rule is checked only when the JVM runs with assertions enabled;
            // without them a description holding an apostrophe passes silently.
            assert !description.contains("'");
        }

        @Override
        public String getLabel() {
            return label;
        }

    }

    /**
     * Gives the window for dialogs and the shared state: selected cluster, selected compounds and
     * peaks, reference settings and reference peak used by alignment, CSI and eretic operations.
     */
    private final BatchContext context;
    /**
     * Fixed at construction; a null mode is not rejected here and would fail with a
     * NullPointerException at the first switch in run().
     */
    BatchMode mode;
    /**
     * Number of CPUs this runner added to the "nCPUsInUse" property; it stays 0 unless an autofit
     * batch reserves CPUs, and run()'s finally block releases only when it is positive.
     */
    int parallelCpus = 0;
    /**
     * When true, linearFitAll refits every cluster of a multi-cluster compound one at a time after
     * the whole-compound fit.
     */
    boolean refineSolutions = false;
    /**
     * Set by the first releaseCpus call so that the property is decremented once even though
     * cancel paths, the end of executeBatch and the finally block in run() can all call it.
     */
    boolean cpusReleased = false;
    /**
     * Filled in executeBatch from the config's overwritten compounds, keeping only entries whose
     * compound is in the region compounds; autofit, legacy autofit and snapping apply it to the
     * loaded compound settings before fitting.
     */
    Map<AlignmentSpec, Profile> compoundSettings = null;


    /**
     * Gathers, across every file of a chemical shift extraction batch, the position of each
     * cluster in each working profile, keyed by cluster; ChemShiftReport writes it once after the
     * last file.
     */
    Map<AlignmentSpec, ArrayList<Double>> chemShiftValues = new HashMap<AlignmentSpec, ArrayList<Double>>();


    /**
     * Instantiates a new Batch Edit Task with background error logging disabled.
     *
     * @param context_
     * @throws NullPointerException if {@code context_} is {@code null}
     */
    public BatchRunner(BatchContext context_, BatchMode mode_) {
        super(false, false);
        // A null context throws here, before any state is touched.
        Preconditions.checkNotNull(context_);
        context = context_;
        mode = mode_;


    }


    // entry Point for batch run
    @Override
    public void run() {

        super.run();
        // Stays null when activation fails, when the autofit CPU check fails or when the wizard
        // returns no page model; in all these cases no session is opened and no batch runs.
        BatchEditConfig settings = null;

        // Starts as Session.NONE so the finally block can close it even when no real session is
        // opened.
        Session progress = Session.NONE;

        try {
            // Paired with the end call in the finally block under the same name, so the state sees
            // the end even when a wizard or the batch throws.
            context.state().begin(this.getClass().getName());

            // check for the application activated
            if (!Activation.getInstance().isActivated()) {
                // After the unlicensed dialog the runner is marked cancelled, which skips the
                // wizard switch and leaves settings null.
                FeatureDialogs.showUnlicensedFeature(context.getWindow());
                setCancelled(true);
            }

            if (!isCancelled()) {

                // Sorted, duplicate-free indices of all profile entries, handed to the wizards
                // that let the user choose entries.
                TreeSet<Integer> indexes = new TreeSet<>(Collections2.transform(ProfileEntries.all(),
                        entry -> entry.index));

                // Each case opens the wizard for its mode; the Operation passed in is what
                // executeBatch later dispatches on.
                switch (mode) {

                    case LEGACY_AUTOFIT:
                        settings = new LegacyAutoFitWizard(context, indexes).getPageModel();
                        break;

                    case AUTOFIT: {

                        // The first-run warning appears once: the flag is cleared right after the
                        // dialog, so later autofit runs go straight to the CPU check.
                        if (Config.getBoolean("profiler.autofit.showAutofitWarning")) {

                            String dialogText =
                                    Messages.batchAutofitFirstRun1$ + "\n\n";
                            dialogText +=
                                    Messages.printf(Messages.batchAutofitFirstRun2$, "https://docs.example/support/nmrsuite/27.0/#profiler.profileTool.completeAutofit?profiler.automaticFit");
                            dialogText +=
                                    Messages.batchAutofitFirstRun3$;
                            String dialogTitle = Messages.batchAutofitTitle$;


                            Dialogs.show(context.getWindow(),
                                    dialogText,
                                    dialogTitle,
                                    Dialogs.WARNING,
                                    true);

                            // Stored in the application configuration, so the warning stays off
                            // for later runs as well.
                            Config.put("profiler.autofit.showAutofitWarning", false);
                        }

                        // With no available CPU the busy dialog is shown instead of the wizard,
                        // settings stays null, and run() does nothing more.
                        int nCpusInitial = CpuCount.available();
                        if (nCpusInitial >= 1) {
                            settings = new AutofitWizard(context, indexes).getPageModel();
                        } else {
                            Dialogs.show(
                                    context.getWindow(),
                                    Messages.batchAutofitAllCpusBusy$,
                                    Messages.batchAutofitAllCpusBusyTitle$,
                                    Dialogs.WARNING,
                                    true);
                            // Leaves the switch without a page model.
                            break;
                        }
                        break;
                    }

                    case EDIT:
                        settings = new BatchEditWizard(context, indexes).getPageModel();
                        break;
                    case PROFILE_IMPORT:
                        settings = new ProfileImportWizard(context).getPageModel();
                        break;
                    case CONCENTRATION_FIT:
                        // The boolean selects the whole-compound list (false) or the selected
                        // compounds (true); the mode itself also steers doLinearFit.
                        settings = new LinearFitWizard(context, false, indexes).getPageModel();
                        break;
                    case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                        settings = new LinearFitWizard(context, true, indexes).getPageModel();
                        break;
                    case COMPOUND_SNAPPING:
                        // The four snapping modes share one wizard and differ only by the
                        // Operation, which executeBatch routes to doSnapCompound.
                        settings = new CompoundSnapWizard(context, Operation.SNAP_COMPOUNDS, indexes).getPageModel();
                        break;
                    case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
                        settings = new CompoundSnapWizard(context, Operation.SNAP_SELECTED_CLUSTERS, indexes).getPageModel();
                        break;
                    case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
                        settings = new CompoundSnapWizard(context, Operation.SNAP_SELECTED_COMPOUNDS, indexes).getPageModel();
                        break;
                    case CLUSTER_SNAPPING_SELECTED_REGION:
                        settings = new CompoundSnapWizard(context, Operation.SNAP_CLUSTERS_SELECTED_REGION, indexes).getPageModel();
                        break;
                    case LOCK_SELECTED_CLUSTERS:
                        // Lock and unlock modes share one wizard; LOCK_REGION_COMPOUNDS and
                        // UNLOCK_REGION_COMPOUNDS map to the CONC_REGION operations, which
                        // executeBatch handles with doTransfLocks.
                        settings = new LockUnlockWizard(context, Operation.LOCK_SELECTED_CLUSTERS).getPageModel();
                        break;
                    case UNLOCK_SELECTED_CLUSTERS:
                        settings = new LockUnlockWizard(context, Operation.UNLOCK_SELECTED_CLUSTERS).getPageModel();
                        break;
                    case LOCK_CLUSTERS_REGION:
                        settings = new LockUnlockWizard(context, Operation.LOCK_REGION_CLUSTERS).getPageModel();
                        break;
                    case UNLOCK_CLUSTERS_REGION:
                        settings = new LockUnlockWizard(context, Operation.UNLOCK_REGION_CLUSTERS).getPageModel();
                        break;
                    case LOCK_CONC_SELECTED_COMPOUNDS:
                        settings = new LockUnlockWizard(context, Operation.LOCK_CONC_SELECTED_COMPOUNDS).getPageModel();
                        break;
                    case UNLOCK_CONC_SELECTED_COMPOUNDS:
                        settings = new LockUnlockWizard(context, Operation.UNLOCK_CONC_SELECTED_COMPOUNDS).getPageModel();
                        break;
                    case LOCK_REGION_COMPOUNDS:
                        settings = new LockUnlockWizard(context, Operation.LOCK_CONC_REGION_COMPOUNDS).getPageModel();
                        break;
                    case UNLOCK_REGION_COMPOUNDS:
                        settings = new LockUnlockWizard(context, Operation.UNLOCK_CONC_REGION_COMPOUNDS).getPageModel();
                        break;
                    case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
                        // Each clear-transforms mode reaches doClearTransforms in executeBatch.
                        settings = new ClearTransformsWizard(context, Operation.CLEAR_TRANSFORMS_SELECTED_COMPOUNDS).getPageModel();
                        break;
                    case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
                        settings = new ClearTransformsWizard(context, Operation.CLEAR_TRANSFORMS_SELECTED_CLUSTERS).getPageModel();
                        break;
                    case CLEAR_TRANSFORMS_REGION:
                        settings = new ClearTransformsWizard(context, Operation.CLEAR_TRANSFORMS_REGION).getPageModel();
                        break;
                    case SPECTRAL_ALIGNMENT:
                        // Alignment uses the reference settings and reference peak held in the
                        // context's state.
                        settings = new BatchAlignDialog(context).getPageModel();
                        break;
                    case CSI_FROM_CLUSTER_FIT:
                        // The CSI linewidth batch also fits the reference cluster from the
                        // context's state.
                        settings = new CsiLinewidthWizard(context).getPageModel();
                        break;
                    case ERETIC_CORRECTION_FACTOR:
                        // The eretic batch writes a report to the config's target file and shows
                        // its location in the summary.
                        settings = new EreticQuantificationWizard(context).getPageModel();
                        break;
                    case UPDATE_PROFILE_NEWLIB:
                        // Profile updating writes new files to the config's target directory
                        // rather than overwriting the inputs.
                        settings = new CnxProfileUpdateWizard(context).getPageModel();
                        break;
                    case AUTO_PH:
                        // The three pH modes share one wizard and all reach determinePh.
                        settings = new AutoPhWizard(context, Operation.AUTOMATIC_PH, indexes).getPageModel();
                        break;
                    case AUTO_PH_SELECTED_CLUSTERS:
                        settings = new AutoPhWizard(context, Operation.AUTOMATIC_PH_SELECTED_CLUSTERS, indexes).getPageModel();
                        break;
                    case AUTO_PH_SELECTED_COMPOUNDS:
                        settings = new AutoPhWizard(context, Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, indexes).getPageModel();
                        break;
                    case CHEM_SHIFT_STATS:
                        // Chemical shift statistics only read the files and write one report at
                        // the end.
                        settings = new ChemShiftWizard(context).getPageModel();
                        break;
                }
            }


            // sets up a progress dialog prior to executing batch operation
            // (optimization are performed within executeBatch)

            if (settings != null) {
                // Every BatchMode constant has a case below, so the session text is never left
                // empty for a known mode.
                String sessionText = "";
                switch (mode) {

                    case LEGACY_AUTOFIT:
                        sessionText = Messages.batchAutoFitDelayDialogText$;
                        break;
                    case AUTOFIT:
                        sessionText = Messages.batchAutoFitDelayDialogText$;
                        break;

                    case EDIT:
                        sessionText = Messages.batchEditDelayDialogText$;
                        break;

                    case PROFILE_IMPORT:
                        sessionText = Messages.batchImportDialogText$;
                        break;

                    case CONCENTRATION_FIT:
                    case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                        sessionText = Messages.batchLinearFitDelayDialogText$;
                        break;

                    case COMPOUND_SNAPPING:
                    case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
                    case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
                    case CLUSTER_SNAPPING_SELECTED_REGION:
                        sessionText = Messages.batchCompoundSnappingDelayDialogText$;
                        break;

                    case LOCK_SELECTED_CLUSTERS:
                    case LOCK_CLUSTERS_REGION:
                    case LOCK_REGION_COMPOUNDS:
                        sessionText = Messages.batchLockSelectedClustersDialogText$;
                        break;

                    case UNLOCK_SELECTED_CLUSTERS:
                    case UNLOCK_CLUSTERS_REGION:
                    case UNLOCK_REGION_COMPOUNDS:
                        sessionText = Messages.batchUnlockSelectedClustersDialogText$;
                        break;

                    case LOCK_CONC_SELECTED_COMPOUNDS:
                        sessionText = Messages.batchLockSelectedCompoundsDialogText$;
                        break;

                    case UNLOCK_CONC_SELECTED_COMPOUNDS:
                        sessionText = Messages.batchUnLockSelectedCompoundsDialogText$;
                        break;

                    case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
                    case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
                    case CLEAR_TRANSFORMS_REGION:
                        sessionText = Messages.batchClearTransformDialogText$;
                        break;

                    case SPECTRAL_ALIGNMENT:
                        sessionText = Messages.batchSpectralAlignmentDelayDialogText$;
                        break;

                    case CSI_FROM_CLUSTER_FIT:
                        sessionText = Messages.batchCSILWDialogText$;
                        break;

                    case ERETIC_CORRECTION_FACTOR:
                        sessionText = Messages.batchEreticDialogText$;
                        break;

                    case UPDATE_PROFILE_NEWLIB:
                        sessionText = Messages.batchProfileUpdateDialogText$;
                        break;

                    case AUTO_PH:
                    case AUTO_PH_SELECTED_CLUSTERS:
                    case AUTO_PH_SELECTED_COMPOUNDS:
                        sessionText = Messages.batchAutoPhDelayDialogText$;
                        break;

                    case CHEM_SHIFT_STATS:
                        sessionText = Messages.batchChemicalStatisticsDialogText$;
                        break;
                }

                // The singular text is used when the session opens; executeBatch replaces it with
                // the plural text and the file position when the batch has more than one file.
                progress = Session.open(Messages.singular(sessionText), context.getWindow(), Session.Kind.STOP, true);
                try {
                    // The summary dialog is shown at the end of executeBatch, so an exception
                    // thrown before that point leaves the user with no summary.
                    executeBatch(settings, progress);
                } catch (Exception e) {
                    // Checked exceptions let through by SneakyThrows on executeBatch also arrive
                    // here and are only logged at info level.
                    Log.info(e.toString());
                }
                progress.close();
            }

        } finally {
            // the CPUs a complete autofit reserved are released however its run ended
            if (parallelCpus > 0) {
                // releaseCpus does nothing if a cancel path already released the CPUs, so the
                // property is not lowered twice.
                releaseCpus();
            }
            progress.close();
            // Runs last so the state's end mark comes after the session is closed.
            context.state().end(this.getClass().getName());
        }
    }


    /**
     * Loads the compounds identified by {@code keys} from the compound libraries and adds each to
     * the {@code keyToAlignmentSettings_} map when not already present.
     *
     * @param keys                    the {@code ClusterKey}s of the compounds to load
     * @param keyToAlignmentSettings_ a map that links the {@code ClusterKey}s to their {@code AlignmentSettings}
     */

    private void loadCompounds(Collection<ClusterKey> keys, Map<ClusterKey, AlignmentSettings> keyToAlignmentSettings_) {
        // Fetched once and reused for every key.
        final CompoundRegistry registry = CompoundRegistry.getInstance();
        for (final ClusterKey key : keys) {
            // Keys already present are skipped, so a map passed through many files keeps acting as
            // a cache and each compound is loaded at most once per batch.
            if (!keyToAlignmentSettings_.containsKey(key)) {
                // A key missing from the libraries, or one whose load returns null, is only logged
                // and stays out of the map; callers must expect get to return null for it.
                if (registry.contains(key)) {
                    final AlignmentSettings loaded = registry.load(key);
                    if (loaded != null) {
                        keyToAlignmentSettings_.put(key, loaded);
                    } else {
                        Log.info("error while loading compound " + key.name() + " from the compound libraries");
                    }
                } else {
                    Log.info("could not find compound " + key.name() + " in the installed compound libraries");
                }
            }
        }
    }

    /**
     * Returns a {@code MetaProfile} that holds, for each active compound of {@code profile}, the difference
     * between its chemical shifts and those of the matching reference settings.
     *
     * @param spectrum_               the {@code Spectrum} the settings are applied to
     * @param profile                 the {@code MetaProfile} to convert
     * @param keyToAlignmentSettings_ map linking {@code ClusterKeys} to their source {@code AlignmentSettings}
     * @param keyToSpec_              map linking {@code ClusterKeys} to their target {@code AlignmentSettings}
     * @return the difference {@code MetaProfile}
     * @throws NullPointerException if {@code profile} or {@code spectrum_} is {@code null}
     */
    private MetaProfile buildDifferenceMap(Spectrum spectrum_, MetaProfile profile, Map<ClusterKey, AlignmentSettings> keyToAlignmentSettings_, Map<ClusterKey, AlignmentSettings> keyToSpec_) {

        // Applies both maps to the spectrum and profile, then builds a new profile keyed by the
        // target compounds with the per-cluster difference of positions.
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(spectrum_);
        // Starts empty; only active compounds found in both maps get entries.
        final MetaProfile differenceMetaProfile = new MetaProfile();

        // Applying every source settings entry first makes valueAt report positions under this
        // spectrum and profile.
        keyToAlignmentSettings_.forEach((k, v) -> {
            v.apply(spectrum_);
            v.apply(profile);
        });

        // The target settings go through the same application so both sides are positioned the
        // same way.
        keyToSpec_.forEach((k, v) -> {
            v.apply(spectrum_);
            v.apply(profile);
        });

        // Both maps are keyed by the source compound's key, so one active key finds both the
        // source and the matching target settings.
        profile.forEachActive(key -> {
            final AlignmentSettings alignmentSettings = keyToAlignmentSettings_.get(key);
            if (alignmentSettings == null) {
                Log.info("error could not find " + key.toString() + " in map");
            } else {
                // A compound with source settings but no target is logged and left out of the
                // result.
                final AlignmentSettings refAlignmentSettings = keyToSpec_.get(key);
                if (refAlignmentSettings == null) {
                    Log.info("warning: no reference to " + key.name() + " " + key.id());
                } else {
                    // The state is copied under the target's key, so the new profile refers to
                    // compounds of the target pack.
                    differenceMetaProfile.setState(refAlignmentSettings.key(), profile.getState(key));

                    // calculate
                    alignmentSettings.forEachCluster(i -> {
                        // Difference is source position minus target position for the same cluster
                        // index; a cluster at 3.050 ppm in the source and 3.020 ppm in the target
                        // stores a shift of 0.030.
                        final ChemicalShift difference = ChemicalShift.create(alignmentSettings.valueAt(i) - refAlignmentSettings.valueAt(i));
                        differenceMetaProfile.setShift(new AlignmentSpec(refAlignmentSettings.key(), i), difference);
                    });
                }
            }
        });

        // Inactive compounds and those without both settings contribute nothing, so an unmatched
        // profile yields an empty result.
        return differenceMetaProfile;
    }

    /**
     * Computes the eretic correction factor from the fitted area of the reference peak and the area of the eretic peak.
     *
     * @param spectrum_          the {@code Spectrum} being processed
     * @param profile            the {@code MetaProfile} of the spectrum
     * @param config             batch config
     * @param alignmentSettings_ alignment settings of the reference compound
     * @param refSpec            the reference peak
     * @return the correction factor, or 0 if the reference compound is not in the profile
     * @throws NullPointerException if {@code config} or {@code spectrum_} is {@code null}
     */
    private double calcEreticFactor(Spectrum spectrum_, MetaProfile profile, BatchEditConfig config, AlignmentSettings alignmentSettings_, AlignmentSpec refSpec) {
        // Fails fast on a null config or spectrum; profile and settings are not checked.
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);

        // A reference compound that is not active in the profile yields 0, which executeBatch
        // treats as a factor that could not be determined.
        if (!profile.isActive(alignmentSettings_.key())) {
            return 0.0;
        }

        Log.info("doing eretic correction factor with " + refSpec.toString());

        // The flag-adjusted copy supplies the raw data array used for the point sum; the clone
        // keeps later work on the spectrum from touching it.
        Spectrum originalSpectrum = new Spectrum(spectrum_);
        originalSpectrum.setFlags(false, true);
        double originalData[] = originalSpectrum.data().clone();

        // The given settings are copied and applied to the spectrum and profile before fitting.
        AlignmentSettings refAlignmentSettings = new AlignmentSettings(alignmentSettings_);
        refAlignmentSettings.apply(spectrum_);
        refAlignmentSettings.apply(profile);

        // Holds the reference compound's state from the copied settings.
        MetaProfile aux = new MetaProfile();
        aux.setState(refAlignmentSettings.key(), refAlignmentSettings.state());
        // Fits only the reference cluster over an unbounded range, then converts the fitted area
        // by multiplying by the spectrum gain and dividing by its scale.
        double fitArea = refAlignmentSettings.fit(Set.of(refSpec), Range.UNBOUNDED, spectrum_).area() * spectrum_.gain() / spectrum_.scale();

        // Only the first range of the region source is the eretic region; a region source with no
        // ranges throws IndexOutOfBoundsException here.
        Range ereticRangePPM = config.getRegionSource().ranges().get(0);
        Log.info("ereticRangePPM= " + ereticRangePPM.describe());


        /* method 1: sum all points */
        Range ereticRangePoints = PeakAnalysis.toSampleRange(ereticRangePPM, RangeUnit.PPM, RangeUnit.PTS, spectrum_);
        // The point sum of the eretic region is only logged; the factor below uses the area from
        // the peak parameters instead.
        double ereticAreaSum = VectorMath.dotProduct(originalData, ereticRangePoints.weights(originalData.length));


        /* method 2: Gaussians */
        List<double[]> ereticPeaks = PeakAnalysis.findPeaksInRange(spectrum_, ereticRangePPM, 1, 0.0,
                true, false);
        // Without a peak in the eretic range the method returns 0, so the report writes that the
        // factor could not be determined.
        if (ereticPeaks.isEmpty()) {
            Log.info("no ERETIC peak in " + ereticRangePPM.describe());
            return 0.0;
        }

        // Only the first peak found is used; its amplitude is divided by the spectrum scale while
        // location and width stay in points.
        double ereticHeightReal = ereticPeaks.get(0)[0] / spectrum_.scale(); // in SI
        double ereticLoc = ereticPeaks.get(0)[1]; // points
        double ereticWidth = ereticPeaks.get(0)[2]; // points
        Log.info("eretic amplitude (SI)= " + ereticHeightReal);
        Log.info("eretic center ((PPM)= " + spectrum_.toPpm(ereticLoc));
        Log.info("eretic width (PTS)=" + ereticWidth + " (" + ereticWidth / spectrum_.hzPerPoint() + " Hz)");
        // Area = pi/2 times height times width; a height of 2.0 and a width of 4 points give about
        // 12.566.
        double ereticAreaAuto = 1.5707963267948966 /* pi/2 */ * ereticHeightReal * ereticWidth;
        Log.info("eretic area (auto)= " + ereticAreaAuto);
        Log.info("eretic area (sum points)= " + ereticAreaSum / spectrum_.scale());

        Log.info("ref peak area " + refSpec.toString() + "fit area= " + fitArea);

        // Factor = fit area divided by eretic area, times the region weight (written to the report
        // as the eretic concentration), divided by the reference ratio; a fit area of 50, eretic
        // area of 12.5, weight 2 and ratio 4 give 50 / 12.5 * 2 / 4 = 2.0.
        final double correctionFactor = fitArea / ereticAreaAuto * config.getRegionSource().weight() / refAlignmentSettings.getRatio();
        Log.info("correctionFactor= " + correctionFactor);
        Log.info("------------------------------------------");

        return correctionFactor;

    }

    /**
     * Determines the CSI linewidth from a fit of the reference cluster and stores it in the CSI settings of the spectrum.
     *
     * @param spectrum_             the {@code Spectrum} whose CSI settings are updated
     * @param profile               the {@code MetaProfile} of the spectrum
     * @param config                batch config
     * @param refAlignmentSettings_ the {@code AlignmentSettings} of the reference compound
     * @param refSpec               the reference cluster used for fitting
     * @throws NullPointerException if {@code config} or {@code spectrum_} is {@code null}
     */

    private void optimizeCsiLinewidth(Spectrum spectrum_, MetaProfile profile, BatchEditConfig config, AlignmentSettings refAlignmentSettings_, AlignmentSpec refSpec) {
        // Only the config and spectrum are checked; a null profile or settings fails at first use.
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);

        final ClusterKey clusterKey = refAlignmentSettings_.key();

        // Leaves spectrum and profile unchanged when the reference compound is inactive;
        // executeBatch checks the same condition before calling.
        if (!profile.isActive(clusterKey)) {
            Log.info("the profile does not contain the reference compound " + clusterKey.name());
            return;
        }

        Log.info("======== optimizing the CSI linewidth using " + refSpec.toString() + " ========");


        // Positions are taken from a new settings object built from the reference, applied to this
        // spectrum and profile.
        final AlignmentSettings refCopy = new AlignmentSettings(refAlignmentSettings_);


        refCopy.apply(spectrum_);
        refCopy.apply(profile);

        // originalSpectrum is the caller's spectrum itself, not a copy, so its CSI settings are
        // the ones changed at the end.
        final Spectrum originalSpectrum = spectrum_;
        // The flag-adjusted copy is used for point conversions, width scaling and cluster fitting
        // in method 2.
        final Spectrum spectrum = new Spectrum(originalSpectrum);
        spectrum.setFlags(false, true);
        // Data of the caller's spectrum, cloned before anything is fitted, used to build the width
        // model and as the data for the peak fit.
        double originalData[] = originalSpectrum.data().clone();

        // Cluster index within the reference compound; used for the formula, positions and peaks
        // below.
        final int index = refSpec.index(); // index of the profiled cluster

        double[] lws;
        double optLW = 0.;
        // Only the expression of the cluster's first peak decides between the two methods.
        String formulaStr = refCopy.expressionFor(index, 0).toString();

        // A first-peak formula that mentions pphz or ppsw goes to method 1, which fits the cluster
        // with ClusterFitter; any other formula goes to method 2, which fits free peaks in a
        // narrow window.
        if ((formulaStr.contains("pphz") || formulaStr.contains("ppsw"))) {
            // The reference cluster uses formulas
            Log.info("the ref cluster uses formuleas. using method 1");

            /* method 1 */

            lws = new ClusterFitter().fit(refCopy, index, spectrum_, null, null);

            // Element 0 of the fit result is logged as the linewidth in Hz and element 2 is used
            // as a shift term.
            Log.info("fit CSI linewidth (Hz)= " + lws[0]);

            // The stored linewidth is the fitted value times the spectrum's Hz-per-point figure;
            // method 2 ends with the same conversion.
            optLW = lws[0] * spectrum_.hzPerPoint();

            // Element 2 is negated and divided by the phase scale to get a ppm correction for the
            // reference cluster.
            final double residualShift = -lws[2] / spectrum.phaseScale();
            final double currentTransformPPM = refCopy.transformPpm(refSpec.index());
            Log.info("currentTransformPPM transform is " + currentTransformPPM);
            Log.info("extra transform to apply is " + residualShift);
            // Method 1 also moves the reference cluster: the profile's shift becomes its current
            // transform plus the correction, e.g. 0.010 + (-0.002) = 0.008 ppm; method 2 leaves
            // the profile unchanged.
            profile.setShift(refSpec, ChemicalShift.create(currentTransformPPM + residualShift, false));
        } else {

            /* method 2 */
            Log.info("the ref cluster does not use formuleas. using method 2");
            // Center of the aligned cluster; the fit window spans 0.005 ppm on either side, so a
            // center of 1.330 gives 1.325 to 1.335.
            final double alignedCenterPPM = refCopy.valueAt(index);

            double windowLow = alignedCenterPPM - 0.005;
            double windowHigh = refCopy.valueAt(index) + 0.005;
            final Range fitWindow = new Range(windowLow, windowHigh);

            // One start peak per peak of the cluster, seeded from the settings rather than from
            // the data.
            List<Peak> startPeaks = Lists.newArrayList();
            // Built from the raw data; its value at a peak's point gives the start amplitude.
            final WidthModel widthModel = new WidthModel(originalData);
            // Peaks are visited in the cluster's order, which the later loop relies on when it
            // pairs fit results with the expression of the same index.
            refCopy.forEachPeak(index, peak -> {

                double fitPPM = refCopy.centerOf(index, peak);
                // Converts the peak center from ppm to points on the flag-adjusted copy.
                double alignedPoint = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, fitPPM);
                double widthHz = refCopy.widthOf(index, peak) * spectrum.widthScale();

                // Negative amplitudes from the width model are raised to 0.
                double phi = Math.max(0.0, widthModel.evaluate(alignedPoint));

                startPeaks.add(Peak.create(phi, alignedPoint, widthHz));
            });

            // The cluster fit runs on the copy with the raw data, inside the ppm window only.
            final List<Peak> fitResults = ClusterUtils.clusterPeaks(spectrum, originalData, fitWindow, startPeaks, null, null);

            // Both formula variables are set to 1.0, so each peak formula evaluates to a fixed
            // number, from which 1.0 is then subtracted.
            Map<String, Double> formulaVariables = new HashMap<>();
            formulaVariables.put("pphz", 1.0);
            formulaVariables.put("ppsw", 1.0);

            // Arrays are sized by the fit results, one entry per fitted peak.
            double[] fitLWsInPointUnits = new double[fitResults.size()];
            double[] predCsiWidthHZ = new double[fitResults.size()];

            double avgCsiWidthHZ = 0.0;

            // A formula of 1.6 gives an offset of 0.6; a fitted width of 2.1 then predicts 2.1 -
            // 0.6 = 1.5 for that peak.
            for (int i = 0; i < fitResults.size(); i++) {
                // Fitted width divided by the spectrum's Hz-per-point figure.
                fitLWsInPointUnits[i] = fitResults.get(i).width / spectrum.hzPerPoint();

                Expression formula = refCopy.expressionFor(index, i);
                try {
                    double fixedLWsOFreferencePeak_Hz = formula.evaluate(formulaVariables);
                    double fixedLWsOFreferencePeak_pnts = fixedLWsOFreferencePeak_Hz - 1.0;
                    predCsiWidthHZ[i] = fitLWsInPointUnits[i] - fixedLWsOFreferencePeak_pnts;
                    Log.info("peak " + i + " fit lw (Hz)= " + fitLWsInPointUnits[i] + "\t" +
                            "offset lw (Hz)= " + fixedLWsOFreferencePeak_pnts + "\t" +
                            "pred CSI lw(Hz)= " + predCsiWidthHZ[i]);

                } catch (ExpressionException ex) {
                    // A failing formula is only traced; that peak's prediction stays 0.0 and still
                    // counts in the mean below.
                    Log.trace(ex);
                }


            }
            // Plain mean over all peaks, including any left at 0.0 by a failed formula.
            avgCsiWidthHZ = VectorMath.mean(predCsiWidthHZ);
            Log.info("average= " + avgCsiWidthHZ + "\n");

            // Same conversion as method 1, so both methods store optLW in one unit.
            optLW = avgCsiWidthHZ * spectrum_.hzPerPoint();
        }


        // The old value and factor are read before any setCsi call; the new factor is oldValue /
        // (optLW / oldFactor), so value 2.0, factor 1.0 and optLW 4.0 give a factor of 0.5.
        final double oldValue = spectrum_.csi().value();
        final double optLWFactor = optLW / spectrum_.csi().factor();
        // Each with-call builds on the CSI settings just stored, so the three calls must keep this
        // order to keep all three changes.
        spectrum_.setCsi(spectrum_.csi().withAutomatic(true));
        spectrum_.setCsi(spectrum_.csi().withValue(optLW));
        spectrum_.setCsi(spectrum_.csi().withFactor(oldValue / optLWFactor));


    }


    /**
     * Shifts the profile and the CSI offset of the spectrum so that the reference peak moves to the target position.
     *
     * @param profile               a {@code MetaProfile} whose shifts are updated
     * @param spectrum_             a {@code Spectrum} to which the transform will be applied
     * @param config                batch config
     * @param refAlignmentSettings_ the {@code AlignmentSettings} of the reference compound for alignment
     * @param refSpec               the reference cluster used for alignment
     * @throws NullPointerException if {@code profile}, {@code config} or {@code spectrum_} is {@code null}
     */


    private void shiftToTarget(MetaProfile profile, Spectrum spectrum_, BatchEditConfig config, AlignmentSettings refAlignmentSettings_, AlignmentSpec refSpec) {

        // All three checks come before the profile, spectrum and settings are touched.
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);


        // Returns with nothing changed; executeBatch calls this only for profiles where the
        // selected cluster is active.
        if (!profile.isActive(refAlignmentSettings_.key())) {
            // the selected reference cluster is not in the selected profile: skip this profile
            return;
        }

        // Applying the reference settings first makes valueAt return the cluster's position under
        // this spectrum and profile.
        refAlignmentSettings_.apply(spectrum_);
        refAlignmentSettings_.apply(profile);

        // the alignment index
        final int index = refSpec.index();

        // current position of the reference peak
        final double currentRefLoc = refAlignmentSettings_.valueAt(index);

        // get the transform stored in that CS
        final double transformOfRefPeakPPM = currentRefLoc - profile.getShift(refSpec).getValue();

        // position the reference peak is moved to
        final Double targetRefPositionPPM = config.getTargetPpm();

        // With no target in the config, the target is the current position minus the profile's
        // shift for the cluster: 1.335 ppm with a shift of 0.005 gives 1.330, which removes that
        // shift.
        double targetRefPositionPPMR;
        if (targetRefPositionPPM == null) {
            targetRefPositionPPMR = transformOfRefPeakPPM;
        } else {
            targetRefPositionPPMR = targetRefPositionPPM.doubleValue();
        }

        // Extra ppm shift still needed: a target of 1.330 with the peak at 1.335 gives -0.005.
        final double residualShiftPPM = targetRefPositionPPMR - currentRefLoc;

        // apply the extra shift to the ChemicalShift transforms of the profile
        final MetaProfile shiftedProfile = PhaseShifter.shift(spectrum_,
                profile,
                spectrum_.ph().getValue(),
                residualShiftPPM);

        // The shifted result replaces the profile's content in place; executeBatch passes a copy
        // and stores it back into the file's list.
        profile.copyFrom(shiftedProfile);

        // finally, shift the CSI offset of the spectrum
        final double residualShiftHz = spectrum_.phaseScale() * residualShiftPPM;

        // The CSI offset moves by the same shift in Hz, phase scale times ppm; with a phase scale
        // of 600, -0.005 ppm adds -3 Hz.
        final double oldCsiOffset = spectrum_.csi().offset();
        spectrum_.setCsi(spectrum_.csi().withOffset(oldCsiOffset + residualShiftHz));


    }

    /**
     * Executes the batch operation on the spectra files selected under the configuration specified in {@code config}.
     *
     * @param config   configuration of the batch edit wizard
     * @param session_ {@code Session} that monitors the progress of the batch operation
     * @throws NullPointerException if any of the parameters are {@code null}
     */
    @SneakyThrows
    private void executeBatch(BatchEditConfig config, Session session_) {
        // Both checks run before any file is read; SneakyThrows lets the checked exceptions of
        // Future.get leave this method undeclared, and run() catches them.
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(session_);

        // Every entry is processed once in the set's iteration order; the set size is the total
        // used in texts and the summary.
        final Set<Path> paths = config.getCnxFiles();

        // Progress units: autofit counts 2 plus rounds times inner iterations per file, so 3 files
        // with 4 rounds of 5 iterations give 3 * (2 + 20) = 66; other operations count one unit
        // per file.
        int totalRound =
                ((config.getOperation() == Operation.AUTO_FIT) ?
                        paths.size() * (2 + config.getSpectrumSettings().rounds() * config.getSpectrumSettings().innerIterations())
                        : paths.size());


        // track the progress to show to the user
        final ProgressMeter progressMeter = new ProgressMeter(session_.getTotal(), totalRound);

        // paths for errors to report to the user
        final Set<Path> errorPaths = new HashSet<Path>();

        // tracks number of batch edits that succeeded
        int nSuccessful = 0;

        // Shared by every file of the batch, so loadCompounds loads each compound once; it is
        // cleared after the last file.
        final Map<ClusterKey, AlignmentSettings> compoundMap = new HashMap<>();
        // Start time for the execution time logged after the last file.
        final long t1 = System.currentTimeMillis();

        // Taken from the config, then narrowed to entries whose compound is in the region
        // compounds before any fitting uses it.
        compoundSettings = config.getOverwrittenCompounds();

        compoundSettings = compoundSettings.entrySet().stream().filter(e -> config.getRegionCompounds().contains(e.getKey().key()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // 1-based position of the current file, counting unreadable files too; shown as "n of
        // total" in the session text.
        int pathCount = 0;
        // the readable files so far: the first one writes the report's header and loads the compound packs
        int readCount = 0;
        // Recomputed for every file when the batch has more than one.
        String batchDialogText = "";


        // Both pack maps are filled once, on the first readable file of a profile update batch,
        // and reused for later files; both are keyed by the source compound.
        final Map<ClusterKey, AlignmentSettings> sourcePackSettings = new HashMap<>();
        final Map<ClusterKey, AlignmentSettings> targetPackSettings = new HashMap<>();


        // The reservation happens once per batch, before the first file, and is given back by
        // releaseCpus.
        if (config.getOperation() == Operation.AUTO_FIT) {

            final Properties properties = System.getProperties();

            Log.info(Strings2.banner("CPU INFORMATION"));
            // The property defaults to "0" when no other batch has set it.
            final String initialNCPUsStr = properties.getProperty("nCPUsInUse", "0");
            int initialNCPUs = Integer.parseInt(initialNCPUsStr);
            Log.info("number of CPUs already running= " + initialNCPUs);
            int nHardwareCPUs = CpuCount.available();
            Log.info("hardware max number available CPUS= " + nHardwareCPUs);


            // Threads for the Monte Carlo pool: the lower of the hardware count and the configured
            // count, so 8 hardware CPUs and a setting of 4 give 4.
            parallelCpus = Math.min(nHardwareCPUs, config.getSpectrumSettings().cpuCount());
            Log.info("nParallelCPUs_ set to min(" + nHardwareCPUs + "," + config.getSpectrumSettings().cpuCount() + ")");


            final int targetNCPUs = initialNCPUs + parallelCpus;

            // Adds this batch's CPUs to the property: 2 already in use plus 4 stores 6;
            // releaseCpus later subtracts the same 4.
            properties.setProperty("nCPUsInUse", Integer.toString(targetNCPUs));
            Log.info("nCPUsInUse in property= " + properties.getProperty("nCPUsInUse"));

            Log.info(Strings2.banner("Parallel job CPU info"));
        }


        // loop by filename (not FID or profile)
        for (final Path path : paths) {
            // Counted before the readability check so skipped and failed files still move the
            // position on.
            pathCount++;
            // With one file the opening singular text stays; with more, the plural text shows the
            // position and total, e.g. 2 of 5.
            if (paths.size() > 1) {
                switch (mode) {

                    case LEGACY_AUTOFIT:
                        batchDialogText = Messages.batchAutoFitDelayDialogText$;
                        break;
                    case AUTOFIT:
                        batchDialogText = Messages.batchAutoFitDelayDialogText$;
                        break;

                    case EDIT:
                        batchDialogText = Messages.batchEditDelayDialogText$;
                        break;

                    case PROFILE_IMPORT:
                        batchDialogText = Messages.batchImportDialogText$;
                        break;

                    case CONCENTRATION_FIT:
                    case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                        batchDialogText = Messages.batchLinearFitDelayDialogText$;
                        break;

                    case COMPOUND_SNAPPING:
                    case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
                    case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
                    case CLUSTER_SNAPPING_SELECTED_REGION:
                        batchDialogText = Messages.batchCompoundSnappingDelayDialogText$;
                        break;

                    case LOCK_SELECTED_CLUSTERS:
                    case LOCK_CLUSTERS_REGION:
                    case LOCK_REGION_COMPOUNDS:
                        batchDialogText = Messages.batchLockSelectedClustersDialogText$;
                        break;

                    case UNLOCK_SELECTED_CLUSTERS:
                    case UNLOCK_CLUSTERS_REGION:
                    case UNLOCK_REGION_COMPOUNDS:
                        batchDialogText = Messages.batchUnlockSelectedClustersDialogText$;
                        break;

                    case LOCK_CONC_SELECTED_COMPOUNDS:
                        batchDialogText = Messages.batchLockSelectedCompoundsDialogText$;
                        break;

                    case UNLOCK_CONC_SELECTED_COMPOUNDS:
                        batchDialogText = Messages.batchUnLockSelectedCompoundsDialogText$;
                        break;

                    case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
                    case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
                    case CLEAR_TRANSFORMS_REGION:
                        batchDialogText = Messages.batchClearTransformDialogText$;
                        break;

                    case SPECTRAL_ALIGNMENT:
                        batchDialogText = Messages.batchSpectralAlignmentDelayDialogText$;
                        break;

                    case CSI_FROM_CLUSTER_FIT:
                        batchDialogText = Messages.batchCSILWDialogText$;
                        break;

                    case ERETIC_CORRECTION_FACTOR:
                        batchDialogText = Messages.batchEreticDialogText$;
                        break;

                    case UPDATE_PROFILE_NEWLIB:
                        batchDialogText = Messages.batchProfileUpdateDialogText$;
                        break;

                    case AUTO_PH:
                    case AUTO_PH_SELECTED_CLUSTERS:
                    case AUTO_PH_SELECTED_COMPOUNDS:
                        batchDialogText = Messages.batchAutoPhDelayDialogText$;
                        break;

                    case CHEM_SHIFT_STATS:
                        batchDialogText = Messages.batchChemicalStatisticsDialogText$;
                        break;
                }
                // The same mode-to-text mapping as in run(), used here in its plural form.
                session_.setText(Messages.printf(Messages.plural(batchDialogText), pathCount, paths.size()));
            }

            // Tracks this file's outcome; false puts the path in errorPaths and also prevents the
            // overwrite of the input file.
            boolean ok = true;

            SampleFile sampleFile = null;

            // An unreadable file, one CnxFiles cannot parse (null) or one with invalid spectrum
            // data skips every operation and counts as an error.
            ok &= Files.isReadable(path);
            if (ok) {
                sampleFile = CnxFiles.read(path);
                if (sampleFile == null) {
                    ok = false;
                } else {
                    ok &= sampleFile.spectrumData().isValid();
                }
            }


            if (ok) {
                Log.info("\n ... processing " + path.toString());
                // Counts only readable files, so the first readable file, not the first path,
                // writes report headers and loads the packs.
                readCount++;
                // Working spectrum built from the file's data; most operations change it or read
                // positions from it, and many write it back.
                final Spectrum spectrum_ = new Spectrum(sampleFile.spectrumData());
                // Linear fitting works on a spectrum with the flags set to false and true.
                if (config.isLinearFitting()) {
                    spectrum_.setFlags(false, true);
                }

                // loop by fid or profile index number
                final ArrayList<MetaProfile> mList = sampleFile.profiles();
                // Index of the last profile: 3 profiles give 2; with no profiles it is -1 and the
                // ALL scope yields an empty list.
                final int applicableEntryCount = sampleFile.profiles().size() - 1;
                List<Integer> workingIndices;

                // MAIN and NEW work on profile 0, ALL on every profile, and SPECIFIC on whatever
                // indices getIndicesUpTo returns for the last index.
                switch (config.getScope()) {
                    case MAIN:
                        // A mutable list is needed because DELETE_PROFILES sorts workingIndices in
                        // place, which List.of alone would reject.
                        workingIndices = new ArrayList<>(List.of(0));
                        break;

                    case ALL:
                        workingIndices = IntStream.rangeClosed(0, applicableEntryCount).boxed()
                                .collect(Collectors.toList());
                        break;

                    case SPECIFIC:
                        workingIndices = config.getIndicesUpTo(applicableEntryCount);
                        break;

                    case NEW:
                        workingIndices = new ArrayList<>(List.of(0));
                        break;

                    default:
                        // An unknown scope throws; run() catches and logs it, so the summary
                        // dialog is not shown.
                        throw new IllegalArgumentException("Unexpected value: " + config.getScope());
                }

                // Selects the spectrum's keys among the profile entries before any operation runs.
                ProfileEntries.select(spectrum_.keys(), session_.getState(), null);


                // Dispatch is on the config's Operation, not on the BatchMode; several operations
                // reuse one helper with a clear flag.
                switch (config.getOperation()) {
                    case CONC_LOCKS:
                        // Edit operations change the profiles of mList in place; the file is
                        // rewritten after the switch when ok is still true.
                        for (int profileIndex_i : workingIndices) {
                            doConcLocks(mList.get(profileIndex_i), config, false);
                        }
                        break;
                    case TRANSF_LOCKS:
                        for (int profileIndex_i : workingIndices) {
                            doTransfLocks(mList.get(profileIndex_i), config, false);
                        }
                        break;
                    case PEAK_ANNOTATIONS:
                        for (int profileIndex_i : workingIndices) {
                            doPeakAnnotations(mList.get(profileIndex_i), config, false);
                        }
                        break;
                    case STAR:
                        for (int profileIndex_i : workingIndices) {
                            doStarCompound(mList.get(profileIndex_i), config, false);
                        }
                        break;
                    case PIN:
                        for (int profileIndex : workingIndices) {
                            doPinCompound(mList.get(profileIndex), config, false);
                        }
                        break;
                    case COLOR:
                        for (int profileIndex : workingIndices) {
                            doColorCompound(mList.get(profileIndex), config, false);
                        }
                        break;
                    case SCALE_CONC:
                        for (int profileIndex_i : workingIndices) {
                            doScaleConcentrations(mList.get(profileIndex_i), config);
                        }
                        break;
                    case CLEAR:
                        for (int profileIndex_i : workingIndices) {
                            doClearLocksAll(mList.get(profileIndex_i), config);
                        }
                        break;
                    case DELETE_PROFILES:
                        // Deleting from the highest index down keeps the lower indices valid:
                        // indices [0, 2] remove 2 first, then 0.
                        workingIndices.sort(Comparator.reverseOrder());
                        for (int profileIndex_i : workingIndices) {
                            Log.info("deleting profile index " + profileIndex_i);
                            // The loop variable is an int, so this calls remove(int index) and
                            // removes by position, not by value.
                            mList.remove(profileIndex_i);
                        }
                        break;
                    // Import works on a flag-adjusted copy of the spectrum, and the rebuilt sample
                    // file carries that copy.
                    case IMPORT_PROFILE: {
                        Spectrum workingSpectrum = new Spectrum(spectrum_);
                        workingSpectrum.setFlags(false, true);
                        // NEW appends one freshly imported profile; any other scope replaces each
                        // working profile with its imported version.
                        if (config.getScope() == ProfileScope.NEW) {
                            MetaProfile nprof = ProfileImporter.import_(config, new MetaProfile(), workingSpectrum);
                            mList.add(nprof);
                        } else {
                            workingIndices.forEach(x -> {
                                mList.set(x, ProfileImporter.import_(config, mList.get(x), workingSpectrum));
                            });
                        }
                        // sampleFile is rebuilt so the write after the switch saves the imported
                        // profiles with the working spectrum.
                        sampleFile = new SampleFile(sampleFile.info(), workingSpectrum, mList);
                        break;
                    }
                    case LEGACYAUTO_FIT:
                        // iterate over profiles list
                        for (int profileIndex_i : workingIndices) {
                            // The legacy fit writes its results into each working profile; the
                            // file is overwritten afterwards when ok stays true.
                            doLinearFitOld(mList.get(profileIndex_i), spectrum_, config, session_, compoundMap);
                        }
                        break;

                    case AUTO_FIT: {
                        // process all compounds with MonteCarlo
                        Path outputPath = config.getTargetFile();

                        // The report is CSV when the target file matches the CSV format and TSV
                        // otherwise.
                        TableWriter.Format outputFormat = (ReportFormat.CSV.matches(outputPath) ? TableWriter.Format.CSV : TableWriter.Format.TSV);
                        // Only the first readable file creates or truncates the report and writes
                        // its two header rows; every later row is appended.
                        if (readCount == 1) {

                            boolean header = false;
                            // Two resources are opened here: the stream to the report, and a
                            // TableWriter on it with or without a byte order mark, as set in the
                            // configuration.
                            try (final OutputStream out = Files.newOutputStream(outputPath);
                                 final TableWriter tw = TableWriter.open(out, outputFormat, Config.getBoolean("platform.output.tabular.writebom"))) {
                                // Set once the report is open, so a failed header write deletes
                                // the half-written file instead of leaving it behind.
                                header = true;
                                tw.write(Messages.exportPDataDateOutput$);
                                tw.write(new Date().toString());
                                tw.endRow();
                                tw.write("Input Filename");
                                tw.write("Fit round");
                                tw.write("Output Filename");
                                tw.write(("Chi2"));
                                tw.write("Comment");
                                tw.endRow();
                            } catch (IOException ex) {
                                Log.error("ERROR: unexpected problem exporting " + outputPath, ex);
                                // A failed header only marks this file as failed; later files
                                // still try to append rows to the report.
                                ok = false;
                            } finally {
                                if (!ok && header) {
                                    PathUtils.delete(outputPath);
                                }
                            }
                        }

                        // The path is shortened to 200 pixels in the application font before being
                        // shown.
                        session_.setText("Batch Fitting" + "\n" + PathUtils.abbreviate(path.toString(),
                                200d, Font.font(Fonts.FAMILY)) + "("
                                + pathCount + " of " + paths.size() + ")\n"
                                + "Initial Setup....");
                        // Number of Monte Carlo rounds, each run as one task with its own inner
                        // iterations.
                        final int monteCarloMaxItr = config.getSpectrumSettings().rounds();
                        Log.info("monteCarloMaxItr= " + monteCarloMaxItr);

                        // Indexed by round: entry 0 is never written and stays infinite, and a
                        // round that never sets a value also stays infinite.
                        double[] bestChiSquares = new double[monteCarloMaxItr + 1];
                        for (int i = 0; i <= monteCarloMaxItr; i++) {
                            bestChiSquares[i] = Double.POSITIVE_INFINITY;
                        }

                        // Profile of the file used as reference for the fits and as the base of
                        // each round's output profile.
                        final MetaProfile profile0 = sampleFile.profile(); // Reference profile for fits

                        // The profile's active set is replaced by the ids of the config's
                        // compounds before the proposal list is built.
                        profile0.setActiveKeys(Collections2.transform(config.getCompounds(), x -> x.id()));
                        Log.info("the original metaprofile of the file has " + profile0.activeKeys().size() + " members");

                        // reassemble the active list into what is checked in the state
                        final List<ClusterKey> proposedCompounds0 = new ArrayList<>();

                        // Runs under Checks.runGuarded; each proposed key is resolved through the
                        // compound cache.
                        Checks.runGuarded(() -> {

                            final Cache cache = CompoundRegistry.getInstance();

                            // With the all-compounds source, every active key is proposed, then
                            // those the cache cannot find are dropped.
                            if (config.isCompoundSrcAll()) {
                                Log.info("user has choosen to autofit everything in the file");
                                proposedCompounds0.addAll(profile0.activeKeys());
                                // Keys the cache cannot resolve would have no settings to fit, so
                                // they are removed here.
                                proposedCompounds0.removeIf(x -> cache.lookup(x.id()) == null);

                            } else {
                                Log.info("user has choosen a source of compounds containing " + config.getCompounds().size() + " compounds");
                                // Compounds missing from the library are logged and skipped.
                                for (final ClusterKey compoundKeyFromState : config.getCompounds()) {
                                    ClusterKey cacheCompoundKey = cache.lookup(compoundKeyFromState.id());
                                    if (cacheCompoundKey == null) {
                                        Log.info("Warning: compound " + compoundKeyFromState.name() + "is absent from the library ");
                                        continue;
                                    }
                                    // With ignore-fit off every found compound is proposed; with
                                    // it on, only compounds not already active in the profile are.
                                    if (!config.isAutoFitIgnoreFit()) {
                                        proposedCompounds0.add(cacheCompoundKey);
                                    } else if (!profile0.isActive(cacheCompoundKey)) {
                                        proposedCompounds0.add(cacheCompoundKey);
                                    }
                                }
                            }
                        });

                        // The continue skips the rest of the loop body, including the progress
                        // tick and the success and error counts, so such a file appears in the
                        // summary as skipped.
                        if (proposedCompounds0.isEmpty()) {
                            Log.info("Skipping this file because there is nothing to fit");
                            continue;
                        }


                        // Loads only compounds not yet in compoundMap; unknown ones are logged and
                        // left out.
                        loadCompounds(proposedCompounds0, compoundMap);

                        // Overwritten compound profiles replace the loaded settings before they
                        // are applied.
                        if (compoundSettings != null) {
                            Profile.applyProfiles(compoundSettings, compoundMap);
                        }

                        // Every entry in compoundMap, including compounds loaded for earlier
                        // files, is applied to this spectrum and reference profile.
                        compoundMap.forEach((k, v) -> {
                            v.apply(spectrum_);
                            v.apply(profile0);
                        });

                        // weights for initial seeding of the data
                        final int len = spectrum_.size();
                        // Per-point masks: 1 inside the config's regions, 0 inside the ranges
                        // collected from the spectrum, and their product as fit weights.
                        final double[] regionMask = new double[len];
                        final double[] deletionMask = new double[len];
                        final double[] autofitWeights = new double[len];

                        // A region source built from the config's regions; the collected ranges
                        // are added to it below before it goes to the tasks.
                        RegionSource autofitRegions = RegionSource.of(config.getRegionSource());

                        final Collection<Range> myRanges = autofitRegions.ranges();

                        // Higher ppm maps to the lower point index, so the range's upper bound
                        // gives the left index; both ends are clamped to 0 and len - 1.
                        for (final Range myrange_i : myRanges) {
                            final int leftIndex = Math.max(0, (int) spectrum_.toPoints(myrange_i.upper()));
                            final int rightIndex = Math.min((int) spectrum_.toPoints(myrange_i.lower()), len - 1);
                            for (int i = leftIndex; i <= rightIndex; i++) {
                                regionMask[i] = 1.0;
                            }

                        }

                        // Every point starts included; the collected ranges then zero their
                        // points.
                        VectorMath.fill(deletionMask, 1.0);

                        final Collection<Range> simplifiedDelRange = PeakAnalysis.collectRanges(spectrum_, true);
                        // The collected ranges are added to the regions that the Monte Carlo tasks
                        // receive.
                        autofitRegions.addRanges(simplifiedDelRange);

                        Log.info("simplifiedDelRange= " + simplifiedDelRange);
                        // Same ppm-to-point clamping as the region mask.
                        for (final Range myrange_i : simplifiedDelRange) {
                            final int i0 = Math.max(0, (int) spectrum_.toPoints(myrange_i.upper()));
                            final int i1 = Math.min((int) spectrum_.toPoints(myrange_i.lower()), len - 1);
                            for (int i = i0; i <= i1; i++) {
                                deletionMask[i] = 0.0;
                            }
                        }

                        // A point has weight 1 only when it lies inside a config region and
                        // outside every collected range.
                        for (int i = 0; i < len; i++) {
                            autofitWeights[i] = regionMask[i] * deletionMask[i];
                        }

                        // keep only the compounds with at least one cluster inside the weighted regions

                        final Set<ClusterKey> inRegionCompounds = new HashSet<ClusterKey>();
                        // Sorted set of the clusters with nonzero weight overlap; it limits which
                        // clusters linearFitAll and the tasks fit.
                        final TreeSet<AlignmentSpec> compoundSpecs = new TreeSet<AlignmentSpec>();
                        // Only compounds that loaded can be looked up here.
                        proposedCompounds0.stream().forEach(key -> {
                            AlignmentSettings alignmentSettings = compoundMap.get(key);
                            alignmentSettings.forEachCluster(indexOfPeakI -> {

                                // A nonzero dot product of the fit weights with the cluster's
                                // range weights marks the cluster as inside the weighted regions.
                                final double n = VectorMath.dotProduct(autofitWeights, PeakAnalysis.toSampleRange(alignmentSettings.rangeOf(indexOfPeakI, false), RangeUnit.PPM, RangeUnit.PTS, spectrum_).weights(len));
                                if (n != 0.0) {
                                    inRegionCompounds.add(key);
                                    compoundSpecs.add(new AlignmentSpec(key, indexOfPeakI));
                                }
                            });
                        });

                        // The proposal list is replaced by the compounds with at least one such
                        // cluster.
                        proposedCompounds0.clear();
                        proposedCompounds0.addAll(inRegionCompounds);

                        Log.info(proposedCompounds0.size() + " compounds will be autofit");

                        Log.info(Strings2.banner("OPTIMIZATION"));

                        // The fit profile is the reference profile with every proposed compound
                        // activated.
                        final MetaProfile fitProfile = new MetaProfile(profile0);
                        for (ClusterKey key : proposedCompounds0) {
                            fitProfile.activate(key);
                        }

                        // A whole-spectrum region fit on the fit profile runs before the seed
                        // profile is built.
                        RegionFitter.fitSpectrum(spectrum_, new PeakFitter.Options(null, session_.getState(), compoundMap, null, null, fitProfile, null));

                        // The seed starts from the reference profile and activates whatever the
                        // fit profile has active.
                        MetaProfile profileSeed0 = new MetaProfile(profile0);
                        fitProfile.activeKeys().forEach(k -> profileSeed0.activate(k));

                        // Separate copy handed to linearFitAll, the concentration solve and every
                        // task.
                        final MetaProfile profileSeed = new MetaProfile(profileSeed0);


                        Log.info(Strings2.framed("initial calling ", '*'));
                        Log.info(Strings2.framed("", '*'));

                        // A break here leaves only the switch; the cancellation check after the
                        // switch then ends the file loop.
                        if (session_.getState().isCancelled()) {
                            releaseCpus();
                            setCancelled(true);
                            break;
                        }
                        // Initial pass without the residual background (refine false), so every
                        // compound is fitted on the plain data.
                        linearFitAll(profileSeed, profileSeed0, spectrum_, session_, compoundMap, proposedCompounds0, compoundSpecs, false);

                        // Counts the first of the two per-file setup units in totalRound.
                        progressMeter.tick();


                        if (session_.getState().isCancelled()) {
                            releaseCpus();
                            setCancelled(true);
                            break;
                        }

                        // Concentrations are solved for the free clusters of every proposed
                        // compound on the seed profile.
                        ok = doLinearFitForCompleteAutoFit(profileSeed, spectrum_, config.getRegionSource(), session_, compoundMap, new HashSet<>(proposedCompounds0));

                        progressMeter.tick();

                        if (session_.getState().isCancelled()) {
                            releaseCpus();
                            setCancelled(true);
                            break;
                        }

                        // initial round is done, now start the Monte Carlo rounds

                        session_.setText("Batch Fitting" + "\n" + PathUtils.abbreviate(path.toString(),
                                200d, Font.font(Fonts.FAMILY)) + "("
                                + pathCount + " of " + paths.size() + ")\n" + " ");


                        // The pool size equals the CPUs reserved for this batch.
                        Log.info("setting a threadpool with " + parallelCpus + " cpus.");
                        // Fixed-size pool; tasks beyond its size wait in its queue.
                        final ExecutorService pool = Executors.newFixedThreadPool(parallelCpus);

                        // Futures in round order, so position i holds round i + 1; the ranking
                        // below relies on this.
                        final List<Future> taskList = new ArrayList<Future>();

                        // One task per round, numbered from 1 so each writes its own entry of
                        // bestChiSquares.
                        for (int i = 1; i <= monteCarloMaxItr; i++) {

                            try {
                                // Each task copies the spectrum and the compound settings, but
                                // shares the seed and reference profiles, the weights, the
                                // chi-square array, the meter and the session.
                                taskList.add(pool.submit(new MonteCarloTask(path, spectrum_, i, config,
                                        autofitRegions,
                                        compoundMap,
                                        profileSeed,
                                        autofitWeights,
                                        session_,
                                        progressMeter,
                                        profile0,
                                        proposedCompounds0,
                                        compoundSpecs,
                                        bestChiSquares)));
                            } catch (Exception x) {
                                // A failed submit is only logged, leaving the future list shorter
                                // than the round count.
                                Log.info("could not submit to threadpool " + x);
                            }
                        }

                        // Accepts no new tasks; tasks already submitted keep running.
                        pool.shutdown();
                        Log.info("###### All tasks are submitted.");

                        // Waits for each round in order; once the runner is cancelled the
                        // remaining futures are cancelled with interruption.
                        for (Future oneFutureObject : taskList) {

                            // Checks the runner's own flag, which tasks set when they see the
                            // session cancelled.
                            if (!isCancelled()) {
                                try {
                                    oneFutureObject.get();
                                } catch (InterruptedException | ExecutionException ie) {
                                    Log.trace(ie);
                                }
                            } else {
                                oneFutureObject.cancel(true);
                            }
                        }

                        // a round that returned no profile, was cancelled or failed cancels the batch
                        for (Future oneFutureObject : taskList) {
                            // A round that returned null, meaning it saw cancellation, cancels the
                            // batch.
                            try {
                                // An InterruptedException from get is not caught here and leaves
                                // through SneakyThrows up to run().
                                if (oneFutureObject.get() == null) {
                                    setCancelled(true);
                                }
                            } catch (CancellationException | ExecutionException e) {
                                // A cancelled or failed round also marks this file as failed.
                                setCancelled(true);
                                ok = false;
                            }
                        }

                        Log.info("###### All tasks are completed.");

                        // Rows, ranking and output files are produced only when neither the
                        // session nor the runner was cancelled.
                        if (!session_.getState().isCancelled() && !isCancelled()) {

                            // Lowest chi square over all rounds; the unused infinite entry 0 never
                            // wins.
                            final double min = NumberUtils.min(bestChiSquares);

                            boolean csvok = false;
                            // Rows are appended to the report begun by the first readable file.
                            try (final FileOutputStream out = new FileOutputStream(outputPath.toFile(), true);
                                 final TableWriter tw = TableWriter.open(out, outputFormat, Config.getBoolean("platform.output.tabular.writebom"))) {
                                csvok = true;
                                for (int i = 1; i <= monteCarloMaxItr; i++) {
                                    // Every round that reached the minimum is marked as best, so
                                    // equal values mark several rows.
                                    final String bestInd = (bestChiSquares[i] == min ? " ** best" : "");

                                    tw.write(path.toString()); //filename
                                    tw.write(String.valueOf(i)); //fit round
                                    // The row names the file with the round number, e.g. "a.cnx"
                                    // in round 3 becomes "a_3.cnx".
                                    String loadFileName = String.valueOf(path.toString().replace(".cnx", "_" + i + ".cnx"));
                                    tw.write(loadFileName); //new filename
                                    tw.write(String.valueOf(bestChiSquares[i])); // chi square
                                    tw.write(bestInd);
                                    tw.endRow();
                                }
                            } catch (IOException ex) {
                                Log.error("ERROR: unexpected problem exporting " + outputPath, ex);
                                ok = false;
                            } finally {
                                if (!ok && csvok) {
                                    PathUtils.delete(outputPath);
                                }

                            }

                            // rounds ordered by their best chi square
                            final int[] index = IntStream.range(1, bestChiSquares.length).boxed().sorted((a, b) -> Double.compare(bestChiSquares[a], bestChiSquares[b])).mapToInt(x -> x - 1).toArray();

                            // The index array orders rounds by chi square and shifts them to
                            // future positions: values [inf, 5.0, 2.0, 7.0] give rounds 2, 1, 3
                            // and positions [1, 0, 2].
                            final ArrayList<MetaProfile> kept = new ArrayList<MetaProfile>();
                            // Keeps the keepCount best rounds, or every round when keepCount is
                            // larger.
                            for (int i = 0; i < index.length; i++) {
                                if (i < config.getSpectrumSettings().keepCount()) {
                                    // Each task returns the MetaProfile built from its best
                                    // iteration.
                                    kept.add((MetaProfile) taskList.get(index[i]).get());
                                }
                            }

                            // With multiple profiles enabled, one file named "_autofit.cnx" holds
                            // all kept profiles, best first.
                            if (config.isOutputMultipleProfiles()) {
                                // Only the ".cnx" part of the path string is replaced, so the
                                // output lands next to the input.
                                Path outPath = Paths.get(path.toString().replace(".cnx", "_autofit.cnx"));
                                if (!CnxFiles.write(outPath, new SampleFile(new SampleInfo(sampleFile.info()), new Spectrum(spectrum_), kept))) {
                                    // a failed write aborts the batch
                                    Log.info("FAILED TO WRITE " + outPath.toString());
                                    releaseCpus();
                                    setCancelled(true);
                                    ok = false;
                                }
                            } else {
                                // Otherwise each kept profile goes to its own file, numbered by
                                // rank: _1.cnx holds the best.
                                for (int i = 1; i <= kept.size(); i++) {

                                    Path outPath = Paths.get(path.toString().replace(".cnx", "_" + i + ".cnx"));

                                    if (!CnxFiles.write(outPath, new SampleFile(new SampleInfo(sampleFile.info()), new Spectrum(spectrum_), kept.get(i - 1)))) {
                                        // a failed write aborts the batch
                                        Log.info("FAILED TO WRITE " + outPath.toString());
                                        releaseCpus();
                                        setCancelled(true);
                                        ok = false;
                                    }
                                }
                            }
                        }
                        // Cleared so the next file starts with an empty future list.
                        taskList.clear();

                        break;
                    }
                    // Both fit operations use doLinearFit; ok ends up holding the result for the
                    // last working profile.
                    case LINEAR_FIT:

                    case LINEAR_FIT_SELECTED:
                        for (int profileIndex_i : workingIndices) {
                            ok = doLinearFit(mList.get(profileIndex_i), spectrum_, config, session_, compoundMap);
                        }
                        break;
                    case SNAP_COMPOUNDS:
                        // fall-thru
                    case SNAP_SELECTED_COMPOUNDS:
                        // fall-thru
                    case SNAP_SELECTED_CLUSTERS:
                        // fall-thru
                    case SNAP_CLUSTERS_SELECTED_REGION:
                        // Every working profile is snapped with the same compound map and config.
                        for (int i : workingIndices) {
                            doSnapCompound(mList.get(i), spectrum_, config, session_, compoundMap);
                        }
                        break;
                    case AUTOMATIC_PH:
                        // fall-thru
                    case AUTOMATIC_PH_SELECTED_CLUSTERS:
                        // fall-thru
                    case AUTOMATIC_PH_SELECTED_COMPOUNDS:
                        // determinePh gets the whole profile list, because a pH change shifts
                        // every profile, not just the working ones.
                        determinePh(mList, spectrum_, config, session_, compoundMap);

                        Log.info("saving " + path.toString() + " pH= " + spectrum_.ph().getValue());

                        // Written here because the pH operations are in the rewrite set and skip
                        // the common overwrite after the switch.
                        CnxFiles.write(path, new SampleFile(sampleFile.info(), spectrum_, mList));
                        break;
                    case UNLOCK_SELECTED_CLUSTERS:
                        // fall thru
                    case UNLOCK_REGION_CLUSTERS:
                        // fall thru
                    case UNLOCK_CONC_REGION_COMPOUNDS:
                        // The unlock operations call doTransfLocks with clear set to true.
                        for (int i : workingIndices) {
                            doTransfLocks(mList.get(i), config, true);
                        }
                        break;
                    case LOCK_SELECTED_CLUSTERS:
                        // fall thru
                    case LOCK_REGION_CLUSTERS:
                        // fall thru
                    case LOCK_CONC_REGION_COMPOUNDS:
                        // The lock operations call doTransfLocks with clear set to false.
                        for (int i : workingIndices) {
                            doTransfLocks(mList.get(i), config, false);
                        }
                        break;
                    case UNLOCK_CONC_SELECTED_COMPOUNDS:
                        for (int i : workingIndices) {
                            doConcLocks(mList.get(i), config, true);
                        }
                        break;
                    case LOCK_CONC_SELECTED_COMPOUNDS:
                        for (int i : workingIndices) {
                            doConcLocks(mList.get(i), config, false);
                        }
                        break;
                    case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
                        // fall thru
                    case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
                        // fall thru
                    case CLEAR_TRANSFORMS_REGION:
                        // Clears the transforms of the chosen clusters or compounds in each
                        // working profile.
                        for (int i : workingIndices) {
                            doClearTransforms(mList.get(i), config);
                        }
                        break;
                    // Only profiles where the selected cluster is active are aligned; each is
                    // shifted on a copy, then stored back.
                    case ALIGN_SPECTRA:
                        for (int profileIndex_i : workingIndices) {
                            if (mList.get(profileIndex_i).isActive(context.state().selectedCluster())) {
                                final MetaProfile profile = new MetaProfile(mList.get(profileIndex_i));
                                shiftToTarget(profile, spectrum_, config,
                                        context.state().referenceSettings(),
                                        context.state().referencePeak());
                                mList.set(profileIndex_i, profile);
                            }
                        }
                        // Rebuilt with spectrum_, so the changed CSI offset is saved along with
                        // the shifted profiles.
                        sampleFile = new SampleFile(sampleFile.info(), spectrum_, mList);
                        break;
                    // Works only on the file's main profile; a file without the selected cluster
                    // active counts as an error.
                    case CSILW_FROM_CLUSTER:
                        if (sampleFile.profile().isActive(context.state().selectedCluster())) {
                            optimizeCsiLinewidth(spectrum_, sampleFile.profile(), config,
                                    context.state().referenceSettings(), context.state().referencePeak());
                            // The changed CSI settings of spectrum_ are saved together with the
                            // main profile.
                            sampleFile = new SampleFile(sampleFile.info(), spectrum_, sampleFile.profile());  // keeps only the original profile number 0
                        } else {
                            // the selected reference cluster is not in the selected profile: skip this profile
                            ok = false;
                        }
                        break;
                    // The eretic report gets one row per readable file, including files whose
                    // factor was not found.
                    case ERETIC_CORRECTION_FACTOR: {
                        Path outputPath = config.getTargetFile();
                        TableWriter.Format outputFormat = (ReportFormat.CSV.matches(outputPath) ? TableWriter.Format.CSV : TableWriter.Format.TSV);

                        // Only the first readable file writes the headers: date, eretic
                        // concentration, reference peak and column titles.
                        if (readCount == 1) {

                            boolean header = false;
                            try (final OutputStream out = Files.newOutputStream(outputPath);
                                 final TableWriter tw = TableWriter.open(out, outputFormat, Config.getBoolean("platform.output.tabular.writebom"))) {
                                header = true;
                                tw.write(Messages.exportPDataDateOutput$);
                                tw.write(new Date().toString());
                                tw.endRow();
                                tw.write("Eretic peak concentration (mM)");
                                tw.write(String.valueOf(config.getRegionSource().weight()));
                                tw.endRow();
                                tw.write("Reference peak:");
                                tw.write("cluster " + context.state().referencePeak().index() + " of " + context.state().referencePeak().key().name());
                                tw.endRow();
                                tw.write("Input Filename");
                                tw.write("Correction Factor");
                                tw.endRow();
                            } catch (IOException ex) {
                                Log.error("ERROR: unexpected problem exporting " + outputPath, ex);
                                ok = false;
                            } finally {
                                if (!ok && header) {
                                    PathUtils.delete(outputPath);
                                }
                            }
                        }

                        // null means the reference compound is not profiled in this file; 0.0
                        // means it is profiled but no factor was found.
                        Double correctionFactor = null;
                        if (sampleFile.profile().isActive(context.state().selectedCluster())) {
                            correctionFactor = calcEreticFactor(spectrum_, sampleFile.profile(), config,
                                    context.state().referenceSettings(), context.state().referencePeak());

                            sampleFile = new SampleFile(sampleFile.info(), spectrum_, sampleFile.profile());  // keeps only the original profile number 0
                            // A factor of 0 marks the file as failed, though its row is still
                            // written.
                            ok = (correctionFactor != 0.0);
                        } else {
                            // the selected reference compound is not in the profile: not processed
                            ok = false;
                        }

                        boolean outok = false;
                        // the report keeps the row of a file whose factor was not determined; only a failed write removes it
                        final boolean determined = ok;
                        // Reset so that ok reflects only the row write; the determined flag is
                        // folded back in after the write.
                        ok = true;
                        // Opened in append mode after the headers, so rows follow the headers in
                        // file order.
                        try (final FileOutputStream out = new FileOutputStream(outputPath.toFile(), true);
                             final TableWriter tw = TableWriter.open(out, outputFormat, Config.getBoolean("platform.output.tabular.writebom"))) {
                            outok = true;
                            tw.write(path.toString()); //filename

                            // The three cases write the factor, a not-determined note or a
                            // not-profiled note.
                            if (correctionFactor != null) {
                                if (correctionFactor != 0.0) {
                                    tw.write(String.valueOf(correctionFactor)); //correction factor
                                } else {
                                    tw.write("could not be determined");
                                }
                            } else {
                                tw.write("reference peak not profiled");
                            }
                            tw.endRow();
                        } catch (IOException ex) {
                            Log.error("ERROR: unexpected problem exporting " + outputPath, ex);
                            ok = false;
                        } finally {
                            if (!ok && outok) {
                                PathUtils.delete(outputPath);
                            }
                        }
                        // A file counts as successful only when the factor was found and its row
                        // written; it is then overwritten like other files, with only the main
                        // profile.
                        ok &= determined;
                        break;
                    }
                    case UPDATE_CNX_TO_NEWLIB: {
                        // Packs are loaded and paired on the first readable file only; later files
                        // reuse both maps.
                        if (readCount == 1) { // only do this once


                            final List<AlignmentSettings> sourceCmpList = CompoundPacks.load(config.getSourceCmpPack());
                            Log.info("size of source compound pack= " + sourceCmpList.size());
                            final List<AlignmentSettings> targetCmpList = CompoundPacks.load(config.getTargetCmpPack());
                            Log.info("size of targetCompoundList compound pack= " + targetCmpList.size());

                            // Pairs each source settings object with the first target whose name
                            // before the first underscore matches ignoring case: "Alanine_v1"
                            // pairs with "alanine_v2".
                            sourceCmpList.forEach(sourceSettings -> {
                                final AlignmentSettings targetSettings =
                                        targetCmpList.stream()
                                                .filter(x ->
                                                        x.name().split("_", 2)[0]
                                                                .compareToIgnoreCase(sourceSettings.name().split("_", 2)[0]) == 0
                                                ).findFirst().orElse(null);

                                // A source compound without a match is logged and left unpaired,
                                // so profiles lose it in the difference map.
                                if (targetSettings == null) {
                                    Log.info("warning: cannot find " + sourceSettings.name() + " in target pack");
                                } else {
                                    // Compares String references and is used only in the log line.
                                    final String same = sourceSettings.key().name() == targetSettings.key().name() ? "true" : "false";
                                    sourcePackSettings.put(sourceSettings.key(), sourceSettings);
                                    targetPackSettings.put(sourceSettings.key(), targetSettings);
                                    Log.info("associated " + sourceSettings.name() + "\t" + sourceSettings.sortKey() + " to " + targetSettings.name() + "\t" + targetSettings.sortKey() + "\t" + same);
                                }
                            });
                        }
                        // Every profile of the file is converted, not only the working indices.
                        ArrayList<MetaProfile> updatedProfiles = new ArrayList<>();
                        for (int pr_i = 0; pr_i < sampleFile.profiles().size(); pr_i++) {
                            updatedProfiles.add(buildDifferenceMap(spectrum_, sampleFile.profiles().get(pr_i),
                                    sourcePackSettings, targetPackSettings));
                        }
                        // write out the new file (destdir/basename)
                        ok = updatedProfiles.size() != 0;
                        // The file is written to the target directory under the input's base name;
                        // a file with no profiles is counted as failed.
                        if (ok) {
                            CnxFiles.write(config.getTargetFile().resolve(PathUtils.baseName(path)),
                                    new SampleFile(sampleFile.info(), spectrum_, updatedProfiles));
                        }
                        break;
                    }
                    // Reads positions only; this operation is in the rewrite set, so the input
                    // file is not overwritten.
                    case CHEM_SHIFT_EXTRACTION:

                        for (int i : workingIndices) {

                            // Compounds active in this profile are loaded, then every loaded entry
                            // is applied before positions are read.
                            final MetaProfile profile = mList.get(i);
                            loadCompounds(profile.activeKeys(), compoundMap);
                            compoundMap.forEach((k, v) -> {
                                v.apply(spectrum_);
                                v.apply(profile);
                            });

                            // Active compounds that could not be loaded are skipped.
                            profile.activeKeys().stream().filter(compoundMap::containsKey).forEach(key -> {
                                        AlignmentSettings as = compoundMap.get(key);
                                        as.forEachCluster(
                                                k -> {
                                                    final Double value = as.valueAt(k);
                                                    // One value per cluster per working profile per
                                                    // file, appended to the list for that cluster.
                                                    chemShiftValues.computeIfAbsent(as.specAt(k), v -> new ArrayList<Double>()).add(value);
                                                }
                                        );
                                    }
                            );
                        }

                        break;
                    default:
                        break;
                }
            }
            // check for cancellation between files
            if (session_.getState().isCancelled()) {
                // Cancellation between files stops the loop; the remaining files never enter any
                // count and are reported as skipped.
                releaseCpus();
                setCancelled(true);
                break;
            }

            // These operations write their own output or none, so they skip the overwrite of the
            // input file.
            final Set<Operation> rewrite = Set.of(Operation.AUTO_FIT, Operation.UPDATE_CNX_TO_NEWLIB, Operation.AUTOMATIC_PH,
                    Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, Operation.AUTOMATIC_PH_SELECTED_CLUSTERS,
                    Operation.CHEM_SHIFT_EXTRACTION);

            // Other operations overwrite the input file only when processing succeeded, and the
            // write result becomes the file's outcome.
            if (ok && !rewrite.contains(config.getOperation())) {
                // overwrites the spectrum file if the processing was successful
                Log.info("success, saving " + path.toString());
                ok = CnxFiles.write(path, sampleFile);
            }

            // One progress unit per file on top of those counted inside autofit.
            progressMeter.tick();

            // Each file ends in one of errorPaths or the success count, except files left by
            // continue or by a break before this point.
            if (!ok) {
                errorPaths.add(path);
            } else {
                nSuccessful++;
            }
        }

        // Drops the loaded compound settings once all files are done.
        compoundMap.clear();

        // Gives the reserved CPUs back after the last file; it does nothing if a cancel path
        // already did.
        if (config.getOperation() == Operation.AUTO_FIT) {
            releaseCpus();
        }

        // The chemical shift report covers values from every processed file, with the config's
        // extra low and high values passed along.
        if (config.getOperation() == Operation.CHEM_SHIFT_EXTRACTION) {
            ChemShiftReport.write(context, config.getTargetFile(), chemShiftValues, config.getExtraLow(), config.getExtraHigh());
        }

        Log.info("Batch operation execution time in milliseconds: " + (System.currentTimeMillis() - t1));

        // counts all selected files, including unreadable ones
        final int filesNotProcessed = config.getCnxFiles().size();

        String summaryText = "";
        // Same mode-to-text mapping as in run(), here choosing the summary text.
        switch (mode) {

            case LEGACY_AUTOFIT:
                summaryText = Messages.batchAutoFitFinishedDialogCompletedText$;
                break;
            case AUTOFIT:
                summaryText = Messages.batchAutoFitFinishedDialogCompletedText$;
                break;

            case EDIT:
                summaryText = Messages.batchEditFinishedDialogCompletedText$;
                break;

            case PROFILE_IMPORT:
                summaryText = Messages.batchImportProfileFinishedDialogCompletedText$;
                break;

            case CONCENTRATION_FIT:
            case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                summaryText = Messages.batchLinearFitFinishedDialogCompletedText$;
                break;

            case COMPOUND_SNAPPING:
            case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
            case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
            case CLUSTER_SNAPPING_SELECTED_REGION:
                summaryText = Messages.batchCompoundSnapFinishedDialogCompletedText$;
                break;

            case LOCK_SELECTED_CLUSTERS:
            case LOCK_CLUSTERS_REGION:
            case LOCK_REGION_COMPOUNDS:
                summaryText = Messages.batchLockingClustersFinishedDialogCompleted$;
                break;

            case UNLOCK_SELECTED_CLUSTERS:
            case UNLOCK_CLUSTERS_REGION:
            case UNLOCK_REGION_COMPOUNDS:
                summaryText = Messages.batchUnlockingClustersFinishedDialogCompleted$;
                break;

            case LOCK_CONC_SELECTED_COMPOUNDS:
                summaryText = Messages.batchLockingConcentrationFinishedDialogCompleted$;
                break;

            case UNLOCK_CONC_SELECTED_COMPOUNDS:
                summaryText = Messages.batchUnlockingConcentrationFinishedDialogCompleted$;
                break;

            case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
            case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
            case CLEAR_TRANSFORMS_REGION:
                summaryText = Messages.batchClearTransformsFinishedDialogCompleted$;
                break;

            case SPECTRAL_ALIGNMENT:
                summaryText = Messages.batchAlignmentFinishedDialogCompletedText$;
                break;

            case CSI_FROM_CLUSTER_FIT:
                summaryText = Messages.batchCSIlinewidthFinishedDialogCompleted$;
                break;

            case ERETIC_CORRECTION_FACTOR:
                summaryText = Messages.batchEreticFinishedDialogCompleted$;
                break;

            case UPDATE_PROFILE_NEWLIB:
                summaryText = Messages.batchProfileupdatingFinishedDialogCompleted$;
                break;

            case AUTO_PH:
            case AUTO_PH_SELECTED_CLUSTERS:
            case AUTO_PH_SELECTED_COMPOUNDS:
                summaryText = Messages.batchAutoPhFinishedDialogCompletedText$;
                break;

            case CHEM_SHIFT_STATS:
                summaryText = Messages.batchChemicalShiftExtractionFinishedDialogCompleted$;
                break;
        }

        // The summary begins with this prefix, and the report location, skipped count and error
        // list are appended to it.
        String reportPrefix = "";

        // Zero successes use the no-file text, one the singular text, and more the plural text
        // with successes and total, e.g. 3 of 5.
        if (nSuccessful == 0) {
            reportPrefix = Messages.batchNoFileProcessed$;
        } else if (nSuccessful == 1) {
            reportPrefix += Messages.singular(summaryText);
        } else if (nSuccessful > 1) {
            reportPrefix += Messages.printf(Messages.plural(summaryText), nSuccessful, filesNotProcessed);
        }

        String dialogText = reportPrefix;


        // the report file, named only by the batches that write one
        String reportName = null;
        // Report name and location are set only for the three modes that write a report; other
        // modes leave both null.
        String reportUri = null;
        if (EnumSet.of(BatchMode.AUTOFIT, BatchMode.ERETIC_CORRECTION_FACTOR, BatchMode.CHEM_SHIFT_STATS).contains(mode)) {
            reportName = PathUtils.baseName(config.getTargetFile()).toString();
            reportUri = config.getTargetFile().toAbsolutePath().toUri().toString();
        }

        // location of the autofit spreadsheet file
        if (mode == BatchMode.AUTOFIT) {
            // Each of the three report modes adds one line naming the report and its location.
            dialogText += "\n";
            dialogText +=
                    Messages.printf(Messages.batchFitReportLocationMessage$, reportName, reportUri);
        }
        // location of the eretic spreadsheet file
        if (mode == BatchMode.ERETIC_CORRECTION_FACTOR) {
            dialogText += "\n";
            dialogText +=
                    Messages.printf(Messages.batchEreticReportLocationMessage$, reportName, reportUri);
        }
        // location of the chemical shift spreadsheet file
        if (mode == BatchMode.CHEM_SHIFT_STATS) {
            dialogText += "\n";
            dialogText +=
                    Messages.printf(Messages.batchChemShiftReportLocationMessage$, reportName, reportUri);
        }


        // Files neither successful nor failed: 5 selected, 3 done and 1 error give 1 skipped.
        final int filesSkipped = filesNotProcessed - nSuccessful - errorPaths.size();
        // The skipped line starts on a new line only when a success text came before it.
        if (filesSkipped > 0) {
            dialogText += ((nSuccessful > 0) ? "\n" : "");
            dialogText +=
                    Messages.printf(Messages.pluralize(Messages.batchEditFinishedDialogSkippedText$, filesSkipped > 1), filesSkipped);
        }
        // An empty line separates the error list from any text before it.
        if (!errorPaths.isEmpty()) {
            dialogText += ((!dialogText.isEmpty()) ? "\n\n" : "");

            // Alignment errors name the reference compound; other modes use the generic failure
            // text.
            if (mode == BatchMode.SPECTRAL_ALIGNMENT) {
                dialogText +=
                        Messages.printf(Messages.batchAlignFinishedDialogFailedText$, context.state().referenceSettings().name());
            } else {
                dialogText +=
                        Messages.batchEditFinishedDialogFailedText$;
            }
            final Font font = Font.font(Fonts.FAMILY);
            // Shows at most two paths, except when exactly three failed, where all three are
            // shown, so a "1 more" line never appears; five errors show two paths and "3 more".
            int nShown = 0;
            // The set has no fixed order, so which paths are shown is not defined.
            for (final Path filePath : errorPaths) {
                nShown++;
                dialogText += "\n   " +
                        PathUtils.abbreviate(filePath.toString(), 350.0, font)
                        + "   ";
                if (nShown >= 2 && errorPaths.size() != 3) {
                    break;
                }
            }
            if (errorPaths.size() > nShown) {
                dialogText +=
                        "\n   " +
                                Messages.printf(Messages.batchEditFinishedDialogFailedMoreText$, errorPaths.size() - nShown);
            }
        }
        // Closed before the summary dialog so the progress window is gone when the dialog opens.
        session_.close();

        String dialogTitle = "";

        switch (mode) {

            case LEGACY_AUTOFIT:
                dialogTitle = Messages.batchAutoFitFinishedDialogTitle$;
                break;
            case AUTOFIT:
                dialogTitle = Messages.batchAutoFitFinishedDialogTitle$;
                break;

            case EDIT:
                dialogTitle = Messages.batchEditFinishedDialogTitle$;
                break;

            case PROFILE_IMPORT:
                dialogTitle = Messages.batchProfileImportFinishedDialogTitle$;
                break;

            case CONCENTRATION_FIT:
            case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                dialogTitle = Messages.batchLinearFitFinishedDialogTitle$;
                break;

            case COMPOUND_SNAPPING:
            case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
            case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
            case CLUSTER_SNAPPING_SELECTED_REGION:
                dialogTitle = Messages.batchCompoundSnappingFinishedDialogTitle$;
                break;

            case LOCK_SELECTED_CLUSTERS:
            case LOCK_CLUSTERS_REGION:
            case LOCK_REGION_COMPOUNDS:
                dialogTitle = Messages.batchLockingClustersFinishedDialogTitle$;
                break;

            case UNLOCK_SELECTED_CLUSTERS:
            case UNLOCK_CLUSTERS_REGION:
            case UNLOCK_REGION_COMPOUNDS:
                dialogTitle = Messages.batchUnlockingClustersFinishedDialogTitle$;
                break;

            case LOCK_CONC_SELECTED_COMPOUNDS:
                dialogTitle = Messages.batchLockingConcentrationFinishedDialogTitle$;
                break;

            case UNLOCK_CONC_SELECTED_COMPOUNDS:
                dialogTitle = Messages.batchUnlockingConcentrationFinishedDialogTitle$;
                break;

            case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
            case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
            case CLEAR_TRANSFORMS_REGION:
                dialogTitle = Messages.btchClearTransformsFinishedDialogTitle$;
                break;

            case SPECTRAL_ALIGNMENT:
                dialogTitle = Messages.batchAlignmentFinishedDialogTitle$;
                break;

            case CSI_FROM_CLUSTER_FIT:
                dialogTitle = Messages.batchCSIlinewidthFinishedDialogTitle$;
                break;

            case ERETIC_CORRECTION_FACTOR:
                dialogTitle = Messages.batchEreticFinishedDialogTitle$;
                break;

            case UPDATE_PROFILE_NEWLIB:
                dialogTitle = Messages.batchProfileupdatingFinishedDialogTitle$;
                break;

            case AUTO_PH:
            case AUTO_PH_SELECTED_CLUSTERS:
            case AUTO_PH_SELECTED_COMPOUNDS:
                dialogTitle = Messages.batchAutoPhFinishedDialogTitle$;
                break;
            case CHEM_SHIFT_STATS:
                dialogTitle = Messages.batchChemicalShiftExtractionFinishedDialogTitle$;
                break;
        }

        // Shown as a warning when any file failed and as information otherwise.
        Dialogs.show(context.getWindow(),
                dialogText,
                dialogTitle,
                errorPaths.isEmpty() ? Dialogs.INFO : Dialogs.WARNING,
                true);
    }


    /**
     * Legacy autofit for one profile: resets the profile's active keys, builds the proposal list,
     * loads compounds, applies overwritten settings, and fits on a flag-adjusted copy, writing
     * results into the profile.
     */
    private void doLinearFitOld(MetaProfile profile, Spectrum spectrum_, BatchEditConfig config, Session session_, Map<ClusterKey, AlignmentSettings> compoundMap) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);

        // The active set is replaced by the config's compound ids before proposals are built.
        profile.setActiveKeys(Collections2.transform(config.getCompounds(), x -> x.id()));

        final Set<ClusterKey> proposedCompounds0 = new HashSet<ClusterKey>();


        // The set removes duplicates, so a compound named twice is fitted once.
        Checks.runGuarded(() -> {
            final Cache cache = CompoundRegistry.getInstance();

            // A compound the cache cannot find keeps the config's key; with ignore-fit on, no
            // config compound is proposed.
            if (!config.isCompoundSrcAll()) {
                for (final ClusterKey compoundKeyFromState : config.getCompounds()) {
                    ClusterKey cacheCompoundKey = cache.lookup(compoundKeyFromState.id());
                    if (cacheCompoundKey == null) {
                        cacheCompoundKey = compoundKeyFromState;
                    }
                    if (!config.isAutoFitIgnoreFit()) {
                        proposedCompounds0.add(cacheCompoundKey);
                    }
                }
            } else {
                // With the all-compounds source, every active key of the profile is proposed.
                proposedCompounds0.addAll(profile.activeKeys());
            }
        });

        loadCompounds(proposedCompounds0, compoundMap);

        if (compoundSettings != null) {
            Profile.applyProfiles(compoundSettings, compoundMap);
        }

        // optimization done on a clean spectrum
        Spectrum specOpt = new Spectrum(spectrum_);
        // The fit runs on a copy with the flags set to false and true, leaving the caller's
        // spectrum as it is.
        specOpt.setFlags(false, true);
        // Optimization profile: a copy of the profile with every proposed compound activated.
        final MetaProfile profileOpt = new MetaProfile(profile);

        for (final ClusterKey key : proposedCompounds0) {
            profileOpt.activate(key);
        }

        // The ideal transforms profile and spectrum from the config go to the fitter as its
        // reference.
        final MetaProfile referenceProfile = config.getIdealTransformsMp();
        final Spectrum referenceSpectrum = config.getIdealTransformsSpectrum();

        // With no proposals the profile keeps its activated keys and no fit runs.
        if (!proposedCompounds0.isEmpty()) {
            CompoundFitter.fit(proposedCompounds0, specOpt,
                    new CompoundFitter.Options(null, session_.getState(), compoundMap, null, null, profileOpt, referenceProfile, referenceSpectrum),
                    profile);
        }

    }


    private boolean doLinearFitForCompleteAutoFit(MetaProfile profile, Spectrum spectrum_, RegionSource regions, Session session_,
                                                  Map<ClusterKey, AlignmentSettings> compoundMap, Set<ClusterKey> fitCompounds) {
        // The data check also rejects a spectrum whose data array is null.
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(regions);
        Preconditions.checkNotNull(spectrum_);
        Preconditions.checkNotNull(spectrum_.data());

        // Returned unchanged on both paths.
        boolean ok = true;
        if (!fitCompounds.isEmpty()) {
            // Fit regions are the given regions plus the ranges collected from the spectrum.
            final RegionSource fitRegions = RegionSource.of(regions);
            fitRegions.addRanges(PeakAnalysis.collectRanges(spectrum_, true));

            // clusters that are free to be fitted, per compound, ordered by the compound sort key
            final SortedMap<AlignmentSettings, Set<AlignmentSpec>> freeClusters = new TreeMap<>(new Comparator<AlignmentSettings>() {
                @Override
                public int compare(AlignmentSettings first, AlignmentSettings second) {
                    return first.sortKey().compareTo(second.sortKey());
                }
            });
            // A key without loaded settings in compoundMap fails here at the peakCount call.
            for (final ClusterKey key : fitCompounds) {
                final AlignmentSettings alignmentSettings = compoundMap.get(key);
                final Set<AlignmentSpec> specs = new HashSet<>();
                // Only clusters not marked fixed are free; a compound with every cluster fixed is
                // left out.
                for (int i = 0; i < alignmentSettings.peakCount(); i++) {
                    final AlignmentSpec spec = alignmentSettings.specAt(i);
                    if (!alignmentSettings.isFixed(i)) {
                        specs.add(spec);
                    }
                }
                // The TreeMap orders by sortKey, so two settings with the same sortKey share one
                // entry, the later put replacing the earlier.
                if (!specs.isEmpty()) {
                    freeClusters.put(alignmentSettings, specs);
                }
            }
            // Solves concentrations for the free clusters within the fit regions, and the result
            // is stored as the profile's best values.
            final Map best = ConcentrationSolver.solve(spectrum_, profile, freeClusters, fitRegions, null, null);
            freeClusters.clear();
            profile.setBest(best);
        } else {
            Log.info("----- doLinearFitForCompleteAutoFit, list of provided compounds is empty. no compounds to fit -----");
        }
        return ok;
    }


    /**
     * Linear concentration fit for one profile: chooses the compounds by source and mode, then
     * runs LinearFitter on a flag-adjusted copy, writing results into the profile.
     */
    private boolean doLinearFit(MetaProfile metaProfile, Spectrum spectrum_, BatchEditConfig config, Session session_, Map<ClusterKey, AlignmentSettings> compoundMap) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);

        boolean ok = true;
        // The active set is replaced by the config's compound ids before the candidates are
        // chosen.
        metaProfile.setActiveKeys(Collections2.transform(config.getCompounds(), x -> x.id()));

        // reassemble the active list into what is checked in the state
        final Set<ClusterKey> attemptedFits = new HashSet<ClusterKey>();

        Checks.runGuarded(() -> {
            final Cache cache = CompoundRegistry.getInstance();
            // With the all-compounds source, each active compound is attempted, resolved through
            // the cache and falling back to its own key.
            if (config.isCompoundSrcAll()) {
                for (final ClusterKey metaProfileCompoundKey : metaProfile.activeKeys()) {
                    ClusterKey cacheCompoundKey = cache.lookup(metaProfileCompoundKey.id());
                    if (cacheCompoundKey == null) {
                        cacheCompoundKey = metaProfileCompoundKey;
                    }

                    // A compound counts as pinned when it is peak-flagged or pinned in the
                    // profile.
                    final boolean pinned = (metaProfile.isPeakFlagged(metaProfileCompoundKey) || metaProfile.isPinnedKey(metaProfileCompoundKey));
                    // Skipped only when ignore-fit is on and the compound is pinned; in every
                    // other case it is attempted.
                    if (!config.isAutoFitIgnoreFit() || !pinned) {
                        attemptedFits.add(cacheCompoundKey);
                    }
                }
            } else {
                // For a specific source the mode decides: the config's compounds for a plain fit,
                // the state's selected compounds for the selected-compounds fit, and nothing
                // otherwise.
                switch (mode) {
                    case CONCENTRATION_FIT:
                        attemptedFits.addAll(config.getCompounds());
                        break;
                    case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
                        attemptedFits.addAll(context.state().selectedCompounds());
                        Log.info("adding " + context.state().selectedCompounds().toString());
                        break;
                    default:
                        break;
                }
            }
        });

        // optimization done on a clean spectrum
        Spectrum specOpt = new Spectrum(spectrum_);
        // The fit runs on a copy with the flags set to false and true, so the caller's spectrum
        // keeps its flags.
        specOpt.setFlags(false, true);
        // Copy of the profile with every attempted compound activated, given to the fitter as its
        // optimization profile.
        final MetaProfile profileOpt = new MetaProfile(metaProfile);
        for (final ClusterKey fitCompoundi : attemptedFits) {
            profileOpt.activate(fitCompoundi);
        }

        // With nothing attempted only a log line is written.
        if (!attemptedFits.isEmpty()) {
            MetaProfile profileStart = new MetaProfile(metaProfile);
            Spectrum spectrumRes = new Spectrum(specOpt);
            // Residual regions are the config's regions plus the ranges collected from the fitting
            // copy.
            final RegionSource residualRegions = RegionSource.of(config.getRegionSource());
            residualRegions.addRanges(PeakAnalysis.collectRanges(specOpt, true));

            // Profile and spectrum copies taken before the fit are passed as its start state;
            // results go into metaProfile.
            LinearFitter.fit(attemptedFits, specOpt, new CompoundFitter.Options(null, session_.getState(), compoundMap, null, null, profileOpt, profileStart, spectrumRes), metaProfile, residualRegions);
        } else {
            Log.info("----- no compounds to fit ------------");
        }
        return ok;
    }


    /**
     * Snaps compounds or clusters of one profile: picks candidates by mode, loads and applies
     * their settings, chooses the clusters to snap, builds a baseline weighting and lets
     * PeakFitter fit them into the profile.
     */
    private void doSnapCompound(MetaProfile metaprofile_, Spectrum spec, BatchEditConfig config, Session session_, Map<ClusterKey, AlignmentSettings> compoundMap) {
        Preconditions.checkNotNull(metaprofile_);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spec);

        // The active set is replaced by the config's compound ids before candidates are chosen.
        metaprofile_.setActiveKeys(Collections2.transform(config.getCompounds(), x -> x.id()));

        // reassemble the active list into what is checked in the state
        final Set<ClusterKey> proposedCompounds0 = new HashSet<ClusterKey>();

        Checks.runGuarded(() -> {
            // The mode, not the operation, decides how candidates are gathered.
            switch (mode) {
                case COMPOUND_SNAPPING:
                    if (!config.isCompoundSrcAll()) {
                        final Cache cache = CompoundRegistry.getInstance();
                        for (final ClusterKey compoundKeyFromState : config.getCompounds()) {
                            ClusterKey cacheCompoundKey = cache.lookup(compoundKeyFromState.id());
                            if (cacheCompoundKey == null) {
                                cacheCompoundKey = compoundKeyFromState;
                            }
                            // Same pinned rule as doLinearFit, checked on the config's key.
                            final boolean pinned = (metaprofile_.isPeakFlagged(compoundKeyFromState) || metaprofile_.isPinnedKey(compoundKeyFromState));
                            if (!config.isAutoFitIgnoreFit() || !pinned) {
                                proposedCompounds0.add(cacheCompoundKey);
                            }
                        }
                    } else {
                        // With the all-compounds source, every active key is a candidate.
                        proposedCompounds0.addAll(metaprofile_.activeKeys());
                    }
                    break;

                case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
                    // Only the compound of the state's selected cluster is a candidate.
                    proposedCompounds0.add(context.state().selectedCluster());
                    break;

                case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
                    proposedCompounds0.addAll(context.state().selectedCompounds());
                    break;

                case CLUSTER_SNAPPING_SELECTED_REGION:
                    Log.info("in doSnapCompound with CLUSTER_SNAPPING_SELECTED_REGION ");
                    Log.info("compound key set in state has size  " + config.getCompounds().size());
                    Log.info("cluster key set in state has size  " + config.getChosenClusters().size());
                    // The region snapping mode takes the config's compounds; the clusters come
                    // from the state later.
                    proposedCompounds0.addAll(config.getCompounds());
                    break;

                default:
                    break;
            }
        });

        // With no candidates the profile keeps only its reset active set.
        if (proposedCompounds0.isEmpty()) {
            Log.info("aborting - no compound keys to work with");
            return;
        }

        // optimization done on a clean spectrum
        final Spectrum specOpt = new Spectrum(spec);
        // Fitting runs on a flag-adjusted copy of the spectrum.
        specOpt.setFlags(false, true);
        // Copy taken before the settings are applied, passed to PeakFitter in its options.
        final MetaProfile profileOpt = new MetaProfile(metaprofile_);

        // Loads only new candidates; the map may still hold compounds from earlier files.
        loadCompounds(proposedCompounds0, compoundMap);

        if (compoundSettings != null) {
            Profile.applyProfiles(compoundSettings, compoundMap);
        }

        // Every loaded entry is applied, including compounds not chosen for this snap.
        compoundMap.forEach((k, v) -> {
            v.apply(specOpt);
            v.apply(metaprofile_);
        });

        // clusters selected for snapping
        final Set<AlignmentSpec> alignmentSpecSelectedForsnap = new HashSet<AlignmentSpec>();
        // Compound modes take all clusters of the candidates that overlap the config's regions;
        // cluster modes take an explicit cluster set.
        switch (mode) {
            case COMPOUND_SNAPPING:
                // fall thru
            case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
                // A candidate without loaded settings has no entry in compoundMap for this lookup.
                proposedCompounds0.forEach(key -> {
                    alignmentSpecSelectedForsnap.addAll(CompoundClusters.specsOf(compoundMap.get(key)));
                });
                // keep only the clusters that overlap the region of interest
                alignmentSpecSelectedForsnap.removeIf(i -> !RegionClusters.isOverlapping(compoundMap.get(i.key()), i.index(), config.getRegionSource()));
                // Candidates are reduced to compounds with at least one cluster left after the
                // region filter.
                proposedCompounds0.clear();
                proposedCompounds0.addAll(alignmentSpecSelectedForsnap.stream().map(x -> x.key()).collect(Collectors.toSet()));
                break;
            case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
                // fall thru
            case CLUSTER_SNAPPING_SELECTED_REGION:
                // The region operation takes the state's selected peaks; the selected-clusters
                // operation takes the config's chosen clusters.
                if (config.getOperation() == Operation.SNAP_CLUSTERS_SELECTED_REGION) {
                    alignmentSpecSelectedForsnap.addAll(context.state().selectedPeaks());
                } else {
                    alignmentSpecSelectedForsnap.addAll(config.getChosenClusters());
                }
                break;
            default:
                break;
        }

        // Baseline weighting for the chosen clusters, computed on the working copy.
        final double[] weighting = RegionFitter.snapBaseline(specOpt, metaprofile_, alignmentSpecSelectedForsnap, compoundMap);
        // Only the chosen clusters of the candidates are fitted; results are written into
        // metaprofile_.
        PeakFitter.fitAll(proposedCompounds0, alignmentSpecSelectedForsnap, specOpt,
                new PeakFitter.Options(null, session_.getState(), compoundMap, null, weighting, null, profileOpt),
                metaprofile_);

        alignmentSpecSelectedForsnap.clear();
        proposedCompounds0.clear();
    }

    /**
     * Fits compounds one at a time against a residual model of all the others, writing the fitted
     * shifts into the modified profile; call order matters, which is why each Monte Carlo
     * iteration shuffles the list.
     */
    private void linearFitAll(MetaProfile modifiedMetaProfile_, MetaProfile referenceProfile_, Spectrum spectrum_, Session session_,
                              Map<ClusterKey, AlignmentSettings> compoundMap, Collection<ClusterKey> fitCompounds_, Set<AlignmentSpec> alignmentSpecSelectedForsnap, boolean refine_) {
        Preconditions.checkNotNull(modifiedMetaProfile_);
        Preconditions.checkNotNull(spectrum_);
        Preconditions.checkNotNull(fitCompounds_);
        Preconditions.checkNotNull(alignmentSpecSelectedForsnap);

        // All loaded settings are applied to the profile first, so the residual model starts from
        // current positions.
        compoundMap.values().forEach(v -> v.apply(modifiedMetaProfile_));

        // Holds the model of every compound to fit; each compound is taken out while it is fitted
        // and put back afterwards.
        final ResidualModel rModel = new ResidualModel(spectrum_, true);
        for (ClusterKey key : fitCompounds_) {
            rModel.add(Set.of(compoundMap.get(key)));
        }

        // fit one compound at a time
        for (ClusterKey key : fitCompounds_) {
            // A cancelled session skips the remaining compounds and leaves the profile partly
            // updated.
            if (!session_.getState().isCancelled()) {
                // Removing the compound first makes the background in the options exclude its own
                // signal.
                rModel.remove(Set.of(key));

                // With refine_ set, the model of the other compounds is passed as the background;
                // without it no background is passed.
                final PeakFitter.Options o1 = new PeakFitter.Options(
                        null,
                        session_.getState(),
                        compoundMap,
                        null,
                        (refine_ ? rModel.result() : null),
                        null,
                        referenceProfile_);

                final AlignmentSettings alignmentSettings = compoundMap.get(key);

                // Only the compound's clusters that are also in the selected set are fitted; a
                // compound with none gets an empty fit.
                final TreeSet<AlignmentSpec> onepeak = new TreeSet<AlignmentSpec>(alignmentSpecSelectedForsnap);
                onepeak.retainAll(CompoundClusters.specsOf(alignmentSettings));

                // Fitted shifts are written into the profile, then the settings are reapplied so
                // the model sees the new positions.
                RegionFitter.fit(onepeak, spectrum_, o1).forEach((k0, v0) -> modifiedMetaProfile_.setShift(k0, v0));
                compoundMap.get(key).apply(modifiedMetaProfile_);
                // ... and update the model
                rModel.add(Set.of(compoundMap.get(key)));

                // The per-cluster refinement runs only when refineSolutions is true and the
                // compound has more than one cluster.
                if (refineSolutions && alignmentSettings.peakCount() > 1) {
                    Log.info("refining solution");

                    // Each cluster is refitted alone, with a copy of the settings that has only
                    // that cluster active in the model.
                    for (int f = 0; f < alignmentSettings.peakCount(); f++) {
                        onepeak.clear();
                        onepeak.add(alignmentSettings.specAt(f));

                        rModel.remove(Set.of(key));
                        final AlignmentSettings as = new AlignmentSettings(alignmentSettings);

                        // The copy marks only cluster f as active, so the other clusters stay in
                        // the background.
                        as.setActive(f);
                        rModel.add(Set.of(as));

                        // The refinement fit passes no session state, so it does not check for
                        // cancellation.
                        Map<AlignmentSpec, ChemicalShift> map1 = RegionFitter.fit(onepeak, spectrum_, new PeakFitter.Options(null, null, compoundMap, null, (refine_ ? rModel.result() : null), null, referenceProfile_));
                        // The copy is removed by its key and the full compound put back before the
                        // shifts are written.
                        rModel.remove(Set.of(as.key()));
                        rModel.add(Set.of(compoundMap.get(key)));
                        map1.forEach((k1, v1) -> modifiedMetaProfile_.setShift(k1, v1));
                        compoundMap.get(key).apply(modifiedMetaProfile_);
                    }
                }
            }
        }
    }

    /**
     * Estimates the sample pH from pH-dependent clusters of the first profile, stores it rounded
     * on the spectrum, and reshifts every profile when the pH or the spectrum shift changed.
     */
    private void determinePh(ArrayList<MetaProfile> profiles_, Spectrum spectrum_, BatchEditConfig config, Session session_, Map<ClusterKey, AlignmentSettings> keyToAlignmentSettings_) {
        Preconditions.checkNotNull(profiles_);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(spectrum_);

        // Update all profile active lists according to current UI-Selection
        Collection<Integer> compoundCollection = Collections2.transform(config.getCompounds(), x -> x.id());
        // Every profile gets the config's compounds as its active set.
        profiles_.forEach(mp -> mp.setActiveKeys(compoundCollection));

        // Only the first profile supplies candidates, states and positions; an empty list throws
        // IndexOutOfBoundsException here.
        final MetaProfile mp = profiles_.get(0);
        // reassemble the active list into what is checked in the state
        final Set<ClusterKey> candidateKeys = new HashSet<ClusterKey>();

        Checks.runGuarded(() -> {
            // Candidates come from the config or the profile for AUTO_PH, the selected cluster's
            // compound or the selected compounds otherwise; any other mode throws.
            switch (mode) {
                case AUTO_PH:
                    if (!config.isCompoundSrcAll()) {
                        final Cache cache = CompoundRegistry.getInstance();
                        for (final ClusterKey compoundKeyFromState : config.getCompounds()) {
                            ClusterKey cacheCompoundKey = cache.lookup(compoundKeyFromState.id());
                            if (cacheCompoundKey == null) cacheCompoundKey = compoundKeyFromState;
                            candidateKeys.add(cacheCompoundKey);
                        }
                    } else {
                        candidateKeys.addAll(mp.activeKeys());
                    }
                    break;

                case AUTO_PH_SELECTED_CLUSTERS:
                    candidateKeys.add(context.state().selectedCluster());
                    break;

                case AUTO_PH_SELECTED_COMPOUNDS:
                    candidateKeys.addAll(context.state().selectedCompounds());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown batchEditMode: " + mode);
            }
        });

        // only keep the compounds active in this profile
        candidateKeys.removeIf(x -> !mp.isActive(x));

        // remove disabled/excluded compounds
        candidateKeys.removeIf(x -> mp.getState(x).equals(Classification.DISABLED) || mp.getState(x).equals(Classification.EXCLUDED));

        // Compounds named "Citrate" are never candidates.
        candidateKeys.removeIf(x -> {
            final String cname = x.name();
            return "Citrate".equals(cname);
        });

        // Candidates the libraries cannot load stay out of the map.
        loadCompounds(candidateKeys, keyToAlignmentSettings_);

        // Clusters used for the estimate; later filters keep only pH-dependent, unfitted ones.
        Set<AlignmentSpec> alignmentSpecSelectedForPh = new HashSet<AlignmentSpec>();

        // all clusters belonging to selected compounds
        if (!(mode == BatchMode.AUTO_PH_SELECTED_CLUSTERS)) {
            // Outside the selected-clusters mode, every cluster of every candidate is considered.
            candidateKeys.forEach(key -> {
                alignmentSpecSelectedForPh.addAll(CompoundClusters.specsOf(keyToAlignmentSettings_.get(key)));
            });
        } else {
            // In the selected-clusters mode only the state's selected peaks are considered.
            alignmentSpecSelectedForPh.addAll(context.state().selectedPeaks());
        }

        // remove clusters whose position does not depend on pH
        alignmentSpecSelectedForPh.removeIf(next -> {
            // Plain substring test on the first peak's formula: any text holding "ph", a name such
            // as pphz included, keeps the cluster.
            final String formulaString = keyToAlignmentSettings_.get(next.key()).expressionAt(next.index(), 0).text();
            return (!formulaString.contains("ph"));
        });

        // skip fitted clusters
        alignmentSpecSelectedForPh.removeIf(i -> keyToAlignmentSettings_.get(i.key()).isFitted(i));
        // With no usable cluster the spectrum and profiles keep their pH and shifts.
        if (alignmentSpecSelectedForPh.isEmpty()) {
            return;
        }

        // Candidates are rebuilt from the surviving clusters, so only their compounds are applied
        // below.
        candidateKeys.clear();
        alignmentSpecSelectedForPh.forEach(s -> {
            candidateKeys.add(s.key());
        });

        // prepare settings
        candidateKeys.forEach(k -> {
            // Applying each candidate to the spectrum and first profile gives the estimator
            // current positions.
            keyToAlignmentSettings_.get(k).apply(spectrum_);
            keyToAlignmentSettings_.get(k).apply(mp);
        });

        double determinedPH;
        // the two-cluster estimate is currently disabled
        final boolean useTwoClusterEstimate = false;

        // Both size checks are combined with the local flag, so this branch runs only if the flag
        // is set to true.
        if (candidateKeys.size() == 1 && alignmentSpecSelectedForPh.size() == 2 && useTwoClusterEstimate) {

            AlignmentSettings as = keyToAlignmentSettings_.get(candidateKeys.stream().findFirst().orElse(null));

            final List<AlignmentSpec> targetRegionList = new ArrayList<>(context.state().selectedPeaks());
            determinedPH = PhEstimator.fromPair(new Spectrum(spectrum_), as, targetRegionList.get(0).index(), targetRegionList.get(1).index());
        } else {
            // The estimate uses every surviving cluster with the first profile's positions.
            determinedPH = PhEstimator.estimate(alignmentSpecSelectedForPh, keyToAlignmentSettings_, spectrum_, mp);
        }

        // Round to 2 decimal places
        final double roundedPh = Math.round(determinedPH * 100.0) / 100.0;
        // The copy keeps the pH and shift from before the update for comparison and for
        // reshifting.
        Spectrum specStart = new Spectrum(spectrum_);
        // Rounded to two decimals: 7.236 gives 723.6, rounds to 724 and is stored as 7.24.
        spectrum_.setPh(new PHValue(roundedPh));

        // if different to the input then shift the profiles
        final double ph1 = specStart.ph().getValue();
        // The new pH and shift are read back from the spectrum after setPh.
        double ph2 = spectrum_.ph().getValue();
        final double shift1 = specStart.shift();
        double shift2 = spectrum_.shift();

        // Profiles are reshifted only when the pH or the spectrum shift changed.
        if (ph1 != ph2 || shift1 != shift2) {
            // Shift change in ppm: a shift rise of 3 Hz with a phase scale of 600 gives 0.005.
            final double shiftPPMDifferenceCorrection = (shift2 - shift1) / spectrum_.phaseScale();
            int writeIndex = 0;
            // writeIndex always equals i, so each profile is replaced by its reshifted version in
            // place.
            for (int i = 0; i < profiles_.size(); i++, writeIndex++) {
                // Each shift starts from the old spectrum copy and targets the new pH.
                profiles_.set(writeIndex, PhaseShifter.shift(specStart, profiles_.get(i), ph2, shiftPPMDifferenceCorrection));
            }
        }
    }

    /**
     * Locks (clear false) or unlocks (clear true) the concentration of the selected compounds,
     * using only those active in the profile.
     */
    private void doConcLocks(MetaProfile profile, BatchEditConfig config, boolean clear) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);

        final Set<ClusterKey> selectedKeys = selectedKeys(profile, config);
        // selectedKeys can return config compounds absent from the profile; they are dropped here.
        selectedKeys.removeIf(i -> !profile.activeKeys().contains(i));

        // The lock flag is the inverse of clear, and the returned annotations are written into the
        // profile.
        applyFactors(profile, ConcentrationLocks.lock(profile, selectedKeys, !clear));
    }

    /**
     * Locks or unlocks cluster transforms: the config's chosen clusters when there are any,
     * otherwise every cluster of the selected compounds.
     */
    private void doTransfLocks(MetaProfile profile, BatchEditConfig config, boolean clear) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);

        // Keys are narrowed to compounds active in the profile.
        final Set<ClusterKey> keys = selectedKeys(profile, config);
        final SortedSet<ClusterKey> profileKeys = profile.activeKeys();
        keys.removeIf(i -> !profileKeys.contains(i));

        // A non-empty chosen-cluster set takes precedence over the compound selection.
        final Set<AlignmentSpec> alignmentSpecs = config.getChosenClusters();
        Map<AlignmentSpec, ChemicalShift> lockMap = new HashMap<>();

        if (!alignmentSpecs.isEmpty()) {
            // Clusters of compounds not active in the profile are removed from the chosen set
            // before locking.
            alignmentSpecs.removeIf(i -> !profileKeys.contains(i.key()));
            for (final AlignmentSpec s : alignmentSpecs) {
                lockMap.put(s, ChemicalShift.withLocked(profile.getShift(s), !clear));
            }
        } else {
            // Without chosen clusters, TransformLocks builds the lock map for the selected
            // compounds.
            lockMap = TransformLocks.lock(profile, keys, !clear);
        }
        // Every shift in the map is written to the profile.
        lockMap.forEach((k, v) -> profile.setShift(k, v));
    }

    /**
     * Resets cluster transforms to zero: the chosen clusters when there are any, otherwise the
     * clusters TransformLocks returns for the selected compounds.
     */
    private void doClearTransforms(MetaProfile profile, BatchEditConfig config) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);

        final Set<ClusterKey> keys = selectedKeys(profile, config);
        final SortedSet<ClusterKey> profileKeys = profile.activeKeys();
        keys.removeIf(i -> !profileKeys.contains(i));
        // As in doTransfLocks, a non-empty chosen-cluster set takes precedence over the compound
        // selection.
        final Set<AlignmentSpec> alignmentSpecs = config.getChosenClusters();

        Map<AlignmentSpec, ChemicalShift> lockMap = new HashMap<>();
        if (!alignmentSpecs.isEmpty()) {
            alignmentSpecs.removeIf(i -> !profileKeys.contains(i.key()));
            for (final AlignmentSpec s : alignmentSpecs) {
                lockMap.put(s, ChemicalShift.ZERO);
            }
        } else {
            // Only the keys of this map are used; every one of them is set to ChemicalShift.ZERO
            // below.
            lockMap = TransformLocks.lock(profile, keys, true);
        }
        // ZERO is written regardless of the map's values.
        lockMap.forEach((k, v) -> profile.setShift(k, ChemicalShift.ZERO));
    }

    /**
     * Sets (clear false) or clears (clear true) peak annotations of the selected compounds and
     * writes the result into the profile.
     */
    private void doPeakAnnotations(final MetaProfile profile,
                                   final BatchEditConfig config,
                                   final boolean clear) {

        Preconditions.checkNotNull(config);
        final Set<ClusterKey> compounds = selectedKeys(profile, config);
        final Color userColor = clear ? null : config.getCustomColor();
        // Setting annotations requires a custom color in the config; clearing does not.
        Preconditions.checkState(clear || userColor != null);
        // The annotate flag is the inverse of clear.
        applyFactors(profile, PeakAnnotator.annotate(profile, compounds, !clear));
    }

    /**
     * Stars (clear false) or unstars (clear true) the selected compounds via StarMarker, writing
     * the annotations back.
     */
    private void doStarCompound(MetaProfile profile, BatchEditConfig config, boolean clear) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);
        applyFactors(profile, StarMarker.mark(profile, selectedKeys(profile, config), !clear));
    }

    /**
     * Pins or unpins the selected compounds via PinMarker, writing the annotations back.
     */
    private void doPinCompound(MetaProfile profile, BatchEditConfig config, boolean clear) {
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);
        applyFactors(profile, PinMarker.pin(profile, selectedKeys(profile, config), !clear));
    }

    /**
     * Colors the selected compounds with the config's custom color, or passes a null color when
     * clear is true.
     */
    private void doColorCompound(MetaProfile profile, BatchEditConfig config, boolean clear) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);
        final Set<ClusterKey> selectedKeys = selectedKeys(profile, config);
        final Color userColor = clear ? null : config.getCustomColor();
        // Setting a color requires one in the config; clearing passes null.
        Preconditions.checkState(clear || userColor != null);
        applyFactors(profile, ColorMarker.color(profile, selectedKeys, userColor));
    }

    /**
     * Scales concentrations of the selected compounds by the config's amount and stores the new
     * states, except for peak-annotated compounds.
     */
    private void doScaleConcentrations(MetaProfile profile, BatchEditConfig config) {
        final Set<ClusterKey> selectedKeys = selectedKeys(profile, config);

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);

        final Map<ClusterKey, Classification> scaled = ConcentrationScaler.scale(profile, selectedKeys, config.getScaleAmount());
        for (final ClusterKey key : scaled.keySet()) {
            // Compounds with peak annotations keep their previous state.
            if (!profile.getAnnotations(key).isPeakAnnotated()) {
                profile.setState(key, scaled.get(key));
            }
        }
    }

    /**
     * Clears the targets chosen in the config for the selected compounds; the operation must be
     * CLEAR.
     */
    private void doClearLocksAll(MetaProfile profile, BatchEditConfig config) {

        final EnumSet<BatchEditConfig.ClearTarget> targets = config.getClearOperations();
        final Set<ClusterKey> selectedKeys = selectedKeys(profile, config);
        Preconditions.checkArgument(config.getOperation() == Operation.CLEAR);

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(config);

        // When every clear target is chosen, the selected compounds are only activated and none of
        // the individual clears below runs.
        if (EnumSet.allOf(BatchEditConfig.ClearTarget.class).equals(targets)) {
            for (final ClusterKey key : selectedKeys) {
                profile.activate(key);
            }
        } else {
            // Otherwise each chosen target runs its own clear in this order.
            if (targets.contains(BatchEditConfig.ClearTarget.STAR)) {
                doStarCompound(profile, config, true);
            }
            if (targets.contains(BatchEditConfig.ClearTarget.PIN)) {
                doPinCompound(profile, config, true);
            }
            if (targets.contains(BatchEditConfig.ClearTarget.COLOR)) {
                doColorCompound(profile, config, true);
            }
            if (targets.contains(BatchEditConfig.ClearTarget.FIT)) {
                // remove fit
                FitClearer.clearFits(profile, selectedKeys);
            }
            // Concentration locks use the same selection as the other clears.
            if (targets.contains(BatchEditConfig.ClearTarget.CONC_LOCKS)) {
                // conc locks
                doConcLocks(profile, config, true);
            }
            if (targets.contains(BatchEditConfig.ClearTarget.TRANSF_LOCKS)) {
                doTransfLocks(profile, config, true);
            }
            if (targets.contains(BatchEditConfig.ClearTarget.PEAK_ANNOTATIONS)) {
                doPeakAnnotations(profile, config, true);
            }
        }
    }


    // convenience for compound selection requested by UI
    private Set<ClusterKey> selectedKeys(MetaProfile profile, BatchEditConfig config) {

        // With the all-compounds source the profile's active keys are returned; otherwise the
        // config's compounds are returned, preferring the profile's key object with the same id.
        final boolean all = config.isCompoundSrcAll();
        final Set<ClusterKey> profileKeys = profile.activeKeys();
        final Set<ClusterKey> keys;
        if (all) {
            keys = profile.activeKeys();
        } else {
            // Index of the profile's keys by id, used to swap in the profile's key object.
            final HashMap<Integer, ClusterKey> map = new HashMap<>();
            for (final ClusterKey key : profileKeys) {
                map.put(key.id(), key);
            }
            // Sorted set; config compounds absent from the profile are kept with the config's own
            // key.
            keys = new TreeSet<>();
            for (final ClusterKey key : config.getCompounds()) {
                if (map.containsKey(key.id())) {
                    keys.add(map.get(key.id()));
                } else {
                    // Callers that need only profile compounds drop these entries themselves.
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Writes each annotation entry into the profile, replacing what it held for that key.
     */
    private void applyFactors(final MetaProfile profile, final Map<ClusterKey, Annotations> factorMap) {

        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(factorMap);
        for (final ClusterKey key : factorMap.keySet()) {
            profile.setAnnotations(key, factorMap.get(key));
        }
    }

    // releases the CPUs reserved for this batch
    private void releaseCpus() {
        // Only the first call changes the property; later calls do nothing.
        if (!cpusReleased) {
            cpusReleased = true;
            final Properties properties = System.getProperties();
            final String initialNCPUsStr = properties.getProperty("nCPUsInUse");
            final int initialNCPUs = Integer.parseInt(initialNCPUsStr);
            // Subtracts this batch's CPUs and floors at 0: a property of 6 minus 4 stores 2.
            final int targetNCPUs = Math.max(0, initialNCPUs - parallelCpus);
            properties.setProperty("nCPUsInUse", Integer.toString(targetNCPUs));
            Log.info("Updated the number of CPUs in use to " + properties.getProperty("nCPUsInUse"));

        }
    }


    /**
     * One Monte Carlo round: repeated shuffled fits from the seed profile, keeping the iteration
     * with the lowest weighted residual and returning a profile built from it.
     */
    private class MonteCarloTask implements Callable {

        private Path sourcePath;
        private Spectrum spectrum;
        private int round;
        private BatchEditConfig settings;
        private MetaProfile profile;
        private Session progress;
        private ProgressMeter meter;
        private RegionSource weights;
        /**
         * Per-point fit weights from executeBatch, shared between all rounds and only read here.
         */
        private double[] weightFactors;
        /**
         * Filled from the batch's compound map with new settings per entry, so rounds apply
         * positions without affecting each other.
         */
        private Map<ClusterKey, AlignmentSettings> compoundMap = new HashMap<>();
        /**
         * Shared by all rounds; this task writes only at its own round index.
         */
        private double[] bestChiSquares;
        /**
         * Reference profile each output profile is built from.
         */
        private MetaProfile baseProfile;
        /**
         * Own copy of the compound list, since each iteration shuffles it.
         */
        private List<ClusterKey> compoundList = new ArrayList<ClusterKey>();
        /**
         * Own copy of the clusters to fit.
         */
        private Set<AlignmentSpec> peakSet = new HashSet<AlignmentSpec>();

        public MonteCarloTask(Path sourcePath_,
                              Spectrum spectrum_,
                              int round_,
                              BatchEditConfig settings_,
                              RegionSource weights_,
                              Map<ClusterKey, AlignmentSettings> compoundMap_,
                              MetaProfile profile_,
                              double[] weightFactors_,
                              Session session_,
                              ProgressMeter meter_,
                              MetaProfile baseProfile_,
                              List<ClusterKey> fitCompounds,
                              Set<AlignmentSpec> alignmentSpecSelectedForsnap,
                              double[] bestChiSquares_) {
            // Profile, session, meter, weights and bestChiSquares are shared with the other
            // rounds; only the spectrum, data, compound settings, list and set are copied.
            sourcePath = sourcePath_;
            round = round_;
            settings = settings_;
            weights = weights_;
            profile = profile_;
            progress = session_;
            meter = meter_;
            // Its own spectrum with cloned data, so parallel rounds do not share a data array.
            spectrum = new Spectrum(spectrum_);
            spectrum.setData(spectrum_.data().clone());
            weightFactors = weightFactors_;
            compoundMap_.forEach((k, v) -> compoundMap.put(k, new AlignmentSettings(v)));
            bestChiSquares = bestChiSquares_;
            baseProfile = baseProfile_;
            compoundList.addAll(fitCompounds);
            peakSet.addAll(alignmentSpecSelectedForsnap);
        }

        public MetaProfile runFit() {
            // Number of inner iterations, which is also the length of the chi-square log.
            final int monteCarloMaxItr = settings.getSpectrumSettings().innerIterations();
            // A session already cancelled returns null, which executeBatch treats as a cancelled
            // batch.
            if (progress.getState().isCancelled()) {
                setCancelled(true);
                return null;
            }

            // Tracks the lowest chi square of this round.
            double bestChiSq = Double.POSITIVE_INFINITY;
            // Stays empty when no iteration runs or improves, and the output profile is then built
            // from it.
            MetaProfile bestProfile = new MetaProfile();
            // Index 0 unused; iterations run from 1 to the count.
            final double[] achiSq = new double[monteCarloMaxItr + 1];
            // One working profile for the whole round, so each iteration continues from the
            // previous one's fit instead of restarting from the seed.
            final MetaProfile profile0 = new MetaProfile(profile);

            // Cancellation is checked before and after each fit step; a break keeps the best
            // result found so far.
            for (int i = 1; i <= monteCarloMaxItr; i++) {
                if (progress.getState().isCancelled()) {
                    setCancelled(true);
                    break;
                }

                // random order of the compounds for this iteration
                Collections.shuffle(compoundList);

                if (progress.getState().isCancelled()) {
                    setCancelled(true);
                    break;
                }

                // Refining pass with the residual background, in the order the shuffle just
                // produced.
                linearFitAll(profile0, profile, spectrum, progress, compoundMap, compoundList, peakSet, true);

                if (progress.getState().isCancelled()) {
                    setCancelled(true);
                    break;
                }

                // Concentrations are solved again after the cluster fits.
                doLinearFitForCompleteAutoFit(profile0, spectrum, settings.getRegionSource(), progress, compoundMap,
                        new HashSet<>(compoundList));

                // Settings are reapplied so the full model reflects the fitted profile.
                for (AlignmentSettings v : compoundMap.values()) {
                    v.apply(profile0);
                }
                // Model of every compound, used to measure the fit of this iteration.
                final ResidualModel fullModel = new ResidualModel(spectrum, true);
                fullModel.add(compoundMap.values());
                // Residual is model minus data, point by point, multiplied by the fit weights, so
                // points outside the regions count zero.
                final double[] residual = MathArrays.ebeMultiply(
                        MathArrays.ebeSubtract(fullModel.result(), spectrum.data()),
                        weightFactors);

                // positive residuals are scaled by the region weight
                final double weight = weights.weight();
                // Points where the model exceeds the data are multiplied by the region weight; the
                // others stay as they are.
                for (int ri = 0; ri < spectrum.size(); ri++) {
                    residual[ri] *= (residual[ri] > 0.0 ? weight : 1.0);
                }

                // Chi square: Euclidean norm of the residual divided by the spectrum scale;
                // residuals [2, -1] with weight 3 become [6, -1], norm about 6.08, and a scale of
                // 2 gives 3.04.
                achiSq[i] = MathArrays.safeNorm(residual);
                achiSq[i] /= spectrum.scale();

                // Only a strict improvement replaces the best, so ties keep the earlier iteration.
                if (achiSq[i] < bestChiSq) {
                    bestChiSq = achiSq[i];
                    // Publishes the round's best to the shared array that ranks rounds after all
                    // tasks finish.
                    bestChiSquares[round] = bestChiSq;

                    // save the best profile
                    bestProfile = new MetaProfile(profile0);
                }
                // One progress unit per inner iteration.
                meter.tick();
            }

            // write the chi square results to a text file

            if (!progress.getState().isCancelled()) {

                // The log goes next to the input as "_round_N.txt"; a write failure is only logged
                // and does not fail the round.
                Path ranTxtFileName = Paths.get(sourcePath.toString().replace(".cnx", "_round_" + round + ".txt"));
                Writer writerTxt = null;

                try {

                    FileOutputStream stream = new FileOutputStream(ranTxtFileName.toFile());
                    writerTxt = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
                    writerTxt = new BufferedWriter(writerTxt);

                    for (int i = 1; i <= monteCarloMaxItr; i++) {
                        // Marks every iteration equal to the round's best.
                        final String bestInd = (achiSq[i] == bestChiSq ? " **best" : "");
                        String disPlayString = "chisq internal loop [" + i + "]= " + achiSq[i] + " " + bestInd;
                        writerTxt.write(disPlayString + "\n");
                    }
                } catch (IOException x) {
                    Log.info("could not write file " + ranTxtFileName);
                    Log.trace(x);
                } finally {
                    if (writerTxt != null) {
                        try {
                            writerTxt.close();
                        } catch (IOException ex) {
                            Log.trace(ex);
                        }
                    }
                }

            }

            // This path appears only in the cancellation log below; no file is written to it here.
            Path dummyOutputPath = Paths.get(sourcePath.toString().replace(".cnx", "_" + round + ".cnx"));

            // A cancellation after the loop returns null.
            if (progress.getState().isCancelled()) {
                Log.info("got cancelled just before writing file " + PathUtils.baseName(dummyOutputPath));
                return null;
            }

            // new MetaProfile holding the best result of this round

            final MetaProfile newMP = new MetaProfile(baseProfile);

            // The flag is set around the best-profile copy and cleared again afterwards.
            newMP.setFlag("monteCarloSave", true);
            newMP.setBest(bestProfile.activeKeys());
            newMP.setSnapshot(bestProfile.snapshotAll());
            newMP.setFlag("monteCarloSave", false);

            // Appends the generation note only once, even when the base profile already carries
            // it.
            final String info = newMP.getName();
            if (!info.contains("Generated by CompleteAutofit")) {
                newMP.setName(info + "\nGenerated by CompleteAutofit");
            }

            meter.tick();

            // cleanup
            compoundList.clear();
            // The list and map are nulled, so a task can run its fit only once.
            compoundList = null;
            compoundMap.clear();
            compoundMap = null;
            // Requests garbage collection after releasing this round's copies.
            System.gc();

            return newMP;
        }

        // running task
        @Override
        public Object call() {
            // The pool runs the fit through call; the returned profile becomes the round's future
            // value.
            return this.runFit();
        }
    }


}
