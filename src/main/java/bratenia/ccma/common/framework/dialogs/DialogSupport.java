package bratenia.ccma.common.framework.dialogs;

/**
 * The controller part that opens the application's dialogs.
 */
public interface DialogSupport
{
}
