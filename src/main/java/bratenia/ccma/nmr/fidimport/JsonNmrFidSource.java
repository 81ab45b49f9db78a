package bratenia.ccma.nmr.fidimport;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.nmr.fid.conversion.source.AbstractSpectrum;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;
import bratenia.ccma.nmr.fid.conversion.source.bruker.DigitalCorrection;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.utils.TimestampParser;
import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.Fft;
import bratenia.utils.math.VectorMath;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;

public final class JsonNmrFidSource extends AbstractSpectrum
{
  // Private instance variables
  /**
   * Number of dimensions for this spectrum. Generally, 1=1D, 2=2D, 0=not set
   */
  private int      dimensions            = 0;
  private double   spectralWidth         = -1.0;                          // -1.0 means "not set"
  private double   magnetFrequency       = -1.0;                          // -1.0 means "not set"
  /**
   * -1 marks an unset date, and likewise for scan count, temperature and delay.
   */
  private long     acquisitionDate       = -1;
  private String   pulseProgram          = DEFAULT_PULSE_SEQUENCE;
  private int      scanCount             = -1;
  private double   temperature           = -1.0;
  private double   relaxationDelay       = -1.0;
  private String   title                 = "";
  private Kind     observedNucleus       = Kind.H1;  // necessary to force initialized to a valid kind
  private String   origFileFormat        = "";
  private boolean  hasTimeDomainData     = false;
  private boolean  hasFrequencyDomainData = false;
  /** Whether the file holds a Varian procpar: such a spectrum is made with the stored Varian import settings. */
  private boolean  varian                = false;

  private ComplexValue [] fidPoints      = null;
  private double [] fidReal              = null;
  private double [] fidImag              = null;
  private double [] processedReal        = null;
  private double [] processedImag        = null;

  private double   phase0                = 0.0;
  private double   phase1                = 0.0;

  private boolean  needsDigitalCorrection = false;

  private Double   acquisitionMode       = null;
  private Double   digitalModifier       = null;
  private Double   digitalMode           = null;
  private Double   groupDelay            = null;
  private Double   decimation            = null;
  private Double   dspFirmwareVersion    = null;
  private Double   fidSize               = null;
  private Double   rfl                   = null;
  private Double   rfp                   = null;

  private double   sweepOffset           = 0.0;
  private final static String   defaultUnits           = null;

  /** Shift reference read from the .SHIFTREFERENCE parameter */
  private double     shiftReferenceOffset = Double.POSITIVE_INFINITY;
  private double     shiftReferenceValue = Double.POSITIVE_INFINITY;

  /** X axis range and units as read from the input source */
  private double     firstX               = Double.POSITIVE_INFINITY;
  private double     lastX                = Double.POSITIVE_INFINITY;
  /**
   * xUnits starts null, which matches neither unit in getReferenceRatio.
   */
  private String     xUnits               = defaultUnits;
  private int        pointCount           = -1;

  // Public Static Methods
  /**
   * <p>
   * Opens a JsonNmrFidSource on the given input path. If no file exists at the path or if the file present at the path is not a
   * valid spectrum file then this method returns null.
   * </p>
   * 
   * @param inputPath -> Absolute path to file
   * @return Returns an instance of JsonNmrFidSource on a valid input:<br>
   *         null on invalid one
   */
  public static final AbstractSpectrum open(final Path inputPath)
  {
    // Any failure, including the isSpectrumFile precondition and parse errors, is logged and
    // turned into null rather than thrown.
    try
    {
      return new JsonNmrFidSource(inputPath);
    }
    catch (final Throwable throwable)
    {
      Log.error(throwable);
      return null;
    }
  }

  /**
   * <p>
   * Checks whether or not the given input path is an existing regular file with the ".jjj" extension.
   * </p>
   * 
   * @param inputPath -> Absolute path to the input file
   * @return Returns true on a valid file, false otherwise
   */
  public static final boolean isSpectrumFile(final Path inputPath)
  {
    // The extension match is case-sensitive and includes the dot.
    return (inputPath != null) && Files.exists(inputPath) && !Files.isDirectory(inputPath)
      && (PathUtils.getExtension(inputPath).equals(".jjj"));
  }

  /** Obtains an instance of a spectrum builder. */
  public static final SpectrumBuilder createBuilder()
  {
    return new JsonSpectrumBuilder();
  }

