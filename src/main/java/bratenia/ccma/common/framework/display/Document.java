package bratenia.ccma.common.framework.display;

/**
 * The document an application edits.
 */
public interface Document
{
}
