package bratenia.utils.expression;

/**
 * Thrown when an expression cannot be evaluated: a variable without a value or an unknown function.
 */
public class ExpressionException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of evaluate must handle a failed evaluation.
     */
    public ExpressionException(String message)
    {
        super(message);
    }
}
