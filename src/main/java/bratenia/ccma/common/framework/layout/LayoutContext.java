package bratenia.ccma.common.framework.layout;

/**
 * The geometry by which an application lays out its view.
 */
public interface LayoutContext
{
}
