/*
 * Opens a restraints profile from an XFT or TSV file, or starts an empty one when the task options
 * mark the document as new. For a new document no file is chosen and no delay text is shown. In
 * that case load resets the session, and finishLoad marks it clean with no source. Otherwise load
 * reads the file by its extension and copies the result into the session only on success. After a
 * TSV, the document source points at an XFT file of the same base name in the same folder.
 */
package bratenia.ccma.restraints.io;

import bratenia.ccma.application.tasks.options.TaskOptions;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.document.OpenTask;
import bratenia.ccma.core.editor.document.LoadResult;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.List;
import java.util.SortedMap;

public class OpenRestraintsTask extends OpenTask
{
	public static OpenRestraintsTask create(AutofitResEditor editor)
	{
		Preconditions.checkNotNull(editor);
		// The factory builds options with the single entry shown; the isNew() checks below choose
		// between the new-document and file branches.
		return new OpenRestraintsTask(editor, new TaskOptions(ImmutableMap.<String, Object>of("new.restaints", Boolean.valueOf(true))));
	}
	
	public OpenRestraintsTask(EditorModel editor, TaskOptions options)
	{
		super(editor, options);
	}

	@Override
	protected FileChooser createFileChooser()
	{
		FileChooser fileChooser = new FileChooser(getEditor().getLocation());
		fileChooser.setTitle(ResEditorMessages.openRestraintsFileChooserTitle$);
		fileChooser.getFilters().addAll(List.of(FileChooser.XFT_FILTER, FileChooser.TSV_FILTER));
		fileChooser.setFilter(FileChooser.XFT_FILTER);
		return fileChooser;
	}

	protected void promptToSave()
	{
		// An empty profile, with no active keys, has nothing to lose, so no save prompt is shown.
		if (! getEditor().getModel().isEmpty())
		{
			promptSave(this::createSaveTask);
		}
	}

	@Override
	protected Task createLoadTask()
	{
		return new ClearRestraintsTask(getEditor(), false);
	}

	@Override
	protected String getDelayDialogText()
	{
		return getOptions().isNew()  ? null : ResEditorMessages.openRestraintDelayDialogText$;
	}

	@Override
	protected Task createSaveTask()
	{
		return new SaveRestraintsTask(getEditor(), false);
	}

	@Override
	protected Path chooseFile()
	{
		return getOptions().isNew() ? NEW_DOCUMENT_PATH : super.chooseFile();
	}
	
	@Override
	protected LoadResult load(Path path)
	{
		LoadResult status = LoadResult.FAILURE;
		ProfileSession model = getEditor().getModel();
		
		if (getOptions().isNew())
		{
			model.reset();
			status = LoadResult.SUCCESS;
		}
		else
		{
			Log.debug("reading " + path);
			MetaProfile profile = new MetaProfile();
			// Extensions compare case-insensitively; a file that is neither XFT nor TSV keeps
			// status FAILURE and leaves the session unchanged.
			if (PathUtils.getExtension(path).equalsIgnoreCase(FileType.XFT.getExtension()))
			{
				profile = new XftFile().read(path);
				// A null read counts as failure, so the session keeps its current profile.
				if (profile != null)
				{
					status = LoadResult.SUCCESS;
				}
			}
			else if (PathUtils.getExtension(path).equalsIgnoreCase(FileType.TSV.getExtension()))
			{
				SortedMap values = Profile.readTsv(path, null, null);
				if (values != null)
				{
					// The TSV values fill a fresh empty profile, so nothing from the session's
					// current profile is carried over.
					profile.replaceAll(values);
					status = LoadResult.SUCCESS;
				}
			}

			if (status == LoadResult.SUCCESS)
			{
				// setProfile copies into the session's existing profile and fires a METAPPROFILE
				// change, so code holding getProfile() sees the new data.
				model.setProfile(profile);
			}
		}
		return status;
	}

	@Override
	protected void finishLoad(Path path)
	{
		TaskOptions options = getOptions();
		
		if (options.isNew())
		{
			EditorModelBase model = getEditor().getModel();
			model.setDirty(false);
			model.setDocumentSource(null);
			model.setDirty(false);
		}
		else
		{
			// The base handling runs first; for a TSV the source set below then takes effect.
			super.finishLoad(path);
			if (PathUtils.getExtension(path).equalsIgnoreCase(FileType.TSV.getExtension()))
			{
				// a .tsv is only read: the document's file is an .xft of the same name, not yet saved, so Save asks for it
				getEditor().getModel().setDocumentSource(new EditorModelBase.Source(path.toAbsolutePath()
					.resolveSibling(PathUtils.stripExtension(path).getFileName() + FileType.XFT.getExtension()), false));
			}
		}
	}

	protected TaskOptions getOptions()
	{
		return (TaskOptions)super.getTaskOptions();
	}

	protected AutofitResEditor getEditor()
	{
		return (AutofitResEditor)super.getEditorModel();
	}
}
