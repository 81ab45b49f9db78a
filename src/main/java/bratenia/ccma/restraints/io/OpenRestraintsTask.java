package bratenia.ccma.restraints.io;

import bratenia.ccma.application.tasks.options.TaskOptions;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.common.editor.tasks.Editor;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.document.OpenTask;
import bratenia.ccma.common.editor.tasks.TaskResult;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.ui.files.FileChooserHelper;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.SortedMap;

public class OpenRestraintsTask extends OpenTask
{
	public static OpenRestraintsTask create(AutofitResEditor profiler)
	{
		Preconditions.checkNotNull(profiler);
		return new OpenRestraintsTask(profiler, new TaskOptions(ImmutableMap.of("new.restaints", Boolean.valueOf(true))));
	}
	
	public OpenRestraintsTask(Editor profiler, TaskOptions config)
	{
		super(profiler, config);
	}

	@Override
	protected FileChooserHelper createFileChooser()
	{
		FileChooserHelper fileChooser = new FileChooserHelper(getProfiler().getWindow());
		fileChooser.setTitle(ResEditorMessages.openRestraintsFileChooserTitle$);
		fileChooser.getExtensionFilters().addAll(FileChooserHelper.XFT_FILTER, FileChooserHelper.TSV_FILTER);
		fileChooser.setSelectedFilter(FileChooserHelper.XFT_FILTER);
		return fileChooser;
	}

	@Override
	protected void promptToSave()
	{
		if (! getProfiler().getModel().isEmpty())
		{
			super.promptToSave();
		}
	}

	@Override
	protected Task createClearTask()
	{
		return new ClearRestraintsTask(getProfiler(), false);
	}

	@Override
	protected String getProgressText()
	{
		return getConfig().isNew()  ? null : ResEditorMessages.openRestraintDelayDialogText$;
	}

	@Override
	protected Task createSaveTask()
	{
		return new SaveRestraintsTask(getProfiler(), false);
	}

	@Override
	protected Path getPath()
	{
		return getConfig().isNew() ? defaultPath : super.getPath();
	}
	
	@Override
	protected TaskResult load(Path path)
	{
		TaskResult status = TaskResult.FAILURE;
		ProfileSession model = getProfiler().getModel();
		
		if (getConfig().isNew())
		{
			model.reset();
			status = TaskResult.SUCCESS;
		}
		else
		{
			Log.debug("reading " + path);
			MetaProfile profile = new MetaProfile();
			if (PathUtils.getExtension(path).equalsIgnoreCase(FileType.XFT.getExtension()))
			{
				profile = new XftFile().read(path);
				if (profile != null)
				{
					status = TaskResult.SUCCESS;
				}
			}
			else if (PathUtils.getExtension(path).equalsIgnoreCase(FileType.TSV.getExtension()))
			{
				SortedMap values = Profile.readTsv(path, null, null);
				if (values != null)
				{
					profile.setEntries(values);
					status = TaskResult.SUCCESS;
				}
			}

			if (status == TaskResult.SUCCESS)
			{
				model.setProfile(profile);
			}
		}
		return status;
	}

	@Override
	protected void afterLoad(Path path)
	{
		TaskOptions config = getConfig();
		
		if (config.isNew())
		{
			EditorModelBase model = getProfiler().getModel();
			model.setDirty(false);
			model.setFileBacked(false);
			model.setDirty(false);
		}
		else
		{
			super.afterLoad(path);
		}
	}

	@Override
	protected TaskOptions getConfig()
	{
		return (TaskOptions)super.getConfig();
	}

	@Override
	protected AutofitResEditor getProfiler()
	{
		return (AutofitResEditor)super.getProfiler();
	}
}
