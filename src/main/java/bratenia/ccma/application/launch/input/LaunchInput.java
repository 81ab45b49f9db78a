package bratenia.ccma.application.launch.input;

/**
 * What a module is opened with.
 */
public interface LaunchInput
{
}
