/*
 * Writes the session's restraints profile to an XFT file. The chooser offers only the XFT filter,
 * and on macOS it preselects the current path without its extension. write hands XftFile a profile
 * built from the session's, and the result of that write is the task's success.
 */
package bratenia.ccma.restraints.io;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.core.editor.document.SaveTask;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.utils.PlatformDetector;
import bratenia.utils.checks.Checks;
import bratenia.utils.io.PathUtils;

import java.nio.file.Path;

/**
 * Saves a copy of the restraints profile to an XFT file.
 */
public class SaveRestraintsTask extends SaveTask
{
	public SaveRestraintsTask(AutofitResEditor editor, boolean saveAs)
	{
		super(editor, saveAs);
	}

	protected AutofitResEditor getEditor()
	{
		return (AutofitResEditor)super.getEditorModel();
	}

	@Override
	protected FileChooser createFileChooser(Path path)
	{
		FileChooser fileChooser = new FileChooser(getEditor().getLocation());
		fileChooser.setTitle(ResEditorMessages.saveRestraintsFileChooserTitle$);
		fileChooser.getFilters().add(FileChooser.XFT_FILTER);
		fileChooser.setFilter(FileChooser.XFT_FILTER);
		
		if (PlatformDetector.isMac())
		{
			fileChooser.setSelectedFile(PathUtils.stripExtension(path));
		}
		return fileChooser;
	}

	@Override
	protected void beforeSave()
	{
		super.beforeSave();
	}

	@Override
	protected Path chooseFile()
	{
		return super.chooseFile();
	}
	
	@Override
	protected boolean write(Path path)
	{
		// Checks.checkThread is called before the profile is read.
		Checks.checkThread(false);
		
		MetaProfile profile = getEditor().getModel().getProfile();
		// The file is written from a new MetaProfile built from the session's profile, not from
		// the session's own instance, which setProfile updates in place.
		MetaProfile copy = new MetaProfile(profile);		
		return new XftFile().write(copy, path);
	}

	@Override
	protected String getDelayDialogText()
	{
		return ResEditorMessages.saveRestraintDelayDialogText$;
	}

	@Override
	protected LicenseFeature getRequiredFeature()
	{
		// No license feature is required to save.
		return null;
	}

}
