package bratenia.ccma.common.framework.display;

/**
 * The state of what the application displays.
 */
public interface DisplayState
{
}
