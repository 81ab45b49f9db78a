package bratenia.ccma.ph.model.common;

/**
 * Something known by a unique text identifier.
 */
public interface Identifiable
{
    /**
     * The text must tell this object apart from every other one.
     */
    String getIdentifier();
}
