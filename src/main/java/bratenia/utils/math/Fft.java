package bratenia.utils.math;

import com.google.common.base.Preconditions;

/**
 * In-place fast Fourier transform of complex arrays whose length is a power of two. The forward transform
 * uses the kernel e^(-2 pi i k n / N) without scaling; the inverse uses e^(+2 pi i k n / N) and divides by N,
 * so that one undoes the other.
 */
public final class Fft
{
    private Fft()
    {
    }

    public static void forward(ComplexValue[] data)
    {
        transform(data, -1);
    }

    public static void inverse(ComplexValue[] data)
    {
        transform(data, 1);
        double scale = 1.0 / data.length;
        for (int i = 0; i < data.length; i++)
            data[i] = data[i].scale(scale);
    }

    private static void transform(ComplexValue[] data, int sign)
    {
        final int n = data.length;
        // Other lengths throw IllegalArgumentException before anything is changed.
        Preconditions.checkArgument(VectorMath.isPowerOfTwo(n), "FFT length must be a power of two: %s", n);
        double[] re = new double[n], im = new double[n];
        // Copies in bit-reversed order: j counts like i with its bits reversed, carrying from the
        // top bit, so for n = 8, i = 1 goes to 4 and i = 3 to 6.
        for (int i = 0, j = 0; i < n; i++)
        {
            re[j] = data[i].getReal();
            im[j] = data[i].getImaginary();
            int bit = n >> 1;
            for (; bit > 0 && (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j |= bit;
        }
        // Butterfly stages of length 2, 4, ... n, each twiddle being e^(sign 2 pi i k / len).
        for (int len = 2; len <= n; len <<= 1)
        {
            double angle = sign * 2 * Math.PI / len;
            for (int start = 0; start < n; start += len)
                for (int k = 0; k < len / 2; k++)
                {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    // t is taken from b before a and b are overwritten.
                    double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
        }
        for (int i = 0; i < n; i++)
            data[i] = new ComplexValue(re[i], im[i]);
    }
}
