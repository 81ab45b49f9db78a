package bratenia.ccma.common.framework.views;

/**
 * The model shown in the application's views.
 */
public interface ViewModel
{
}
