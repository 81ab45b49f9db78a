/*
 * Background task that merges the results of a metaprofile file into the editor's current profile.
 * run first checks the license: if unlicensed, it shows a dialog and cancels. Otherwise it uses
 * presetPath, or else asks the user through a file chooser. importFrom then loads the file. If
 * loading yields a profile, it builds a new MetaProfile from the current one, puts the loaded
 * entries into it, installs it and marks the model dirty. A null path or a null load result
 * cancels the task. The session read at the start is closed in finally on every exit.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.editor.status.StatusBar;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.ui.dialog.session.Session;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.commands.CommandInvoker;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public class ImportMetaProfileTask extends BackgroundTask {
    private final AutofitResEditor editor;
    /**
     * Set to null by the only constructor, so the path always comes from chooseFile.
     */
    private final Path presetPath;

    public ImportMetaProfileTask(AutofitResEditor editor) {
        super(false, false);
        Preconditions.checkNotNull(editor);
        this.editor = editor;
        presetPath = null;
    }

    @Override
    public void run() {
        super.run();

        // Read before the try, so finally closes the session that was current when run started.
        final Session session = Session.current;
        try {
        	if(!Activation.getInstance().isLicensed()) {
        		FeatureDialogs.showUnlicensedFeature(this.editor.getWindow());
        		// Cancelling here skips the chooser. importFrom then receives null and cancels
        		// again.
        		setCancelled(true);
        	}
            Path metaProfilePath = null;
            if (!isCancelled()) {
                // Prefers specified path
                metaProfilePath = presetPath;
                if (metaProfilePath == null) {
                    metaProfilePath = chooseFile();
                }
            }
            // Called even after a cancel. Its null check turns a missing path into a no-op.
            importFrom(metaProfilePath);
        } finally {
            session.close();
        }
    }

    /** Merges the restraint windows of the metaprofile file into the document's, which is then changed. */
    private void importFrom(Path metaProfilePath) {
            if (metaProfilePath == null) {
                setCancelled(true);
            } else {
                final MetaProfileLoader metaProfileLoader = new MetaProfileLoader();
                final MetaProfile metaProfile = metaProfileLoader.load(metaProfilePath);
                if (metaProfile == null) {
                    setCancelled(true);
                } else {
                    // The loaded snapshot is put on top of a MetaProfile built from the current
                    // profile. The result replaces the model's profile only after both steps.
                    final MetaProfile newProfile = new MetaProfile(editor.getModel().getProfile());
                    newProfile.putAll(metaProfile.snapshot());
                    editor.getModel().setProfile(newProfile);
                    editor.getModel().setDirty(true);
                }
            }
    }

    private Path chooseFile() {
        final CommandInvoker invoker = editor.getInvoker();
        final StatusBar statusBar = editor.getStatusBar();
        // Needs the editor's invoker to be running this task. The assert is checked only when
        // assertions are enabled.
        assert invoker.isInvoking() : "run me with CommandInvoker!";
        Checks.checkThread(false);
        final FileChooser chooser = new FileChooser(editor.getLocation());
        chooser.setTitle(ProfilerMessages.importMetaProfileFileChooserTitle$);
        chooser.getFilters().add(FileChooser.META_PROFILE_FILTER);

        final Path path = chooser.showOpenDialog(editor.getWindow());
        // A null result from showOpenDialog means no file was picked: the task is cancelled, a
        // status message is shown, and null is returned to run.
        if (path == null) {
            // User cancelled file chooser without making a selection
            setCancelled(true);
            statusBar.showMessage(ProfilerMessages.importMetaProfileCancelledStatusBarText$);
        }

        return path;
    }

}
