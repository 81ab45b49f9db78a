package bratenia.ccma.restraints.io;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.core.editor.document.SaveTask;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.ui.files.FileChooserHelper;
import bratenia.utils.PlatformDetector;
import bratenia.utils.checks.Checks;
import bratenia.utils.io.PathUtils;

import java.nio.file.Path;

/**
 * Saves a copy of the restraints profile to an XFT file.
 */
public class SaveRestraintsTask extends SaveTask
{
	public SaveRestraintsTask(AutofitResEditor profiler, boolean interactive)
	{
		super(profiler, interactive);
	}

	@Override
	protected AutofitResEditor getProfiler()
	{
		return (AutofitResEditor)super.getProfiler();
	}

	@Override
	protected FileChooserHelper createFileChooser(Path path)
	{
		FileChooserHelper fileChooser = new FileChooserHelper(getProfiler().getWindow());
		fileChooser.setTitle(ResEditorMessages.saveRestraintsFileChooserTitle$);
		fileChooser.getExtensionFilters().add(FileChooserHelper.XFT_FILTER);
		fileChooser.setSelectedFilter(FileChooserHelper.XFT_FILTER);
		
		if (PlatformDetector.isMac())
		{
			fileChooser.setInitialFileName(PathUtils.getFileName(path));
		}
		return fileChooser;
	}

	@Override
	protected void prepare()
	{
		super.prepare();
	}

	@Override
	protected Path getPath()
	{
		return super.getPath();
	}
	
	@Override
	protected boolean save(Path path)
	{
		Checks.checkThread(false);
		
		MetaProfile profile = getProfiler().getModel().getProfile();
		MetaProfile copy = new MetaProfile(profile);		
		return new XftFile().write(copy, path);
	}

	@Override
	protected String getProgressText()
	{
		return ResEditorMessages.saveRestraintDelayDialogText$;
	}

	@Override
	protected LicenseFeature getRequiredFeature()
	{
		return null;
	}

}
