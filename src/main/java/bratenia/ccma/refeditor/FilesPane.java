/*
 * Adapts the shared files pane to reference card files. It filters listed paths with a matcher
 * built from the XMC file pattern and turns a selected path into either an open task or a file
 * handle, each wrapping the path in a new RefCardFile.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.files.FileHandle;
import bratenia.ccma.application.files.handles.RefCardFileHandle;
import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.core.editor.base.EditorTask;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.ccma.core.editor.component.AbstractFilesPane;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.ccma.i.refcards.undo.file.OpenRefCardTask;
import bratenia.utils.files.FilePatternMatcher;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * Controller for the files pane.
 */
final class FilesPane
        extends AbstractFilesPane {
    /**
     * Static, so every files pane shares one matcher built once from the XMC pattern.
     */
    private static final PathMatcher matcher = new FilePatternMatcher(FileType.XMC
            .getPattern());

    FilesPane(RefEditor refEditor)
    {
        // The string is the key under which the base pane keeps its last directory, separate from
        // other editors' keys.
        super(refEditor, "refeditor.filespane.lastdir");
    }

    /*
     * Editor access and overrides
     */

    protected RefEditor getEditor()
    {
        // Must call super.getOwner(): getOwner is overridden below to return this method, so
        // calling it without super here would recurse without end.
        return (RefEditor) super.getOwner();
    }

    @Override
    protected PathMatcher getPathMatcher()
    {
        return matcher;
    }

    /*
     * Template Methods
     */

    @Override
    protected EditorTask createOpenTask(Path selectedPath)
    {
        // Selecting a file opens it through the same OpenRefCardTask used by the Open action and
        // the recent files menu.
        return new OpenRefCardTask(getEditor(), new RefCardFile(selectedPath));
    }

    @Override
    protected FileHandle createFileHandle(Path selectedPath)
    {
        return new RefCardFileHandle(new RefCardFile(selectedPath));
    }

    @Override
    protected AbstractEditor getOwner()
    {
        return getEditor();
    }
}