  // Private Constructor
  /**
   * <p>
   * Private constructor. This constructor assumes that a valid spectrum file is located at the input path. The
   * contents of this file are used to populate the fields.
   * </p>
   * 
   * @param inputPath -> Absolute path to a spectrum file
   */
  private JsonNmrFidSource(final Path inputPath)
    {
      // Failing the check throws IllegalArgumentException before any parsing.
      Preconditions.checkArgument(isSpectrumFile(inputPath));

      try
      {
        parseJson(inputPath);
      }
      catch (Exception e)
      {
        // Wrapped unchecked; open catches it.
        throw new RuntimeException(e);
      }
    }

  @Override
  public double getSpectralWidth()
  {
    return spectralWidth;
  }

  @Override
  public double getMagnetFrequency()
  {
    return magnetFrequency;
  }

  @Override
  public long getAcquisitionDate()
  {
    return acquisitionDate;
  }

  @Override
  public String getPulseProgram()
  {
    return pulseProgram;
  }

  @Override
  public int getScanCount()
  {
    return scanCount;
  }

  @Override
  public double getTemperature()
  {
    return temperature;
  }

  @Override
  public double getRelaxationDelay()
  {
    return relaxationDelay;
  }

  @Override
  public Kind getObservedNucleus()
  {
    if( observedNucleus == null )
      {
        Log.info("getObservedNucleus is null and therefore will default to H1");
        return Kind.H1;  // always return a valid non-null type!
      }
    return observedNucleus;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public double getReferenceRatio()
  {
    Double       result = Double.MAX_VALUE;

    // Reference ratio Calculation for Varian files
    if( (rfl != null) && (rfp != null) )
    {
      // Varian ratio, e.g. rfl 2000 Hz, rfp 0 and width 8000 Hz give 1 - 0.25 = 0.75. Later
      // branches overwrite this result, so a sweep offset, shift reference or x range wins when
      // present.
      result = Double.valueOf(1.0 - ((rfl - rfp) / getSpectralWidth()));
    }
    if( sweepOffset != 0 )
    {
      // A sweep within 0.0001 of 0.5 yields Double.MAX_VALUE, the same value returned when no
      // ratio is found. An offset of -2500 on a 5000 Hz width gives exactly 0.5.
      final Double sweep = (sweepOffset + getSpectralWidth()) / getSpectralWidth();

      result = (Math.abs(0.5 - sweep) > 0.0001) ? sweep.doubleValue() : Double.MAX_VALUE;
    }

    // Processed-data references are used only without time domain data, and then replace any
    // earlier result.
    if( !hasTimeDomainData )
    {
      // Both fields keep their positive-infinity marker until a four-field .SHIFTREFERENCE is
      // read.
      if( (shiftReferenceOffset != Double.POSITIVE_INFINITY)
        && (shiftReferenceValue != Double.POSITIVE_INFINITY) )
        {
          final double ref = shiftReferenceValue * getMagnetFrequency();

          // The offset is already 0-based, so the +1 restores the point number. Point 100 in the
          // file (offset 99), width 6000 Hz, 1000 points and value 4.7 at 400 MHz give (100 * 6 +
          // 1880) / 6000 ≈ 0.413. pointCount is -1 until NPOINTS is read.
          result = ((shiftReferenceOffset + 1.0) * getSpectralWidth() / pointCount + ref) / getSpectralWidth();
        }
        else if( (firstX != 0.0) && (lastX != 0.0) )
          // Reference ratio calculation for processed files
        {
          if( "ppm".equals(xUnits) )
          {
            // The larger x end is used whatever the axis direction. 12 ppm at 400 MHz over 8000 Hz
            // gives 4800 / 8000 = 0.6.
            result = ((firstX > lastX) ? firstX : lastX) * getMagnetFrequency() / getSpectralWidth();
          }
          else if( "hz".equals(xUnits) || "hertz".equals(xUnits) )
          {
            // Same with the x end already in Hz, e.g. 4800 Hz over 8000 Hz gives 0.6.
            result = ((firstX > lastX) ? firstX : lastX) / getSpectralWidth();
          }
        }
    }
    return result;
  }

  @Override
  public ComplexValue [] getFidPoints()
  {
    // Processed points are used when the import preference is set or no time domain data exists;
    // otherwise the raw points are used. With neither kind of data the result is null.
    ComplexValue [] fid = null;

    Log.info("\n............. in getFidPoints ...........");
    Log.info("");
    Log.info("has Time Domain Data_= " + hasTimeDomainData);
    Log.info("has Frequency Domain Data= " + hasFrequencyDomainData);
    Log.info("");

    // use the processed spectrum when the import preference asks for it or when there is no time domain data
    if( (hasFrequencyDomainData && Config.getBoolean("profiler.import.jasonfiles.import.spectra"))
      || (hasFrequencyDomainData && hasTimeDomainData == false) )
      fid = makeProcessedFid();
    else if( hasTimeDomainData )
      fid = makeFidFromReals();

    if( fid == null )
      Log.info("======== no time domain data or frequency data to work with");
    return fid;
  }

  /**
   * Builds the FID from the raw real and imaginary time domain points, applying the digital correction when needed.
   */
  private final ComplexValue [] makeFidFromReals()
  {
    ComplexValue [] fid = null;

    if( fidReal == null || fidImag == null )
    {
      Log.info("cannot make a fid");
      if( fidReal == null )
        Log.info("fidReal_ is null");
      if( fidImag == null )
        Log.info("fidImag_ is null");
      return fid;
    }
    Log.info("making a fid out of reals and imags");

    // Storing the points and setting hasTimeDomainData makes isRawDataSource report true from here
    // on, which changes how combineReals treats phased spectra.
    fidPoints = VectorMath.zip(fidReal, fidImag);
    hasTimeDomainData = true;

    if( needsDigitalCorrection )
    {
      // Only acquisition modes 1 and 3 are corrected. Any other mode, or none read, leaves fid
      // null, so getFidPoints returns null for this file.
      if( (acquisitionMode == null) || ((acquisitionMode.doubleValue() != 1) && (acquisitionMode.doubleValue() != 3)) )
        Log.info("ERROR: unsupported acquisition mode: " + acquisitionMode);
      else if( (fidPoints != null) && (fidPoints.length > 0) )
        {
          // Apply Bruker conversion:
          // 1. Truncate FID to leftmost fidSize_/2 elements since zero filled values on the right side of the FID shouldn't be
          // there.
          final int td = (fidSize == null) ? fidPoints.length : (int)fidSize.doubleValue() / 2;
          // 2. Pad FID to next largest power of 2 (necessary for Fourier transform).
          fid = new ComplexValue[VectorMath.nextPowerOfTwo(td)];

          // fidSize counts real and imaginary values together, so td is half of it. TD 30000 gives
          // td 15000, padded to 16384 with 1384 zero points. td must not exceed fidPoints.length,
          // or the copy indexes past the raw points.
          for( int i = 0; i < fid.length; ++i )
          {
            // 3. Zero fill the right side of the FID for any padding that we applied above.
            // 4. Negate the imaginary part to flip the sign convention of Bruker FIDs.
            fid[i] = (i < td) ? new ComplexValue( fidPoints[i].getReal(), -fidPoints[i].getImaginary()) : ComplexValue.ZERO;
          }

          Log.info("applying Bruker DigitalCorrection");
          // The returned flag is only logged. The padded, sign-flipped fid is returned whether or
          // not the correction was applied.
          final boolean appliedDigitalCorrection = DigitalCorrection.apply(fid, acquisitionMode,
              digitalModifier, digitalMode, groupDelay, decimation, dspFirmwareVersion);
          Log.info("appliedDigitalCorrection= " + appliedDigitalCorrection);
        }
    }
    else
      fid = fidPoints;

    return fid;
  }

  /**
   * Builds the FID from the processed real and, if present, imaginary spectrum points.
   */
  private final ComplexValue [] makeProcessedFid()
  {
    Log.info(" ............ in getFidPointsProcessed ........... ");
    ComplexValue [] result = null;

    // Without processed real points the result is null.
    if( processedReal != null )
    {
      final double [] real = processedReal;
      final double [] imag = processedImag;
      if( imag != null )
      {
        // Imaginary points of another length leave the result null; there is no fallback to the
        // real-only path.
        if( imag.length == real.length )
        {
          result = combineReals(real, imag);
        }
        else
          Log.info("Failed to parse imaginary spectrum!");
      }
      else
        // real spectrum only
      {
        result = FidUtils.fidFromSpectrum(real);
      }
    }
    return result;
  }

  /**
   * <p>
   * Turns the two real arrays into a single complex array.
   * </p>
   * 
   * @param real Arrays of doubles that form the real half of the complex value pair
   * @param imag Arrays of doubles that form the imaginary part of the complex value pair
   * @return All the complex values represented as a reference to an array of ComplexValues, `null` if phases are set and
   *         this is a raw data source.
   * @throws IllegalArgumentException if either array is null
   */
  private final ComplexValue [] combineReals(final double [] real, final double [] imag)
  {
    if( (real == null) || (imag == null) )
      throw new IllegalArgumentException();

    assert real.length == imag.length;
    ComplexValue [] spectrum = null;

    final ComplexValue [] cplx = new ComplexValue[real.length];
    for( int i = 0; i < cplx.length; ++i )
    {
      cplx[i] = new ComplexValue(real[i], imag[i]);
    }

    // With both phases zero the points are re-aligned and inverse transformed in place. With
    // phases set on a raw data source neither branch runs and null is returned.
    if( (phase0 == 0.0) && (phase1 == 0.0) )
      spectrum = shiftFid(cplx, true);
    else if( !isRawDataSource())
        {
      // Stored phases are in degrees; they are negated and turned into radians, so 90 becomes
      // -π/2.
      final double phi0 = -phase0 * Math.PI / 180;
      final double phi1 = -phase1 * Math.PI / 180;
      final Phase phase = new Phase(phi0, phi1);

      final double [] phased = new double[cplx.length];
      // The phased spectrum is a real array, so the FID is rebuilt from real values only.
      FidUtils.applyPhaseCorrection(phase, real, imag, phased);
      spectrum = FidUtils.fidFromSpectrum(phased);
    }

    return spectrum;
  }

  /**
   * <p>
   * Re-aligns the given spectrum Fourier array and transforms it.
   * </p>
   * 
   * @param spectrum Array of complex values to align
   * @param inPlace -> true: the re-aligned points are written back into the input array<br>
   *          false: a re-aligned copy is used
   * @return Re-aligned and transformed points as an array of complex values
   */
  private final ComplexValue [] shiftFid(final ComplexValue [] spectrum, final boolean inPlace)
  {
    if( (spectrum == null) || (spectrum.length <= 0) )
      throw new IllegalArgumentException();

    // Rotates by half + 1, then the loop mirrors the result. For four points s0..s3 the array
    // becomes s2, s1, s0, s3 before the inverse transform. With inPlace the caller's array is
    // overwritten and returned.
    ComplexValue [] copy = new ComplexValue[spectrum.length];
    // Starting point for top half of the spectrum
    final int half = spectrum.length / 2;

    for( int i = 0; i < copy.length; i++ )
    {
      copy[i] = spectrum[(half + 1 + i) % spectrum.length];
    }

    for( int i = 0; i < half; i++ )
    {
      if( inPlace )
      {
        spectrum[i] = copy[(copy.length - 1) - i];
        spectrum[(copy.length - 1) - i] = copy[i];
      }
      else
      {
        final ComplexValue temp = copy[i];

        copy[i] = copy[(copy.length - 1) - i];
        copy[(copy.length - 1) - i] = temp;
      }
    }

    if( inPlace )
      copy = spectrum;

    Fft.inverse(copy);
    return copy;
  }

  /** Makes the spectrum; a Varian one with the stored Varian import settings. */
  @Override
  public Spectrum toSpectrum() throws IOException
  {
    return varian ? toVarianSpectrum() : super.toSpectrum();
  }

  @Override
  public boolean isRawDataSource()
  {
    // Logged on every call. The answer can change after makeFidFromReals sets hasTimeDomainData.
    Log.info("isRawDataSource returning " + hasTimeDomainData);
    return hasTimeDomainData;
  }

  @Override
  public List<Action> getProcessingActions()
  {
    // A new, empty list on each call.
    return Lists.newArrayList();
  }

  /**
   * Parses the JSON file to get the spectrometer state and the raw and processed DataPoints.
   * @param inputPath The path to the JSON file
   */
  private void parseJson(Path inputPath)
  {
    final ObjectMapper mapper = new ObjectMapper();

    try
      {
        JsonNode root = mapper.readTree(inputPath);

        boolean acqusExists = !root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/acqus").isMissingNode();
        boolean procparExists = !root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/procpar").isMissingNode();
        boolean parametersExists = !root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/parameters").isMissingNode();
        boolean headerExists = !root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/header").isMissingNode();
        
          // Any nDim other than 1 returns here with every field at its default and no points, so
          // getFidPoints later yields null. A missing nDim throws, and open then returns null.
          dimensions =  root.at("/NMR/NMRData/0").get("nDim").intValue();
          // Only supporting one dimensional spectra
          if (dimensions != 1) {
            Log.info("***** Does not appear to be a one dimensional spectrum ***** (nDim=" +dimensions+ ")");
            return;
          }
        // SPECTROMETER STATE

          // these are assuming only one Nucleides
          JsonNode specInfoNode = root.at("/NMR/NMRData/0/RawData/SpecInfo");

        if (specInfoNode.isMissingNode()) {
          Log.info("============= specInfoNode is missing ! ==============");
        }

        if (specInfoNode.get("Temperature") != null)
        {
          temperature = specInfoNode.get("Temperature").asDouble();
          // The stored temperature is taken as Celsius and kept in kelvin, e.g. 25 becomes 298.15.
          temperature = temperature + 273.15;
        }

        magnetFrequency = specInfoNode.get("SpectrometerFrequencies").get(0).asDouble();
        Log.info("magnetFreqMHz_= " + magnetFrequency);

        spectralWidth = specInfoNode.get("SW").get(0).asDouble();
        Log.info("specWidthHz_= " + spectralWidth);

        if (specInfoNode.get("PulseProgram") != null)
        {
          pulseProgram = specInfoNode.get("PulseProgram").stringValue();
        }

        if (specInfoNode.get("Title") != null)
        {
          title = specInfoNode.get("Title").stringValue();
        }

        // original file format
        origFileFormat = specInfoNode.get("OrigFileFormat.str").stringValue();
        Log.info("OrigFileFormat: " + origFileFormat);

        // Format and filename are checked in order. "TopSpin Processed" or a "1r" filename turns
        // the correction off again.
        if ("TopSin".equalsIgnoreCase(origFileFormat))
          needsDigitalCorrection = true;

        if ("TopSpin Processed".equalsIgnoreCase(origFileFormat))
        {
          Log.info("it most likely came from a 1r file");
          needsDigitalCorrection = false;
        }

        String origFilename = specInfoNode.get("OrigFilename.filename.str").stringValue();
        if ("1r".equalsIgnoreCase(origFilename))
        {
          Log.info("came from a 1r file");
          needsDigitalCorrection = false;
        }
        if ("fid".equalsIgnoreCase(origFilename))
          Log.info("came from a fid");

        if ("phasefile".equalsIgnoreCase(origFilename))
          Log.info("came from a phasefile");

        if (origFilename.endsWith(".ft2"))
          Log.info("came from NMRPipe as a processed file");

        
      
        // Raw data counts as time domain when its first SpectrumTypeExt entry is 0. The
        // NMRData-level entry marks processed data with 1. The parameters block can still set
        // either flag to true.
        hasTimeDomainData = specInfoNode.get("SpectrumTypeExt").asArray().get(0).asInt() == 0;
        // the SpecInfo at the root of the NMRData entry tells whether processed frequency domain data is present
        JsonNode topSpecInfo = root.at("/NMR/NMRData/0/SpecInfo");
        hasFrequencyDomainData = topSpecInfo.get("SpectrumTypeExt").asArray().get(0).asInt() == 1;

        Log.info("OrigFilename= " + topSpecInfo.get("OrigFilename").stringValue());

        Log.info("\n Done reading SpecInfo");
        Log.info("hasTimeDomainData_: " + hasTimeDomainData);
        Log.info("hasFrequencyDomainData_: " + hasFrequencyDomainData);
        Log.flush();

        final String isotopeString = String
            .valueOf(root.at("/NMR/NMRData/0/RawData/SpecInfo").get("Nucleides").asArray().get(0).get("Isotope").asInt());
        final String nucleusName = topSpecInfo.get("Nucleides").asArray().get(0).get("Name").asString();

        Log.info("observed nucleus atomname= " + nucleusName + " isotopeString= " + isotopeString);

        // Kind expects a name like "H1" or "C13"
        observedNucleus = Kind.fromName(nucleusName.strip() + isotopeString.strip());

        // A null kind is kept here; getObservedNucleus reports H1 in that case.
        if( observedNucleus == null )
          Log.info("could not parse the observedNucleusType and is now null");

       
        // An acqus block sets needsDigitalCorrection last, overriding the format and filename
        // checks above.
        if (acqusExists)
          {
            // this is a Bruker spectrum
            
            // needs digital correction
            needsDigitalCorrection = true;
            
            // DATE holds epoch seconds. It becomes a local-time string and is parsed back, so the
            // stored date follows the system time zone and keeps whole seconds only.
            JsonNode acqusNode = root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/acqus");
            
            // Convert the string to a long and create an Instant from it
            Instant instant = Instant.ofEpochSecond(Long.parseLong(acqusNode.get("DATE").asString()));

            // Define the format for the date string
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.systemDefault());

            // Format the instant as a date string
            String dateString = formatter.format(instant);
            Log.info(dateString);

            // Convert the string back to a long
            acquisitionDate = TimestampParser.parse(dateString);

            scanCount = acqusNode.get("NS").asInt();
            acquisitionMode = acqusNode.get("AQ_mod").asDouble();
            digitalModifier = acqusNode.get("DIGMOD").asDouble();
            groupDelay = acqusNode.get("GRPDLY").asDouble();
            decimation = acqusNode.get("DECIM").asDouble();
            dspFirmwareVersion = acqusNode.get("DSPFVS").asDouble();
            fidSize  = acqusNode.get("TD").asDouble();
            // The relaxation delay is element 1 of the D array.
            relaxationDelay = acqusNode.get("D").asArray().get(1).asDouble();
            Log.info("firstDelay_= " + relaxationDelay);

            
          }
        
        // Varian files are converted with the stored Varian import settings in toSpectrum.
        varian = procparExists;
        if (procparExists)
          {
            JsonNode procparNode = root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/procpar");
            
            // Each procpar field is read on its own, so a missing one only leaves that field
            // unchanged. rfl and rfp stay null if absent, which skips the Varian reference ratio.
            try
              {
                acquisitionDate = TimestampParser.parse(procparNode.get("date").stringValue());
              } catch (Exception e)
              {
                Log.info("cannot find or parse acquitiion date");
              }
            
            try
              {
                scanCount = procparNode.get("nt").intValue();
              } catch (Exception e)
              {
                Log.info("cannot find or parse the number od transiants");
              }
            
            try
              {
                relaxationDelay = procparNode.get("d1").doubleValue();
              } catch (Exception e)
              {
                Log.info("cannot find or parse d1");
              }
            
            try
              {
                rfl = procparNode.get("rfl").doubleValue();
              } catch (Exception e)
              {
                Log.info("cannot find or parse rfl");
              }
            
            try
              {
                rfp = procparNode.get("rfp").doubleValue();
              } catch (Exception e)
              {
                Log.info("cannot find or parse rfp");
              }
          }
        
        // Parameters are read after acqus and procpar, so values found here replace theirs.
        if (parametersExists)
          {
            // Define the format for the date string
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
            
            JsonNode paramsNode = root.at("/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/parameters");
            
            // Keys are matched case-insensitively in file order. $NS, $SCANS and .AVERAGES all set
            // scanCount, so the last of them wins.
            for (var entry : paramsNode.properties())
              {
              final String key = entry.getKey();
              
              if ("LONGDATE".equalsIgnoreCase(key))
                {
                  final String longDate = paramsNode.get("LONGDATE").stringValue();
                  
                  Log.info("LONGDATE= " + longDate);
                  // Create a SimpleDateFormat object with the correct format
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                  
                  // Parse the string to get the time in milliseconds
                  try
                    {
                      // LONGDATE is parsed in the system time zone and yields milliseconds.
                      acquisitionDate = sdf.parse(longDate).getTime();
                    } catch (ParseException exo)
                    {
                      Log.error("Unexpected exception:", exo);
                    }
                }
              
              if ("$DATE".equalsIgnoreCase(key))
                {
                  // Convert the string to a long and create an Instant from it
                  Instant instant = Instant.ofEpochSecond(Long.parseLong(paramsNode.get("$DATE").stringValue()));
                  
                  // Format the instant as a date string
                  String dateString = formatter.format(instant);
                  Log.info(dateString);
                  
                  // Convert the string back to a long
                  acquisitionDate = TimestampParser.parse(dateString);
                }
              
              if ("$AQMOD".equalsIgnoreCase(key))
                {
                  acquisitionMode = paramsNode.get("$AQMOD").asDouble();
                }
              
              if ("$DIGMOD".equalsIgnoreCase(key))
                digitalModifier = paramsNode.get("$DIGMOD").asDouble();
              
              if ("$GRPDLY".equalsIgnoreCase(key))
                groupDelay = paramsNode.get("$GRPDLY").asDouble();
              
              if ("$DECIM".equalsIgnoreCase(key))
                decimation = paramsNode.get("$DECIM").asDouble();
              
              if ("$DSPFVS".equalsIgnoreCase(key))
                dspFirmwareVersion = paramsNode.get("$DSPFVS").asDouble();
              
              if ("$NS".equalsIgnoreCase(key))
                scanCount = paramsNode.get("$NS").asInt();
              
              if ("$SCANS".equalsIgnoreCase(key))
                scanCount = paramsNode.get("$SCANS").asInt();
              
              if ("$TD".equalsIgnoreCase(key))
                fidSize = paramsNode.get("$TD").asDouble();
              
              if ("$RELAXATIONDELAY".equalsIgnoreCase(key))
                relaxationDelay = paramsNode.get("$RELAXATIONDELAY").asDouble();
              
              if ("$NTUPLES".equalsIgnoreCase(key))
                  {
                    // $NTUPLES only ever turns a data flag on, never off.
                    if (paramsNode.get("$NTUPLES").stringValue().contains("FID"))
                      {
                        hasTimeDomainData = true;
                      } else
                        {
                          hasFrequencyDomainData = true;
                        }
                  }
              
              if (".SHIFTREFERENCE".equalsIgnoreCase(key))
                {
                  // Only a value with exactly four comma-separated fields is used: the third is a
                  // 1-based point number, the fourth the reference value.
                  final String[] splitShiftReference = paramsNode.get(".SHIFTREFERENCE").stringValue().split(",\\s*");
                  
                  if (splitShiftReference.length == 4)
                    {
                      shiftReferenceOffset = Double.parseDouble(splitShiftReference[2]);
                      
                      if (shiftReferenceOffset != Double.POSITIVE_INFINITY) // This value is only valid if we have an offset
                        shiftReferenceOffset = shiftReferenceOffset - 1.0d; // convert from 1-based indexing
                      shiftReferenceValue = Double.parseDouble(splitShiftReference[3]);
                    }
                }
              
              if ("NPOINTS".equalsIgnoreCase(key))
                pointCount = paramsNode.get("NPOINTS").asInt();
              
              if ("XUNITS".equalsIgnoreCase(key))
                xUnits = paramsNode.get("XUNITS").stringValue();
              
              if ("FIRSTX".equalsIgnoreCase(key))
                firstX = paramsNode.get("FIRSTX").doubleValue();
              
              if ("LASTX".equalsIgnoreCase(key))
                lastX = paramsNode.get("LASTX").doubleValue();
              
              if (".AVERAGES".equalsIgnoreCase(key))
                scanCount = paramsNode.get(".AVERAGES").intValue();
              }
          }
          
        // Get the reals and imags for the FID data points
        
        ArrayNode rawDataPoints = root.at("/NMR/NMRData/0/RawData/DataPoints").asArray();
        
        // Convert the first inner array to double[]
        fidReal = mapper.convertValue(rawDataPoints.get(0), double[].class);
        
        // Convert the second inner array to double[]
        fidImag = mapper.convertValue(rawDataPoints.get(1), double[].class);
        
        // now save the processed points from the json file to an array of doubles
        // during the makeProcessedFid the reals and imags will be turned into a fid
        ArrayNode processedDataPoints = root.at("/NMR/NMRData/0/DataPoints").asArray();
        
        // Convert the first inner array to double[]
        processedReal = mapper.convertValue(processedDataPoints.get(0), double[].class);
        
        // Convert the second inner array to double[]
        processedImag = mapper.convertValue(processedDataPoints.get(1), double[].class);
          
      } catch (JacksonException e)
      {
        // A Jackson error is swallowed only once the raw imaginary points are read, so a file
        // whose processed points fail still opens. Earlier errors propagate, and open returns
        // null.
        Log.info("Error reading JSON file: " + e.getMessage());
        if( fidImag == null )
          throw e;
      } 
  }
}
