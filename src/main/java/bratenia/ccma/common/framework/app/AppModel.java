package bratenia.ccma.common.framework.app;

/**
 * The application's model.
 */
public interface AppModel
{
}
