/*
 * Immutable complex number; scale, multiply and divide each return a new value and leave both
 * operands unchanged.
 */
package bratenia.utils.math;

/**
 * An immutable complex number.
 */
public final class ComplexValue
{
    public static final ComplexValue ZERO = new ComplexValue(0, 0);

    private final double real;
    private final double imaginary;

    public ComplexValue(double real, double imaginary)
    {
        this.real = real;
        this.imaginary = imaginary;
    }

    public double getReal()
    {
        return real;
    }

    public double getImaginary()
    {
        return imaginary;
    }

    public double getMagnitude()
    {
        // hypot avoids the overflow that squaring large parts would cause.
        return Math.hypot(real, imaginary);
    }

    public ComplexValue scale(double factor)
    {
        return new ComplexValue(real * factor, imaginary * factor);
    }

    public ComplexValue multiply(ComplexValue other)
    {
        return new ComplexValue(real * other.real - imaginary * other.imaginary, real * other.imaginary + imaginary * other.real);
    }

    public ComplexValue divide(ComplexValue other)
    {
        double norm = other.real * other.real + other.imaginary * other.imaginary;
        // Multiplies by the conjugate and divides by the squared norm: (1+2i)/(3+4i) has norm 25,
        // giving (11+2i)/25 = 0.44+0.08i; dividing by ZERO gives NaN or infinity, not an
        // exception.
        return new ComplexValue((real * other.real + imaginary * other.imaginary) / norm, (imaginary * other.real - real * other.imaginary) / norm);
    }

    @Override
    public String toString()
    {
        return "(" + real + ", " + imaginary + ")";
    }
}
