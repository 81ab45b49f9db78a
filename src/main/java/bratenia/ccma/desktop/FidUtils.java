package bratenia.ccma.desktop;

import bratenia.ccma.core.model.spectrum.Converter;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.Fft;
import bratenia.utils.math.VectorMath;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Provides utility functions for FID data
 */
public final class FidUtils {

   /**
    * Private constructor
    */
   private FidUtils() {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns a synthetic complex FID vector from a {@link Spectrum}'s real vector
    *
    * @param spectralReals real vector
    * @param forward the forward transform direction
    * @return a complex time domain representation of the given spectrum
    */
   public final static ComplexValue[] toFid( final double[] spectralReals, final boolean forward )
   {
      Preconditions.checkArgument( spectralReals != null );
      final int n = spectralReals.length;

      final ComplexValue[] fid = new ComplexValue[ n ];

      // Spectrum values become the real parts
      for( int i = 0; i < n; ++i ) {
         fid[ i ] = new ComplexValue( spectralReals[ i ], 0.0  );
      }

      Fft.forward( fid );

      double factor;
      final int half = n / 2;

      // Index 0 and index n/2 are kept, indices above n/2 are doubled, and 1 to n/2 - 1 are
      // zeroed. For n = 8: 5, 6 and 7 are doubled and 1, 2 and 3 are zeroed. Each index is
      // independent, so the loop direction does not matter.
      for( int i = n - 1; i >= 0; --i ) {
         if( (half == i) || (0 == i) ) {
            // Do nothing
         }
         else if( i > half ) {
            factor = 2.00d;
            fid[ i ] = fid[ i ].scale( factor );
         }
         else {
            // Zero it
            fid[ i ] = ComplexValue.ZERO;
         }
      }

      Fft.inverse( fid );

      // Backward direction: the real part becomes the negated imaginary part of the filtered
      // signal, and the imaginary part holds the original spectrum value.
      if( !forward ) {
         double conjugate;
         for( int i = 0; i < n; ++i ) {
            conjugate = fid[ i ].getImaginary() * (-1.0);
            fid[ i ] = new ComplexValue( conjugate, spectralReals[ i ] );
         }
      }

      return fid;
   }


   /**
    * Populates the two given arrays with spectrum-derived values from the given fid
    *
    * @param fid inbound FID array from which to derive spectrum values
    * @param mungeFidAllowed fid array will be modified during processing if this is true
    * @param spectralReals outbound array of spectral reals
    * @param spectralImags outbound array of spectral imaginaries
    */
   public final static void fillFromFid( final ComplexValue[] fid, final boolean mungeFidAllowed,
      final double[] spectralReals, final double[] spectralImags )
   {
      Preconditions.checkArgument( fid != null );
      Preconditions.checkArgument( fid.length >= 2 );
      Preconditions.checkArgument( spectralReals != null );
      Preconditions.checkArgument( spectralImags != null );
      final int numPts = fid.length;
      if( spectralReals.length != numPts || spectralImags.length != numPts ) {
         throw new IllegalArgumentException( "Phase component lengths do not match FID" );
      }
      Checks.checkThread( false );
      ComplexValue[] fidWorkArea = fid;
      // Fft.forward works in place, so unless the caller allows it, a copy of the element
      // references is transformed instead.
      if( !mungeFidAllowed ) {
         fidWorkArea = new ComplexValue[ fid.length ];
         System.arraycopy( fid, 0, fidWorkArea, 0, fid.length );
      }

      Fft.forward( fidWorkArea );

      ComplexValue swap;
      // With odd length the middle element stays where it is.
      for( int i = 0,  half = fidWorkArea.length / 2; i < half; ++i ) {
         swap = fidWorkArea[ i ];
         fidWorkArea[ i ] = fidWorkArea[ numPts - 1 - i ];
         fidWorkArea[ numPts - 1 - i ] = swap;
      }
      int spectrumIndex;
      for( int i = 0; i < fidWorkArea.length; ++i ) {
         // Together with the reversal above, FFT bin k lands at index (n/2 - k) mod n, putting
         // zero frequency in the middle. For n = 8: bin 0 goes to 4, bin 1 to 3, bin 4 to 0, bin 7
         // to 5.
         spectrumIndex = (( i + (fidWorkArea.length / 2) + 1) % numPts);
         spectralReals[ spectrumIndex ] = fidWorkArea[ i ].getReal();
         spectralImags[ spectrumIndex ] = fidWorkArea[ i ].getImaginary();
      }
   }


   /**
    * Applies the given phase correction settings to the complex vector, writing the corrected values to interleaved
    *
    * @param phase non-null
    * @param reals non-null
    * @param imags non-null
    * @param interleaved non-null, equal to the reals array length
    */
   public final static void applyPhaseCorrection( final Phase phase,
      final double[] reals, final double[] imags,
      final double[] interleaved )
   {
      Preconditions.checkArgument( reals != null );
      Preconditions.checkArgument( imags != null );
      Preconditions.checkArgument( interleaved != null );
      Preconditions.checkArgument( interleaved.length == reals.length );

      final int pivot = interleaved.length - 1;
      final int numPts = interleaved.length;
      final double theta0 = phase.getZeroOrder();
      double theta;
      final double theta1 = phase.getFirstOrder();
      double  omniValue,
              cosTheta,
              sinTheta;

      for( int j = 0; j < numPts; ++j ) {
         // The first-order term scales with distance from the last point: for n = 4 and theta1 = 1
         // it is 0.75 at j = 0 and 0 at j = 3. Angles are in radians. imags must be at least as
         // long as reals.
         theta = theta0 + (theta1 * Math.abs( j - pivot ) / numPts);
         cosTheta = Math.cos( theta );
         sinTheta = Math.sin( theta );
         omniValue = (reals[ j ] * cosTheta) + (imags[ j ] * sinTheta);
         interleaved[ j ] = omniValue;
      }
   }


   /**
    * Computes and phase corrects the given value from the given complex vector
    *
    * @param phase non-null
    * @param reals non-null
    * @param imags non-null
    * @param idx 0-based index of the value in reals[] to be corrected
    */
   public final static double phaseCorrectedValue( final Phase phase,
      final double[] reals, final double[] imags, final int idx )
   {
      // Uses the same formula as applyPhaseCorrection, so it matches the corresponding element of
      // the full array.
      final int j = idx;
      final int pivot = reals.length - 1;

      final double theta0 = phase.getZeroOrder();
      final double theta1 = phase.getFirstOrder();

      final double absJ_aPivot = Math.abs( j - pivot );
      final double absJ_aPivot_theta1 = (theta1 * absJ_aPivot);
      final double p = absJ_aPivot_theta1 /  reals.length;
      final double theta = theta0 + p;
      final double cosTheta = Math.cos( theta );
      final double sinTheta = Math.sin( theta );
      final double omniValue = (reals[ j ] * cosTheta) + (imags[ j ] * sinTheta);

      return omniValue;
   }


   /**
    * Converts complex FID to a phase corrected spectrum.
    *
    * @param fid non-null array of FID members, at least two long
    * @return reference to array which holds the calculated spectrum
    */
   public final static double[] phaseCorrect( final ComplexValue[] fid ) {
      Preconditions.checkArgument( fid != null );
      Preconditions.checkArgument( fid.length >= 2 );
      final double[] fidinr = new double[ fid.length ];
      final double[] fidini = new double[ fid.length ];
      final double[] spcTmp = new double[ fid.length ];
      fillFromFid( fid, false, fidinr, fidini );
      // Uses a new Phase's default settings. fillFromFid works on a copy, so the caller's fid is
      // left unchanged.
      final Phase phaseTmp = new Phase();
      applyPhaseCorrection( phaseTmp, fidinr, fidini, spcTmp );
      return spcTmp;
   }




   /**
    * Populates the given model's state from spectralReals
    * <ul><li>Models spectrumReals
    * <li>Associates fid to series model
    * <li>Clears the tag</ul>
    *
    * @param model non-null, model to populate with calculated details
    * @param spectrumReals non-null, assumed uncorrected
    */
   public static void populateFidModel( final Spectrum model, final double[] spectrumReals ) {
      model.setData( spectrumReals );
      model.setFid( Converter.fromFid( fidFromSpectrum( spectrumReals ) ) );
      model.setTag( null );
      model.update( true, true );
   }


   /**
    * Returns a fid associated with the given spectrum array.
    *
    * @param spectrum non-null
    * @return non-null
    */
   public final static ComplexValue[] fidFromSpectrum( final double[] spectrum ) {
      Preconditions.checkArgument( spectrum != null );
      Preconditions.checkArgument( spectrum.length >= 2 );
      ComplexValue[] fidData;
      final int totalSize = spectrum.length;
      final boolean forward = true;
      final double[] reversedSignal = new double[ spectrum.length ];
      final int half = spectrum.length / 2;
      // This and the reversal below undo fillFromFid's ordering: index k ends up holding
      // spectrum[(n/2 - k) mod n], which is bin k again. For n = 8, index 0 takes spectrum[4] and
      // index 1 takes spectrum[3].
      for( int i = 0; i < spectrum.length; ++i ) {
         reversedSignal[ i ] = spectrum[ (i + half + 1) % totalSize ];
      }
      for( int i = 0; i < half; ++i ) {
         final double tmp = reversedSignal[ i ];
         reversedSignal[ i ] = reversedSignal[ spectrum.length - 1 - i ];
         reversedSignal[ spectrum.length - 1 - i ] = tmp;
      }
      fidData = toFid( reversedSignal, forward );
      // The vector from toFid gets one more inverse transform to become time-domain data.
      Fft.inverse( fidData );
      assert !isReversed( fidData ) : "generated ill formed fid";
      return fidData;
   }


   /**
    * @param fid non-null
    * @return true if the first half of array shows less deviation than second half; false otherwise
    */
   public final static boolean isReversed( final ComplexValue[] fid ) {
      Preconditions.checkArgument( fid != null );
      Preconditions.checkArgument( fid.length >= 2 );
      final int half = fid.length / 2;
      final double x[] = new double[ half ];
      final double y[] = new double[ half ];
      for( int i = 0; i < half; ++i ) {
         x[ i ] = fid[ i ].getReal();
         y[ i ] = fid[ half + i ].getReal();
      }
      final double xStdDev = VectorMath.standardDeviation( x, 0, half - 1 );
      final double yStdDev = VectorMath.standardDeviation( y, 0, half - 1 );
      // A larger spread in the second half marks the signal as reversed. With odd length the last
      // point is ignored.
      final boolean reversed = xStdDev < yStdDev;
      return reversed;
   }


   /**
    * Returns true if the given array appears decayed. Heuristic approach:
    * <ul><li>If the fid is reversed, a reversed copy is examined
    * <li>If the second half averages zero or is more than 10000 times smaller than the first half,
    * points up to 150 times that average are skipped and the search from the right starts at the middle
    * <li>The first and last points above the threshold are located from each end
    * <li>Sampling 10% of the total points at each of them:
    * <ul><li>decayed = ratio of the late average to the early average < 0.05 (5%)</ul></ul>
    *
    * @param fid complex array to be processed
    * @return true if the tail end of the data averages under 5% of the beginning of the sampling; false otherwise
    * @see #isReversed(ComplexValue[]) for details on reversed
    */
   public final static boolean isDecayed( final ComplexValue[] fid ) {
      Preconditions.checkArgument( fid != null);
      Preconditions.checkArgument( fid.length >= 128 );

      final double errorBand = .05;
      final boolean useLastPortion = isReversed( fid ); // useLastPortion if reversed
      final ComplexValue[] fidTmp;
      // Reversed data is walked back to front so decay is always measured left to right.
      if( useLastPortion ) {
         fidTmp = new ComplexValue[ fid.length ];
         for( int i = 0; i < fidTmp.length; ++i ) {
            fidTmp[ i ] = fid[ fid.length - 1 - i ]; // reverse array
         }
      } else {
         fidTmp = fid;
      }
      // For the minimum of 128 points this gives windows of 13 points.
      final int mSize = (int)Math.round( fidTmp.length / 10.0d ); // use at 10 percent
      final double[] earlySamples = new double[ mSize ];
      final double[] lateSamples = new double[ mSize ];
      int i;

      double  leftAvg = 0,
              rightAvg = 0;
      int     rightNz = fidTmp.length - 1,
              leftNz = 0;
      double  threshold = 0;
      for( i = 0; i < fidTmp.length / 2; ++i ) {
         leftAvg += Math.abs( fidTmp[ i ].getReal() );
      }
      leftAvg /= (fidTmp.length / 2);
      for( i = fidTmp.length / 2 + 1; i < fidTmp.length; ++i ) {
         rightAvg += Math.abs( fidTmp[ i ].getReal() );
      }
      rightAvg /= (fidTmp.length / 2);
      // When the tail is all zero or over 10000 times smaller than the head, points up to 150
      // times the tail average count as noise and the right search starts at the middle. Otherwise
      // the threshold stays 0 and only exact zeros are skipped.
      if( (rightAvg == 0) || (leftAvg / rightAvg > 10000) ) {
        threshold = rightAvg * 150; // use half way point for peak detection
        rightNz = fidTmp.length / 2;
      }
      for( ; (rightNz >= 0) && (Math.abs( fidTmp[ rightNz ].getReal() ) <= threshold); --rightNz );
      // The late window ends just before the last point above the threshold. If no point exceeds
      // it, rightNz reaches -1 and the window starts at 0.
      rightNz = Math.max( 0, rightNz - mSize );
      for( ; leftNz < fidTmp.length && (Math.abs( fidTmp[ leftNz ].getReal() ) <= threshold); ++leftNz );
      // Keeps the early window of mSize points inside the array, including when no point exceeds
      // the threshold.
      leftNz = Math.min( leftNz, fidTmp.length - 1 - mSize );
      for( i = 0; i < mSize; ++i ) {
         // collect the magnitudes of the sampled points
         earlySamples[ i ] = Math.abs( fidTmp[ i + leftNz ].getReal() );
         lateSamples[ i ] = Math.abs( fidTmp[ i + rightNz ].getReal() );
      }
      final double earlyAverage = VectorMath.mean( earlySamples );
      final double lateAverage = VectorMath.mean( lateSamples );

      boolean result;
      // All-zero early samples count as not decayed rather than dividing by zero. For example,
      // early 100 and late 4 give 0.04, which counts as decayed.
      if( earlyAverage == 0 ) {
         result = false;
      } else {
         final double decayRatio = lateAverage / earlyAverage;
         result = decayRatio < errorBand; // signal good if ratio is less than 5%
      }
      return result;
   }


   /**
    * Normalizes the given fid in place by converting it to a phase corrected spectrum and back to a fid.
    *
    * @param fid non-null, array will be modified during processing
    */
   public final static void normalizeFid( final ComplexValue[] fid ) {
      Preconditions.checkArgument( fid != null );
      Preconditions.checkArgument( fid.length >= 2 );
      Checks.checkThread( false );
      final double[] nmrSignal = phaseCorrect( fid );
      final ComplexValue[] normalized = fidFromSpectrum( nmrSignal );
      // Every step keeps the length, so the result fills the caller's array exactly.
      System.arraycopy( normalized, 0, fid, 0, fid.length );
   }


   /**
    * Returns a copy of the given source fid array padded with zeroes to the given length.
    *
    * @param fidArray non-null, source material
    * @param padLength desired new length, greater than the length of fidArray
    * @return padded fid, non-null
    */
   public final static ComplexValue[] padFid( final ComplexValue[] fidArray, final int padLength ) {
      Preconditions.checkArgument( fidArray != null );
      Preconditions.checkArgument( fidArray.length >= 2 );
      Preconditions.checkArgument( padLength > fidArray.length );

      Checks.checkThread( false );
      ComplexValue[] paddedFid = null;
      if( padLength > fidArray.length ) {
         // Elements are copied by reference. Padding 4 points to 8 leaves indices 4 to 7 as
         // ComplexValue.ZERO.
         paddedFid = new ComplexValue[ padLength ];
         for( int i = 0; i < padLength; ++i ) {
            if( i < fidArray.length ) {
               paddedFid[ i ] = fidArray[ i ];
            } else {
               paddedFid[ i ] = ComplexValue.ZERO;
            }
         }
      }

      return paddedFid;
   }


   /**
    * Shifts the spectrum of the given fid by modulating its phase, restoring the original order afterwards
    *
    * @param fid non-null, fid will be modified by this method (before and after are same length)
    * @param shiftParameter shift value of spectrum
    */
   public final static void shiftFid( final ComplexValue[] fid, final double shiftParameter )  {
      ComplexValue swap;
      Fft.forward( fid );

      // shift the fid by jumps of samplingSize / 2 points
      for( int i = 0; i < fid.length / 2; ++i ) {
         swap = fid[ i ];
         fid[ i ] = fid[ i + fid.length / 2 ];
         fid[ i + fid.length / 2 ] = swap;
      }

      // Precompute the constant in the phase modulation
      final double constant = shiftParameter * Math.PI * 2.0;

      double  sinusoid,
              cosinusoid;
      ComplexValue omniModulated;

      for( int i = 0; i < fid.length; ++i ) {
         // Bin i turns by -2π·shift·(i - n/2)/n radians. For n = 8 and shift 1, bin 0 turns by π
         // and bin 4 is unchanged.
         sinusoid = constant * (-(i - (fid.length / 2)) / (double)fid.length); // a rad
         cosinusoid = Math.cos( sinusoid );
         sinusoid = Math.sin( sinusoid );
         omniModulated = new ComplexValue( cosinusoid, sinusoid );  // c = cos(a) + jsin(a)
         fid[ i ] = fid[ i ].multiply( omniModulated );
      }

      // shift back
      for( int i = 0; i < fid.length / 2; ++i ) {
         swap = fid[ i ];
         fid[ i ] = fid[ i + fid.length / 2 ];
         fid[ i + fid.length / 2 ] = swap;
      }

      Fft.inverse( fid );
   }


   public final static void applyApodization( final ComplexValue[] fid, final double sweepWidth, final double lineBroadening )
   {
      Preconditions.checkNotNull( fid );
      Preconditions.checkArgument( sweepWidth > 0.0 );
      Preconditions.checkArgument( lineBroadening >= 0.0 );

      if( lineBroadening > 0.0 ) {
         final double f = -1.00 * lineBroadening * Math.PI * (1.0 / sweepWidth); // 1 / sweep width is the dwell time
         final int l = fid.length;
         double expValue;
         for( int i = 0; i < l; ++i) {
            // Point i is scaled by exp(-π·LB·i/SW). For LB = 1 and SW = 1000, point 1000 keeps
            // about 4.3%. A broadening of 0 leaves the data untouched.
            expValue = Math.exp( f * i );
            fid[ i ] = fid[ i ].scale( expValue );
         }
      }
   }


   /**
    * Writes the given fid array to the given stream
    *
    * @param stream receives the data, should be a stream intended only for the given data
    * @param fid data to write
    */
   public final static boolean writeFid( final OutputStream stream, final ComplexValue[] fid ) {
      boolean result = true;
      // Each point becomes 8 bytes, real then imaginary, as 32-bit big-endian floats, so the
      // doubles lose precision. The stream is flushed but not closed. After an IOException some
      // points may already be written.
      final DataOutputStream dos = new DataOutputStream( stream );
      try {
         for( final ComplexValue compVal : fid ) {
            dos.writeFloat( (float)compVal.getReal() );
            dos.writeFloat( (float)compVal.getImaginary() );
         }
         dos.flush();
      } catch( final IOException ioe ) {
         Log.error( "ERROR: problem encountered writing FID to stream", ioe );
         result = false;
      }
      return result;
   }


   /**
    * Reads the fid data from the given source stream
    *
    * @param stream non-null
    * @return the read ComplexValues, or null if the data could not be read
    */
   public final static ComplexValue[] readFid( final InputStream stream ) {
      List<ComplexValue> theFid = Lists.newArrayList();
      try {
         boolean stop = false;
         final byte[] temp = new byte[ 8 ];
         while( !stop ) {
            int numRead = 0,
                c = 0;
            while( numRead < 8 && c != -1 ) {
               c = stream.read();
               if( c != -1 ) {
                  temp[ numRead++ ] = (byte)c;
               }
            }
            // An empty stream yields an empty array, not null.
            if( numRead == 0 ) {
               // Eof
               stop = true;
            }
            else if( numRead != 8 ) {
               // One to seven trailing bytes make the whole result null, and the points read so
               // far are dropped.
               Log.info( "ERROR: corrupt fid length in CNXFile" );
               theFid = null;
               stop = true;
            }
            else {
               // Full image representation
               final int a = 0xFF & temp[ 0 ];
               final int b = 0xFF & temp[ 1 ];
               final int c1 = 0xFF & temp[ 2 ];
               final int d1 = 0xFF & temp[ 3 ];
               // Reassembles the big-endian layout that writeFid produces.
               final int reflectedInt = d1 | (c1 << 8) | (b << 16) | (a << 24);
               final float r1 = Float.intBitsToFloat( reflectedInt );
               final int a1 = 0xFF & temp[ 4 ];
               final int b1 = 0xFF & temp[ 5 ];
               final int c2 = 0xFF & temp[ 6 ];
               final int d2 = 0xFF & temp[ 7 ];
               final int reflectedInt1 = d2 | (c2 << 8) | (b1 << 16) | (a1 << 24);
               final float r2 = Float.intBitsToFloat( reflectedInt1 );
               theFid.add( new ComplexValue( r1, r2 ) );
            }
         }
      } catch( final IOException ioe2 ) {
         Log.error( "ERROR: couldn't read time domain data from stream:", ioe2 );
         theFid = null;
      }
      ComplexValue[] readFid = null;
      if( theFid != null ) {
         readFid = theFid.toArray( new ComplexValue[ theFid.size() ] );
      }
      return readFid;
   }
}
