package bratenia.ccma.ph.csi;

import bratenia.ccma.ph.data.expression.ExpressionFunctions;
import bratenia.ccma.ph.model.common.Identifiable;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.expression.Expression;
import bratenia.utils.Equality;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Arrays;

/**
 * This class represents one chemical shift indicator (CSI). The phExpression gives the position of the
 * CSI peak as a function of pH. The expression and the correctionExpression combine pH, freq, pphz and ppsw
 * and are used when evaluating lineshapes; the correctionExpression is scaled by the ratio of references.
 */
public class Csi implements Identifiable {

    private final String name;
    private final Classification reference;
    private final Expression phExpression;
    private final Expression expression;
    private final Expression correctionExpression;
    private final boolean flagged;

    /**
     * Constructor.  Note that this is package private - use the CsiRegistry to construct
     * Csis.
     *
     * @param name a name for this CSI (Max of 30 characters).
     * @param reference a CSI reference classification; cannot be null
     * @param phExpression The expression for the frequency translation of PH; may only use "ph".
     * @param correctionExpression expression combining pH, freq, ppsw and pphz that is scaled by the reference;
     * cannot be null.
     * @param expression an expression combining pH, freq, ppsw and pphz; cannot be null.
     * @param flagged a flag stored with the CSI.
     */
    Csi(final String name, final Classification reference, final Expression phExpression, final Expression correctionExpression
        , final Expression expression, final boolean flagged) {

        Preconditions.checkArgument(!Strings2.isNullOrEmpty(name));
        Preconditions.checkNotNull(reference);
        Preconditions.checkArgument(!reference.isUnknown());
        // A zero reference is rejected because evaluateWithReference and evaluateFullWithReference
        // divide by it.
        Preconditions.checkArgument(!reference.isZero());
        Preconditions.checkNotNull(phExpression);
        Preconditions.checkNotNull(correctionExpression);
        Preconditions.checkNotNull(expression);
        ExpressionFunctions.register();
        // Each set difference must be empty, so a variable beyond the allowed names fails with
        // IllegalArgumentException. The pH expression may use only "ph"; the other two may use
        // "ph", "freq", "pphz" and "ppsw".
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(phExpression.getVariables())), Sets.newHashSet(new String[] {"ph"})).size() == 0);
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(expression.getVariables())), Sets.newHashSet(new String[] {"ph", "freq", "pphz", "ppsw"})).size() == 0);
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(correctionExpression.getVariables())), Sets.newHashSet(new String[] {"ph", "freq", "pphz", "ppsw"})).size() == 0);

        // Names longer than 30 characters are cut here. equals, hashCode and getIdentifier all see
        // the cut name, so two CSIs that differ only after the 30th character, and match in every
        // other field, are equal.
        this.name = Strings2.truncate(name, 30, false);
        this.reference = reference;
        this.phExpression = phExpression;
        this.correctionExpression = correctionExpression;
        this.expression = expression;
        this.flagged = flagged;
    }

    public String getName() {
        return this.name;
    }

    /** @see #Csi(String, Classification, Expression, Expression, Expression, boolean) */
    public Classification getReference() {
        return this.reference;
    }

    /**
     * Evaluate the pH expression with the given pH value.  This will compute the frequency position
     * corresponding to a pH.
     */
    public double evaluatePh(final PHValue pHValue) {
        Preconditions.checkNotNull(pHValue);
        try {
            // Evaluation is serialized on this instance; the same lock guards evaluateAtFreq and
            // evaluateFull.
            synchronized (this) {
                return this.phExpression.evaluate("ph", pHValue.getValue());
            }
        } catch (final ExpressionException e) {
            // should never happen
            Log.log("this should never happen, Bad CSI Expression! here with PHValue is " + pHValue.format());
            // The failure is logged with the pH and rethrown unchecked, so callers need not handle
            // ExpressionException.
            throw new RuntimeException("Bad CSI Expression! (L)", e);
        }
    }

    /**
     * Evaluate the CSI expression at the given frequency and ph.
     */
    public double evaluateAtFreq(final PHValue pHValue, final double freq) {
        Preconditions.checkNotNull(pHValue);
        try {
            synchronized (this) {
                // Only ph and freq are bound here; evaluateFull also binds pphz and ppsw.
                return this.expression.evaluate("ph", pHValue.getValue(), "freq", freq);
            }
        } catch (final ExpressionException e) {
            throw new RuntimeException("Bad CSI Expression (W)!", e);
        }
    }

    /**
     * Evaluate the CSI expression at the given frequency and ph with the given pphz and ppsw values.
     */
    public double evaluateFull(final PHValue pHValue, final double freq, final double refHz, final double refPpm) {
        Preconditions.checkNotNull(pHValue);
        try {
            synchronized (this) {
                return this.expression.evaluate("ph", pHValue.getValue(), "freq", freq, "pphz", refHz, "ppsw", refPpm);
            }
        } catch (final ExpressionException e) {
            Log.log("bad expression!: " + this.expression.toString());
            throw new RuntimeException("Bad CSI Expression (W)!", e);
        }

    }

    /**
     * Evaluate the correction expression at the given frequency and pH, scaled by the given reference
     * relative to the reference of the csi. If no reference is given it uses the reference of the csi.
     */
    public double evaluateWithReference(final PHValue pHValue, final double freq, final Classification refClass1) {
        // A null reference falls back to this CSI's own reference, which makes the scale factor
        // exactly 1.
        final Classification refClass = (refClass1 == null) ? this.getReference() : refClass1;
        Preconditions.checkNotNull(pHValue);
        // Only the given reference is checked here; this CSI's own reference was already checked
        // in the constructor.
        Preconditions.checkArgument(!refClass.isUnknown());
        try {
            // The correction is scaled by the ratio of references. For example, a given reference
            // of 10.0 over this CSI's 0.5 multiplies the result by 20.
            return (refClass.getValue() / this.reference.getValue())
                    * this.correctionExpression.evaluate("ph", pHValue.getValue(), "freq", freq);
        } catch (final ExpressionException e) {
            throw new RuntimeException("Bad CSI Expression (W)!", e);
        }
    }

    /**
     * Evaluate the correction expression at the given frequency, pH, pphz and ppsw, scaled by the given reference
     * relative to the reference of the csi. If no reference is given it uses the reference of the csi.
     */
    public double evaluateFullWithReference(final PHValue pHValue, final double freq, final Classification refClass1
            , final double refHz, final double refPpm) {
        final Classification refClass = (refClass1 == null) ? this.getReference() : refClass1;
        Preconditions.checkNotNull(pHValue);
        Preconditions.checkArgument(!refClass.isUnknown());
        try {
            return (refClass.getValue() / this.reference.getValue())
                    * this.correctionExpression.evaluate("ph", pHValue.getValue(), "freq", freq, "pphz", refHz, "ppsw", refPpm);
        } catch (final ExpressionException e) {
            throw new RuntimeException("Bad CSI Expression (W)!", e);
        }
    }

    /** @see #Csi(String, Classification, Expression, Expression, Expression, boolean) */
    public Expression getPhExpression() {
        return this.phExpression;
    }

    /**
     * Create a copy of the CSI with a new pH expression.
     */
    public Csi withPhExpression(final Expression pHExpression) {
        // Goes through the constructor, so the new expression is checked against the same allowed
        // variables and may throw IllegalArgumentException.
        return new Csi(this.name, this.reference, pHExpression, this.correctionExpression, this.expression
                , this.flagged);
    }

    /** @see #Csi(String, Classification, Expression, Expression, Expression, boolean) */
    public Expression getCorrectionExpression() {
        return this.correctionExpression;
    }

    /** Create a copy of the CSI with a new correction expression. */
    public Csi withCorrectionExpression(final Expression correctionExpression) {
        return new Csi(this.name, this.reference, this.phExpression, correctionExpression, this.expression
                , this.flagged);
    }

    /** @see #Csi(String, Classification, Expression, Expression, Expression, boolean) */
    public Expression getExpression() {
        return this.expression;
    }

    /** Create a copy of the CSI with a new expression. */
    public Csi withExpression(final Expression expression) {
        return new Csi(this.name, this.reference, this.phExpression, this.correctionExpression, expression
                , this.flagged);
    }

    /** @see #Csi(String, Classification, Expression, Expression, Expression, boolean) */
    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public String toString() {
        return "[CSI: " + this.name + "]";
    }

    @Override
    public String getIdentifier() {
        return this.name;
    }

    @Override
    public boolean equals(final Object obj) {
    	boolean result = false;
    	if (obj instanceof Csi) {
    		final Csi o = (Csi) obj;
        	// Compares every field, including the truncated name and the flag.
        	result = Equality.equal(o.name, this.name) && Equality.equal(o.reference, this.reference)
                    && Equality.equal(o.phExpression, this.phExpression)
                    && Equality.equal(o.correctionExpression, this.correctionExpression)
                    && Equality.equal(o.expression, this.expression) && o.flagged == this.flagged;
    	}
        return result;
    }

    @Override
    public int hashCode() {
        // Sum of the field hashes, with the flag adding 13 when false. CsiRegistry.keyOf uses this
        // value as a saved key, so changing it changes stored keys.
        return this.name.hashCode() + this.reference.hashCode() + this.phExpression.hashCode()
                + this.correctionExpression.hashCode() + this.expression.hashCode() + (this.flagged ? 0 : 13);
    }
}
