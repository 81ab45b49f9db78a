/*
 * Builds the final page of the batch edit wizard, a read-only text summary of what the configured
 * batch operation will do to which compounds, clusters and files. The constructor places a
 * TextFlow on the page, registers a listener on the host's BatchEditConfig model, renders the
 * summary once and marks the page valid. Every model event reruns refreshSummary, which reads the
 * config, picks wording for the selected Operation, appends a file-count line for most operations
 * and replaces the TextFlow's contents. detach unregisters that listener, so the page stops
 * reacting to model changes once it leaves the wizard.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.format.Formats;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.ui.Messages;
import bratenia.ccma.batch.wizard.BatchEditConfig.ClearTarget;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.text.TextFlow;

/**
 * Summarizes the planned changes for the batch edit job.
 */
public final class BatchEditSummaryStep
        extends ConfigurablePage<BatchEditConfig> {

    /** Formatter for the concentration scale factor. */
    private static final Format concentrationFormat = Formats.decimalFormat();

    /** Text area to display summary message. */
    private final TextFlow summaryText = new TextFlow();

    /** Keeps the data model listener to monitor changes to the configuration object. */
    private ModelListener refreshListener;

    /**
     * Constructor.
     *
     * @param pageHost the page-host which manages this page
     */
    public BatchEditSummaryStep(final PageHost<BatchEditConfig> pageHost) {
        super("summaryStep", pageHost, Messages.batchEditWiz5Summary$);

        // Layout runs first so the TextFlow is already a child of the page when text is set. The
        // initial refreshSummary renders the config as it stands now, because the listener only
        // fires on later changes. The page is marked valid at once, and nothing in this class sets
        // it back to invalid, so the summary step never blocks the wizard.
        initLayout();
        registerListener();
        refreshSummary();
        setValid(true);

    }

    @Override
    protected void detach() {
        // Uses the same listener instance that registerListener stored, so later model changes no
        // longer trigger refreshSummary on a detached page.
        removeListener();
    }

    /**
     * Initialize layout state. Called once during construction.
     */
    private void initLayout() {
        // Double.NEGATIVE_INFINITY is JavaFX's Region.USE_PREF_SIZE, so the maximum size is
        // clamped to the preferred size and the TextFlow does not stretch to fill its parent.
        summaryText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        summaryText.setStyle("-fx-line-spacing: 1.5em;");
        getChildren().add(summaryText);
    }

    /**
     * Add listeners to changes on the data model.
     */
    private void registerListener() {
        // The event is ignored; any model event rebuilds the whole summary from the current config
        // rather than patching it.
        refreshListener = event -> refreshSummary();
        // The listener is kept in a field because removal needs the very instance that was added.
        getHost().getModel().addListener(refreshListener);
    }

    /**
     * Remove listener for model changes.
     */
    private void removeListener() {
        getHost().getModel().removeListener(refreshListener);
    }

    /**
     * Returns a list of "clear" operations described by name.
     *
     * @param clearActions The actions to clear.
     * @return A list of operation descriptors.
     */
    private List<String> describeClearedItems(final EnumSet<ClearTarget> clearActions) {
        // A new mutable ArrayList is returned on purpose: the CLEAR branch of refreshSummary
        // removes its last element. An empty set yields an empty list.
        final List<String> clearDesc = new ArrayList<>();
        // EnumSet iterates in the declaration order of ClearTarget, so descriptions always appear
        // in that fixed order, whatever order the user picked them in. A constant with no case
        // below adds nothing.
        for(final ClearTarget c : clearActions) {
            switch(c) {
                case FIT:
                    clearDesc.add(Messages.batchEditWiz5ClearFitsTxt$);
                    break;
                case STAR:
                    clearDesc.add(Messages.batchEditWiz5ClearStarsTxt$);
                    break;
                case CONC_LOCKS:
                    clearDesc.add(Messages.batchEditWiz5ClearConcLocksTxt$);
                    break;
                case TRANSF_LOCKS:
                    clearDesc.add(Messages.batchEditWiz5ClearTranfocksTxt$);
                    break;
                case PIN:
                    clearDesc.add(Messages.batchEditWiz5ClearPinsTxt$);
                    break;
                case COLOR:
                    clearDesc.add(Messages.batchEditWiz5ClearColorsTxt$);
                    break;
                case PEAK_ANNOTATIONS:
                    clearDesc.add(Messages.batchEditWiz5ClearPeakAnnotations$);
                    break;
            }
        }
        return clearDesc;
    }

    /**
     * Refreshes the summary text.
     */
    private void refreshSummary() {

        // Every value is read fresh from the model on each call, so the text always reflects the
        // latest config.
        final BatchEditConfig config = getHost().getModel();
        final Operation op = config.getOperation();
        final int compoundCount = config.getCompounds().size();
        final int clusterCount = config.getChosenClusters().size();
        final boolean compoundSrcAll = config.isCompoundSrcAll();
        // multiple is true when there is more than one compound, or when the source is all
        // compounds regardless of count. Examples: 1 compound with compoundSrcAll true gives true;
        // 0 or 1 compound with compoundSrcAll false gives false.
        final boolean multiple = compoundCount > 1 || compoundSrcAll;
        final boolean multipleClusters = clusterCount > 1;
        final boolean multipleProfiles = config.isOutputMultipleProfiles();
        // An Operation with no case below leaves message empty, so only the file-count line
        // appended afterwards is shown.
        String message = "";

        // op must be non-null, because a switch on a null enum throws NullPointerException.
        switch(op) {
            case ALIGN_SPECTRA:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "align spectra using the selected cluster")
                        + "\n"
                        + Messages.batchEditBackupWarning$;
                break;
            case LEGACYAUTO_FIT:
                if(config.isCompoundSrcAll()) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
                } else {
                    // The inner printf fills the pluralized fit text with compoundCount, and the
                    // result is placed inside the action template. A second line is produced by
                    // Messages.pluralize with the isAutoFitIgnoreFit flag.
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, multiple), compoundCount))
                            + "\n"
                            + Messages.pluralize(Messages.batchEditClobberFitsDescTxt$, config.isAutoFitIgnoreFit());
                }
                break;
            case AUTO_FIT:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, multiple), compoundCount));
                }

                // The output note is appended after the action line and depends only on
                // isOutputMultipleProfiles. Both variants state that existing files are
                // overwritten.
                if(multipleProfiles) {
                    message += Messages.printf("\n[bold|Automated fits will be output in the form of cnx files containing multiple profiles next to their source files, " +
                            "\nwith \"_autofit.cnx\" appended to their original names.\nAny existing files will be overwritten.] ");
                } else {
                    message += Messages.printf("\n[bold|Automated fits will be output as [i| inputFile_(fit attempt number).cnx] next to their source files.\nAny existing files will be overwritten.] ");

                }
                break;
            case STAR:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5StarDescTxt2$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5StarDescTxt$, multiple), compoundCount));
                }
                break;
            case TRANSF_LOCKS:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5TransfLockDescTxt4$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5TransfLockDescTxt5$, multiple), compoundCount));
                }
                break;
            case CONC_LOCKS:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5ConcLockDescTxt2$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ConcLockDescTxt$, multiple), compoundCount));
                }
                break;
            case PIN:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5PinDescTxt2$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5PinDescTxt$, multiple), compoundCount));
                }
                break;
            case COLOR:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5ColorDescTxt2$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ColorDescTxt$, multiple), compoundCount));
                }
                break;
            case SCALE_CONC:
                // The scale amount is formatted with the shared static decimal Format before
                // insertion.
                final String scaleStr = concentrationFormat.format(config.getScaleAmount());
                // The last argument is always a String: the batchEditWiz5AllTxt$ message when all
                // compounds are the source, otherwise the count, so 3 compounds gives "3".
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ScaleDescTxt$, multiple), scaleStr, compoundSrcAll ? Messages.batchEditWiz5AllTxt$ : compoundCount + ""));
                break;
            case CLEAR:
                final List<String> clearDesc = describeClearedItems(config.getClearOperations());
                final EnumSet<ClearTarget> ops = config.getClearOperations();
                // Equality with EnumSet.allOf means every ClearTarget is selected. In that case
                // the all-compounds source uses a dedicated message, and otherwise every
                // description is joined with plain commas.
                if(EnumSet.allOf(ClearTarget.class).equals(ops)) { // Operation is clear all
                    String finalLine = compoundSrcAll ? Messages.batchEditWiz5ClearAllProfiledCompTxt$ : Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearDescTxt$, multiple), Joiner.on(", ").join(clearDesc), compoundCount);
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, finalLine);
                } else {
                    // Builds a list ending with the "and" message. Trace with [A, B, C]: C is
                    // removed, the rest joins to "A, B", and because two items remain the
                    // separator is ", ", giving "A, B, and C". With [A, B] one item remains, so
                    // the result is "A and B". With [A] nothing is removed and the result is "A".
                    // An empty list gives "".
                    String lastDesc = null;
                    if(clearDesc.size() > 1) {
                        lastDesc = clearDesc.remove(clearDesc.size() - 1);
                    }
                    String description = Joiner.on(", ").join(clearDesc);
                    if(lastDesc != null) {
                        // The size check runs after the removal, so it counts the items left
                        // before the last one.
                        description += (clearDesc.size() > 1 ? ", " : " ") + Messages.batchEditWiz5ClearAndTxt$ + " " + lastDesc;
                    }
                    description = Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearDescTxt$, multiple), description, compoundSrcAll ? Messages.batchEditWiz5AllTxt$ : compoundCount + "");
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, description);
                }
                break;
            case DELETE_PROFILES:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "delete profiles");
                break;
            case IMPORT_PROFILE:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                        Messages.printf(Messages.pluralize(Messages.batchEditWiz5ProfileDesc$, multiple), compoundCount, config.getSourceProfile().toString()));
                // The two warnings are independent: ignoring existing fits adds one line, and
                // modifying the source files adds a second warning plus the backup warning.
                if(config.isAutoFitIgnoreFit()) {
                    message += "\n" + Messages.batchImportProfileWarn1$;
                }
                if(config.isModifyingSources()) {
                    message += "\n" + Messages.batchImportProfileWarn2$;
                    message += "\n" + Messages.batchEditBackupWarning$;
                }
                break;
            case LINEAR_FIT:
            case LINEAR_FIT_SELECTED:
                // With no compounds chosen, a generic fit text and an extra warning are used. Both
                // branches then receive the second fit warning and the backup warning.
                if(compoundCount == 0) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt2$)
                            + "\n"
                            + Messages.batchEditFitWarning1$;
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                            Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, multiple), compoundCount));
                }
                message += "\n" + Messages.batchEditFitWarning2$
                        + "\n"
                        + Messages.batchEditBackupWarning$;
                break;
            case SNAP_COMPOUNDS:
                // The first snap warning is added only in the per-compound branch. The second
                // warning and the backup warning are appended in both.
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchSnapWiz5FitDescTxt$);
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                            Messages.printf(Messages.pluralize(Messages.batchSnapWiz5FitDescTxt2$, multiple), compoundCount))
                            + "\n"
                            + Messages.batchSnapFitWarning1$;
                }
                message += "\n" + Messages.batchSnapFitWarning2$ + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
            case SNAP_SELECTED_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                        Messages.printf(Messages.pluralize(Messages.batchSnapWiz5FitDescTxt2$, multiple), compoundCount))
                        + "\n"
                        + Messages.batchSnapFitWarning1$;
                message += "\n" + Messages.batchSnapFitWarning2$ + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
            case SNAP_SELECTED_CLUSTERS:
                // Two fragments, each pluralized by its own flag, are joined with a space into one
                // template filled with clusterCount and then compoundCount. Example: 1 cluster and
                // 3 compounds passes false for the cluster fragment and true for the compound
                // fragment.
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                        Messages.printf(Messages.pluralize(Messages.batchSnapWiz5SelClustersDescTxt1$, multipleClusters)
                                + " "
                                + Messages.pluralize(Messages.batchSnapWiz5SelClustersDescTxt2$, multiple), clusterCount, compoundCount))
                        + "\n"
                        + Messages.batchSnapFitWarning1$;
                message += "\n" + Messages.batchSnapFitWarning2$ + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
            case SNAP_CLUSTERS_SELECTED_REGION:
                // Produces exactly the same text as SNAP_SELECTED_CLUSTERS.
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                        Messages.printf(Messages.pluralize(Messages.batchSnapWiz5SelClustersDescTxt1$, multipleClusters)
                                + " "
                                + Messages.pluralize(Messages.batchSnapWiz5SelClustersDescTxt2$, multiple), clusterCount, compoundCount))
                        + "\n"
                        + Messages.batchSnapFitWarning1$;
                message += "\n" + Messages.batchSnapFitWarning2$ + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
            case CSILW_FROM_CLUSTER:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "fit the CSI from the selected cluster")
                        + "\n"
                        + Messages.batchEditBackupWarning$;
                break;
            case ERETIC_CORRECTION_FACTOR:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "get the Eretic concentration correction factor from the selected cluster");
                break;
            case UPDATE_CNX_TO_NEWLIB:
                // The instructions that follow are hard-coded English. They list what the chosen
                // compound packs must satisfy and what happens to compounds found in neither pack.
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "update the compounds in cnx profiles according to a new compound library")
                        + "\nYou must make sure that:";
                message += "\n 1. The choosen compound pack contains all of the profiled compounds in  all of the chosen cnx files.\n 2. For every compound in the source pack there is a corresponding compound in the target pack according to name of the compound.";
                message += "\n\n Any compound that is not found in either the source or target compound pack will not be part of the produced profiles.";
                break;
            case CHEM_SHIFT_EXTRACTION:
                // This case builds its own file-count line and finish text with a different
                // template, which is why it is excluded from the common footer below.
                int numFiles = config.getCnxFiles().size();
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, "extract peak cluster positions")
                        + "\n"
                        + Messages.printf(Messages.pluralize(Messages.batchChemShiftsStatsWiz2FilesDescTxt$, numFiles > 1), numFiles)
                        + "\n"
                        + Messages.batchEditWiz5FinishDescTxt$;
                break;
            case AUTOMATIC_PH:
                if(compoundSrcAll) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5AutoDeterminepHTxt3$);
                } else {
                    // getOnlyElement throws unless the collection holds exactly one element, and
                    // the count check guarantees that. Zero compounds falls to the count-based
                    // message and shows 0.
                    if(compoundCount == 1) {
                        message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                Messages.printf(Messages.batchEditWiz5AutoDeterminepHTxt$, Iterables.getOnlyElement(config.getCompounds()).getName()));
                    } else {
                        message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5AutoDeterminepHTxt2$, compoundCount));
                    }
                }
                break;
            case AUTOMATIC_PH_SELECTED_COMPOUNDS:

                if(compoundCount == 1) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                            Messages.printf(Messages.batchEditWiz5AutoDeterminepHTxt$, Iterables.getOnlyElement(config.getCompounds()).getName()));
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5AutoDeterminepHTxt2$, compoundCount));
                }

                break;
            case AUTOMATIC_PH_SELECTED_CLUSTERS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                        Messages.printf(Messages.pluralize(Messages.batchEditWiz5AutoDeterminepHSelClustersTxt$, clusterCount > 1), clusterCount, config.getCompounds().iterator().next().getName()));
                break;
            case CLEAR_TRANSFORMS_SELECTED_CLUSTERS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearTransfDescTxt$, multipleClusters), clusterCount));
                break;
            case CLEAR_TRANSFORMS_SELECTED_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearTransfDescTxt2$, multiple), compoundCount));
                break;
            case CLEAR_TRANSFORMS_REGION:
                // printf is called with the template alone, so no values are substituted.
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5ClearTransfDescTxt3$));
                break;
            case PEAK_ANNOTATIONS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5PeakAnnotationsDescTxt$, multiple), compoundCount));
                break;
            case LOCK_CONC_SELECTED_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ConcLockDescTxt$, multiple), compoundCount));
                break;
            case UNLOCK_CONC_SELECTED_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5ConcUnLockDescTxt$, multiple), compoundCount));
                break;
            case UNLOCK_CONC_REGION_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5ConcUnLockDescTxt2$));
                break;
            case LOCK_CONC_REGION_COMPOUNDS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5ConcLockDescTxt3$));
                break;
            case UNLOCK_REGION_CLUSTERS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5TransfUnLockDescTxt3$));
                break;
            case LOCK_REGION_CLUSTERS:
                message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.batchEditWiz5TransfLockDescTxt3$));
                break;
            case UNLOCK_SELECTED_CLUSTERS:
                // Falls back to compound wording when no clusters are chosen. Example: 0 clusters
                // and 2 compounds gives the compound message with multiple true.
                if(!config.getChosenClusters().isEmpty()) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5TransfUnLockDescTxt$, multipleClusters), clusterCount));
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5TransfUnLockDescTxt2$, multiple), compoundCount));
                }
                break;
            case LOCK_SELECTED_CLUSTERS:
                if(!config.getChosenClusters().isEmpty()) {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5TransfLockDescTxt$, multipleClusters), clusterCount));
                } else {
                    message = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.printf(Messages.pluralize(Messages.batchEditWiz5TransfLockDescTxt2$, multiple), compoundCount));
                }
                break;
        }

        // The footer is added for every operation except these two. ERETIC_CORRECTION_FACTOR gets
        // no file line or finish text, and CHEM_SHIFT_EXTRACTION already built its own. Exactly
        // one file gives a false plural flag, and so does zero.
        if(op != Operation.ERETIC_CORRECTION_FACTOR && op != Operation.CHEM_SHIFT_EXTRACTION) {
            int numFiles = config.getCnxFiles().size();
            message += "\n"
                    + Messages.printf(Messages.pluralize(Messages.batchEditWiz5FilesDescTxt$, numFiles > 1), numFiles)
                    + "\n"
                    + Messages.batchEditWiz5FinishDescTxt$;
        }

        // setAll replaces all previous children, so repeated refreshes never stack old summaries.
        // The message, including its bracketed spans, is handed to TextFlowFactory.parse to build
        // the nodes.
        summaryText.getChildren().setAll(TextFlowFactory.parse(message));
    }

}
