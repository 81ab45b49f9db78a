package bratenia.ccma.application.launch.input;

import java.nio.file.Path;

/**
 * Opens a module with a document file.
 */
public final class DocumentLaunchInput implements LaunchInput
{
    private final Path path;

    /**
     * ModuleManager creates this only when a file was named.
     */
    public DocumentLaunchInput(Path path)
    {
        this.path = path;
    }

    public Path getPath()
    {
        return path;
    }
}
