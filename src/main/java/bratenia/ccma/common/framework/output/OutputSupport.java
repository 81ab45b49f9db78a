package bratenia.ccma.common.framework.output;

/**
 * The controller part that writes the application's output.
 */
public interface OutputSupport
{
}
