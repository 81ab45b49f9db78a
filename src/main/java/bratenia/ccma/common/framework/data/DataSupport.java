package bratenia.ccma.common.framework.data;

/**
 * The part holding the application's data.
 */
public interface DataSupport
{
}
