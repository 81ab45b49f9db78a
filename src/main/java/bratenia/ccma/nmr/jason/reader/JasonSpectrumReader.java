/*
 * Reads a one-dimensional NMR document stored as an HDF5 file with the .jjh5 extension and exposes
 * its parameters and data through the AbstractSpectrum getters. The private constructor calls
 * readFile, which memory-maps the file, requires at least one of four original-parameter groups,
 * fills the fields from the attribute maps of several HDF5 groups and reads up to four double
 * datasets. getFidPoints later picks either the raw time-domain arrays (buildFidFromReals, with
 * optional digital correction) or the processed frequency-domain arrays (getProcessedFidPoints,
 * which transforms them back into a FID). getReferenceRatio derives a reference position from
 * whichever parameters were found. open wraps construction and returns null on any failure.
 */
package bratenia.ccma.nmr.jason.reader;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.nmr.fid.conversion.source.bruker.DigitalCorrection;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;
import bratenia.ccma.nmr.fid.conversion.source.AbstractSpectrum;
import bratenia.ccma.desktop.FidUtils;
import bratenia.utils.TimestampParser;
import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.math.Fft;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.jhdf.HdfFile;
import io.jhdf.api.Attribute;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import io.jhdf.exceptions.HdfException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

public final class JasonSpectrumReader extends AbstractSpectrum
{
	// =====================================
	// Fields
	// =====================================
	private int dimensionCount = 0;
	/**
	 * A value of -1 marks a parameter that was not found; the getters return it unchanged.
	 */
	private double spectralWidth = -1;
	private double spectrometerFrequency = -1;
	private long timestamp = -1;
	private String pulseSequence = DEFAULT_PULSE_SEQUENCE;

	private int scanCount = -1;
	private double temperature = -1;
	private double relaxationDelay = -1;
	private Kind nucleus = Kind.H1;
	private String title = "";
	private String origFileFormat = "";

	/**
	 * Set from SpectrumTypeExt or NTUPLES in readFile, and set again by buildFidFromReals, so
	 * isRawDataSource can change after getFidPoints runs.
	 */
	private boolean hasTimeDomainData = false;
	private boolean hasFrequencyDomainData = false;
	/** Whether the file holds a Varian procpar: such a spectrum is made with the stored Varian import settings. */
	private boolean varian = false;

	/**
	 * Holds the zipped raw real and imaginary arrays once buildFidFromReals has run.
	 */
	private ComplexValue[] fidPoints = null;
	/**
	 * The raw and processed arrays are null when their dataset is missing or is not a double
	 * array.
	 */
	private double[] fidReal = null;
	private double[] fidImag = null;
	private double[] processedReal = null;
	private double[] processedImag = null;

	/**
	 * In degrees; combineProcessedSpectrum negates them and converts them to radians, e.g. 90
	 * becomes -π/2.
	 */
	private double phase0 = 0;
	private double phase1 = 0;

	// For "Top Sin" Bruker spectrum, to apply the digital corrections
	private boolean digitalCorrectionEnabled = false;		// Bruker Conventions
	/**
	 * Each correction parameter stays null until it is read from the acqus or parameters
	 * attributes; integer attributes are stored as Double.
	 */
	private Double acquisitionMode = null;
	private Double digitalModifier = null;
	private Double digitalCorrectionParam = null;
	private Double groupDelay = null;
	private Double decimation = null;
	private Double dspFirmwareVersion = null;
	/**
	 * Counts real and imaginary values together, so buildFidFromReals halves it to get complex
	 * points.
	 */
	private Double timeDomainSize = null;
	private Double rfl = null;
	private Double rfp = null;

	/**
	 * Read from the header group's FDF2ORIG; 0 means it was absent and getReferenceRatio skips it.
	 */
	private double lastPointHz = 0;
	
	private static final String defaultString = null;
	
	// temp practically used for calculating resolution
	private double referenceShift = Double.POSITIVE_INFINITY;
	/**
	 * POSITIVE_INFINITY is the unset marker that getReferenceRatio tests for; both values come
	 * from .SHIFTREFERENCE.
	 */
	private double referenceFrequency = Double.POSITIVE_INFINITY;
	private double firstX = Double.POSITIVE_INFINITY;
	private double lastX = Double.POSITIVE_INFINITY;
	private String xUnits = defaultString;
	/**
	 * NPOINTS from the parameters group; it stays -1 when that attribute is missing.
	 */
	private int pointCount = -1;
	/**
	 * Static, so it switches debug logging for every instance at once.
	 */
	private static boolean logEnabled = true;

	// =====================================
	// Static Methods
	// =====================================
	public static final AbstractSpectrum open (final Path path_)
	{
		// Any Throwable from the constructor, including a failed precondition or a wrapped read
		// error, is logged and turned into a null result, so callers must check for null.
		JasonSpectrumReader spectrum = null;

		try
		{
			spectrum = new JasonSpectrumReader(path_);
		}
		catch (final Throwable e)
		{
			Log.debug(logEnabled, e);
		}
		return spectrum;
	}

	public static final boolean isSupportedFile (final Path path_)
	{
		// The extension is compared with equals, so the match is case-sensitive.
		return path_ != null &&
				Files.exists(path_) &&
				!Files.isDirectory(path_) &&
				PathUtils.getExtension(path_).equals(".jjh5");
	}

	public static final SpectrumBuilder createBuilder ()
	{
		return new JasonSpectrumBuilder();
	}

	// =====================================
	// Instance Methods
	// =====================================
	private JasonSpectrumReader (final Path path_)
	{
		// Throws IllegalArgumentException for an unsupported path; readFile's
		// FileNotFoundException is wrapped unchecked, and its other failures already arrive as
		// RuntimeException.
		Preconditions.checkArgument(isSupportedFile(path_));
				try
				{
					readFile(path_);
				}
				catch (final FileNotFoundException fnfe){
					throw new RuntimeException(fnfe);
				}
	}

	@Override
	public double getSpectralWidth ()
	{
		return spectralWidth;
	}

	@Override
	public double getMagnetFrequency ()
	{
		return spectrometerFrequency;
	}

	@Override
	public long getAcquisitionDate ()
	{
		return timestamp;
	}

	@Override
	public String getPulseProgram ()
	{
		return pulseSequence;
	}

	@Override
	public int getScanCount ()
	{
		return scanCount;
	}

	@Override
	public double getTemperature ()
	{
		return temperature;
	}

	@Override
	public double getRelaxationDelay ()
	{
		return relaxationDelay;
	}

	@Override
	public Kind getObservedNucleus ()
	{
		// Falls back to H1 whenever nucleus holds null.
		if (nucleus == null)
		{
			return Kind.H1;
		}
		return nucleus;
	}

	@Override
	public String getTitle ()
	{
		return title;
	}

	@Override
	public double getReferenceRatio ()
	{
		// Later branches overwrite earlier ones, so when there is no time-domain data the
		// parameters-group reference wins, then the header value, then rfl/rfp; Double.MAX_VALUE
		// means no reference applied.
		final Double defaultVal = Double.MAX_VALUE;
		Double resolution = defaultVal;

		if (rfl != null && rfp != null)
		{
			// Example: rfl 1000, rfp 500 and spectral width 5000 give 1 - 500/5000 = 0.9.
			resolution = 1d - (rfl - rfp) / getSpectralWidth();
		}

		//this is the last point in Hz
		if (lastPointHz != 0)
		{
			// Example: width 5000 and lastPointHz -1000 give 4000/5000 = 0.8; lastPointHz -2500
			// gives 0.5.
			resolution = ((getSpectralWidth() + lastPointHz)/ getSpectralWidth());

			// A ratio within 0.0001 of 0.5 is treated as no reference and replaced by
			// Double.MAX_VALUE.
			if ((Math.abs(0.5 - resolution)) > 0.0001)
			{
				resolution = ((getSpectralWidth() + lastPointHz)/ getSpectralWidth());
			}
			else
			{
				resolution = Double.MAX_VALUE;
			}
		}

		if (!hasTimeDomainData)
		{
			if (referenceShift != Double.POSITIVE_INFINITY
					&& referenceFrequency != Double.POSITIVE_INFINITY)
			{
				// referenceFrequency times the magnet frequency gives the reference point's offset
				// in Hz.
				double referencePointInHz = referenceFrequency*getMagnetFrequency();

				// Example: shift 0 after the decrement, frequency 0, width 5000 and 1000 points
				// give (0 + 1*5000/1000)/5000 = 0.001.
				resolution = ( referencePointInHz + ((referenceShift+1)*getSpectralWidth()/pointCount) ) / getSpectralWidth();
			}
			else if (firstX != 0 && lastX != 0)
			{
				if ("ppm".equals(xUnits))
				{
					// Uses the larger end of the axis; example: firstX 12, lastX -2, magnet
					// frequency 400, width 6000 give 12*400/6000 = 0.8.
					resolution = ((firstX > lastX) ? firstX : lastX) * getMagnetFrequency() / getSpectralWidth();
				}
				else if ("hz".equals(xUnits)|| "hertz".equals(xUnits))
				{
					resolution = ((firstX > lastX) ? firstX : lastX) / getSpectralWidth();
				}
			}
		}

		return resolution;
	}

	@Override
	public ComplexValue[] getFidPoints ()
	{
		ComplexValue fid[] = null;

		Log.debug(logEnabled, "\n............. in getFidPoints ...........\n");
		Log.debug(logEnabled, "has Time Domain Data_= " + hasTimeDomainData);
		Log.debug(logEnabled, "has Frequency Domain Data= " + hasFrequencyDomainData);
		Log.debug(logEnabled, "");

		// Processed data is used when it exists and either the import setting is on or there is no
		// time-domain data; otherwise the raw FID is built, and null results when neither applies.
		if ((hasFrequencyDomainData
				&& Config.getBoolean("profiler.import.jasonfiles.import.spectra"))
				|| (hasFrequencyDomainData && !hasTimeDomainData))
		{
				fid = getProcessedFidPoints();
		}
		else if (hasTimeDomainData)
		{
			fid = buildFidFromReals();
		}

		if (fid == null)
		{
			Log.debug(logEnabled, "======== no time domain data or frequency data to work with");
		}

		return fid;
	}

	private final ComplexValue [] buildFidFromReals ()
	{
		ComplexValue fidAux[] = null;
		if (fidReal != null && fidImag != null)
		{
			Log.debug(logEnabled, "making a fid out of reals and imags");
			// Sets hasTimeDomainData as a side effect, which changes isRawDataSource and the
			// time-domain test in getReferenceRatio.
			fidPoints = VectorMath.zip(fidReal,fidImag);
			hasTimeDomainData = true;

			if (digitalCorrectionEnabled)
			{
				// Only acquisition modes 1 and 3 are corrected; any other mode only logs, and
				// fidAux stays null and is returned as null.
				if (acquisitionMode != null && (acquisitionMode == 1 || acquisitionMode == 3))
				{
					if (fidPoints != null && fidPoints.length > 0)
					{
						// Example: TD 16384 gives 8192 complex points; the array length is what
						// VectorMath.nextPowerOfTwo returns for that size.
						int size = (timeDomainSize == null) ? fidPoints.length : timeDomainSize.intValue()/2;
						fidAux = new ComplexValue[VectorMath.nextPowerOfTwo(size)];

						for (int i=0;i<fidAux.length ;i++ )
						{
							// Copies each point with its imaginary sign flipped, and fills the
							// padding beyond size with ComplexValue.ZERO.
							fidAux[i] = (i<size) ?
									new ComplexValue(fidPoints[i].getReal(),-fidPoints[i].getImaginary())
											: ComplexValue.ZERO;
						}

						Log.debug(logEnabled, "applying Bruker DigitalCorrection");
						// The returned flag is only logged; fidAux is returned whether or not the
						// correction reports success.
						final boolean appliedDigitalCorrection = DigitalCorrection.apply(fidAux, acquisitionMode, digitalModifier,
								digitalCorrectionParam, groupDelay,
								decimation, dspFirmwareVersion);
						Log.debug(logEnabled, "appliedDigitalCorrection= " + appliedDigitalCorrection);

					}
				}
				else
				{
					Log.debug(logEnabled, "ERROR: unsupported acquisition mode: " + acquisitionMode);
				}
			}
			else
			{
				// Without correction the array stored in fidPoints itself is returned.
				fidAux = fidPoints;
			}
		}
		else
		{
			Log.debug(logEnabled, "cannot make a fid");
			if (fidReal == null) Log.debug(logEnabled, "fidReal_ is null");
			if (fidImag == null) Log.debug(logEnabled, "fidImag_ is null");
			hasTimeDomainData = false;
		}
		return fidAux;
	}


	private final ComplexValue [] getProcessedFidPoints ()
	{
		Log.debug(logEnabled, " ............ in getFidPointsProcessed ........... ");
		ComplexValue fidProcessedAux[] = null;

		// Returns null when there is no processed real data or when the imaginary array's length
		// differs; with only a real array, FidUtils.fidFromSpectrum builds the FID.
		if (processedReal != null)
		{
			double [] processedSpectrum = processedReal;
			//complex representation, include imaginary part
			if( processedImag!= null)
			{
				if (processedImag.length == processedSpectrum.length)
				{
					//complex representation, include imaginary part
					double[] imaginarySpectrum = processedImag;
					fidProcessedAux = combineProcessedSpectrum(processedSpectrum, imaginarySpectrum);
				}
				else
				{
					Log.debug(logEnabled, "Failed to parse imaginary spectrum!");
				}
			}
			else
			{
				fidProcessedAux = FidUtils.fidFromSpectrum(processedSpectrum);
			}
		}

		return fidProcessedAux;
	}

	private final ComplexValue [] combineProcessedSpectrum (final double [] realSpectrum_, final double [] imaginarySpectrum_)
	{
		if (realSpectrum_ == null || imaginarySpectrum_ == null)
		{
			throw new IllegalArgumentException();
		}

		// The assert is checked only with assertions enabled; getProcessedFidPoints compares the
		// lengths before calling.
		assert (realSpectrum_.length == imaginarySpectrum_.length);

		ComplexValue [] fid = null;

		ComplexValue[] processedSpectrum = new ComplexValue[realSpectrum_.length];

		for (int i = 0; i< processedSpectrum.length; ++i)
		{
			processedSpectrum[i] = new ComplexValue(realSpectrum_[i], imaginarySpectrum_[i]);
		}

		// With zero phases the complex spectrum is reordered and inverse-transformed in place, so
		// processedSpectrum becomes the FID.
		if (phase0 == 0 && phase1 == 0)
		{
			fid = rotateFid(processedSpectrum, true);
		}
		else if (!isRawDataSource())
		{
			double phi0 = -phase0*Math.PI/ 180.0;
			double phi1 = -phase1*Math.PI/ 180.0;
			Phase myPhase = new Phase(phi0, phi1);
			double [] spectrumToPhasedCorrect = new double[processedSpectrum.length];
			// spectrumToPhasedCorrect is passed as the output array for the phase correction and
			// is then converted with fidFromSpectrum.
			FidUtils.applyPhaseCorrection(myPhase, realSpectrum_, imaginarySpectrum_, spectrumToPhasedCorrect);
			fid = FidUtils.fidFromSpectrum(spectrumToPhasedCorrect);
		}

		return fid;
	}


	private final ComplexValue [] rotateFid(final ComplexValue [] fid_ , final boolean inPlace_)
	{
		if (fid_ == null || fid_.length <= 0 )
		{
			throw new IllegalArgumentException();
		}

		// Together the two loops give output[j] = fid_[(n/2 - j) mod n] for even n; example n = 8:
		// output[0] = fid_[4], output[1] = fid_[3], output[4] = fid_[0], output[5] = fid_[7].
		ComplexValue [] rotatedFid = new ComplexValue[fid_.length];
		int index = fid_.length/2;
		for (int i=0;i<rotatedFid.length;i++)
		{
			// First step: shift left by n/2 + 1, e.g. n = 8 gives rotatedFid[0] = fid_[5] and
			// rotatedFid[7] = fid_[4].
			rotatedFid[i] = fid_[(i+index + 1)%fid_.length];
		}

		//this is a rotation (swapping 0 with size/2)
		int l = index ;
		// Second step: mirror the shifted array end to end, writing into fid_ when inPlace_ is
		// true and into rotatedFid otherwise.
		for (int j = 0 ; j < l; j++)
		{
			if (inPlace_)
			{
				fid_[j] = rotatedFid[rotatedFid.length-1-j];
				fid_[rotatedFid.length-1-j] = rotatedFid[j];
			}
			else
			{
				ComplexValue t = rotatedFid[j];
				rotatedFid[j] = rotatedFid[rotatedFid.length-1-j];
				rotatedFid[rotatedFid.length-1-j] = t;
			}
		}
		ComplexValue[] output = (inPlace_)? fid_ : rotatedFid;

		// Fft.inverse is applied to output, which is then returned; with inPlace_ true that is the
		// caller's array, which is overwritten.
		Fft.inverse(output);
		return output;
	}

	/** Makes the spectrum; a Varian one with the stored Varian import settings. */
	@Override
	public Spectrum toSpectrum () throws IOException
	{
		return varian ? toVarianSpectrum() : super.toSpectrum();
	}

	@Override
	public boolean isRawDataSource ()
	{
		// Reflects the current flag, which readFile sets and buildFidFromReals may change later.
		return hasTimeDomainData;
	}

	@Override
	public List<Action> getProcessingActions ()
	{
		// Returns a new, empty, mutable list on each call.
		return Lists.newArrayList();
	}

	private void readFile(final Path filePath_) throws FileNotFoundException
	{
		// try-with-resources closes the file, channel and HdfFile on every exit path, including
		// the early return for a spectrum that is not one-dimensional.
		try(
			  RandomAccessFile spectrumFile = new RandomAccessFile(filePath_.toString(), "r");
			  FileChannel fileChannel = spectrumFile.getChannel()) {

			long fileSize = fileChannel.size();

			// The whole file is mapped read-only and jHDF reads from that buffer.
			try(HdfFile hdfFile = HdfFile.fromByteBuffer(fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, 
     					fileSize))) { //Map file into memory

						// A missing OriginalParameters path makes jHDF throw, and the outer catch
						// turns that into a RuntimeException.
						Group hdfRoot = (Group) hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters");

						var hasAcqus = hdfRoot.getChild("acqus") != null; //a bruker spectrum
						var hasProcpar = hdfRoot.getChild("procpar") != null; //an agilent (varian) spectrum
						// varian is set before any other check, so toSpectrum follows the procpar
						// route whenever that group exists.
						varian = hasProcpar;
						var hasParameters = hdfRoot.getChild("parameters") != null; //a jeol spectrum
						var hasHeader = hdfRoot.getChild("header") != null; //an NMRPipe generated spectrum


						// More than one group may be present; each present one is read in the
						// order acqus, procpar, parameters, header, and later groups overwrite
						// shared fields such as timestamp and scanCount.
						if (!hasAcqus && !hasProcpar && !hasParameters && !hasHeader) {
							Log.debug(logEnabled, "**** FILE CONTENT NOT RECONGNIZED/SUPPORTERD YET ****");
							throw new IOException("**** FILE CONTENT NOT RECOGNIZED/SUPPORTED YET ****");
						}
				/* Reading metadata
			 * */
				hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData").getAttributes().forEach((k, v) -> {
					// nDim must be an Integer; any other type throws ClassCastException, which the
					// outer catch wraps.
					var value = v.getData();
					switch (k) {
						case "nDim":
							dimensionCount = (Integer) value;
							Log.debug(logEnabled, "nDim: " + dimensionCount);
							break;
						default:
					}
				});

				// Returning here leaves every data array null and the parameters at their
				// defaults, so the reader is still built but getFidPoints returns null.
				if (dimensionCount != 1) {
					Log.debug(logEnabled, "***** Does not appear to be a one dimensional spectrum ***** (nDim=" + dimensionCount + ")");
					return;
				}


				hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo").getAttributes().forEach((k, v) -> {

					var value = v.getData();
					switch (k) {
						case "Temperature":
							// Adds 273.15 to the stored value, e.g. 25.0 becomes 298.15.
							temperature = (double) value;
							temperature += 273.15;
							Log.debug(logEnabled, "Temperature: " + value);
							break;
						case "nDim":
							dimensionCount = (Integer) value;
							Log.debug(logEnabled, "nDim: " + dimensionCount);
							break;
						case "SW":
							if (value instanceof double[]) {
								// Only the first element of the array is kept.
								spectralWidth = ((double[]) value)[0];
								Log.debug(logEnabled, "SW= " + spectralWidth);
							}
							break;
						case "SpectrometerFrequencies":
							if (value instanceof double[]) {
								spectrometerFrequency = ((double[]) value)[0];
								Log.debug(logEnabled, "SF= " + spectrometerFrequency);
							}
							break;
						case "PulseProgram":
							pulseSequence = (String) value;
							Log.debug(logEnabled, "pulse sequence: " + value);
							break;
						case "Solvent":
							Log.debug(logEnabled, "solvent: " + value);
							break;
						case "Title":
							title = (String) value;
							Log.debug(logEnabled, "title: " + value);
							break;
						case "OrigFileFormat.str":
							origFileFormat = (String) value;
							Log.debug(logEnabled, "OrigFileFormat: " + origFileFormat);
							// The flag set here can be cleared by the processed format or a 1r
							// filename, and set again later by AQ_mod or $AQMOD.
							if ("TopSin".equalsIgnoreCase(origFileFormat)) {
								digitalCorrectionEnabled = true;
							}
							if ("TopSpin Processed".equalsIgnoreCase(origFileFormat)) {
								Log.debug(logEnabled, "it most likely came from a 1r file");
								digitalCorrectionEnabled = false;
							}
							break;
						case "OrigFilename.filename.str":
							String filename = (String) value;
							if ("1r".equalsIgnoreCase(filename)) {
								Log.debug(logEnabled, "came from a 1r file");
								digitalCorrectionEnabled = false;
							}

							if ("fid".equalsIgnoreCase(filename)) {
								Log.debug(logEnabled, "came from a fid");
							}
							if ("phasefile".equalsIgnoreCase(filename)) {
								Log.debug(logEnabled, "came from a phasefile");
							}
							if (filename.endsWith(".ft2")) {
								Log.debug(logEnabled, "came from NMRPipe as a processed file");
							}
							break;
						case "OrigFilename:":
							Log.debug(logEnabled, "OrigFilename: " + value);
							break;
						case "Origin.str":
							Log.debug(logEnabled, "Origin.str: " + value);
							break;
						case "DATATYPE":
							Log.debug(logEnabled, "DATATYPE: " + value);
							break;
						case "SpectrumTypeExt":

							if (value instanceof int[]) {
								int[] tmp = (int[]) value;
								// A first element of 0 marks time-domain raw data.
								hasTimeDomainData = tmp[0] == 0;

							}
							break;
						default:
					}
				});


				/*
				 * reading the observed nucleus
				 */
				Node nucleusNode = hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/Nucleides/0");
				Attribute isotopeNucleus = nucleusNode.getAttribute("Isotope");
				// Name and mass number are joined, e.g. name H and isotope 1 give "H1" for
				// Kind.fromName.
				Integer isotopeInt = (Integer) isotopeNucleus.getData();
				String isotopeString = String.valueOf(isotopeInt.intValue());

				Attribute nucleusName = nucleusNode.getAttribute("Name");
				final String nucleusType = (String) nucleusName.getData();

				Log.debug(logEnabled, "observed nucleus atomname= " + nucleusType + "isotopeString= " + isotopeString);
				nucleus = Kind.fromName(nucleusType.strip() + isotopeString.strip());

				// This SpecInfo sits outside RawData; a first SpectrumTypeExt element of 1 marks
				// processed frequency-domain data.
				hdfFile.getByPath("JasonDocument/NMR/NMRData/0/SpecInfo").getAttributes().forEach((k, v) -> {
					var value = v.getData();
					switch (k) {
						case "SpectrumTypeExt":
							if (value instanceof int[]) {
								int[] tmp = (int[]) value;
								hasFrequencyDomainData = tmp[0] == 1;
							}
							break;
					}
				});
				Log.debug(logEnabled, "\n Done reading SpecInfo");
				Log.debug(logEnabled, "hasTimeDomainData_: " + hasTimeDomainData);
				Log.debug(logEnabled, "hasFrequencyDomainData_: " + hasFrequencyDomainData);
				Log.debug(logEnabled, "");

				if (hasAcqus) {
					hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/acqus").getAttributes().forEach((k, v) -> {
						var value = v.getData();
						switch (k) {

							case "DATE":
								Log.debug(logEnabled, "found $date= " + value.toString());
								// The value is epoch seconds; it is formatted in the system zone
								// and parsed back by TimestampParser, e.g. 0 with a UTC zone gives
								// "1970-01-01 00:00:00".
								Instant instant = Instant.ofEpochSecond(Long.parseLong(value.toString()));
								String formattedInstant = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
										.withZone(ZoneId.systemDefault())
										.format(instant);
								Log.debug(logEnabled, formattedInstant);
								timestamp = TimestampParser.parse(formattedInstant);
								Log.debug(logEnabled, "DATE: " + value);
								break;
							case "NS":
								// Casting an Object to int unboxes an Integer; any other type
								// throws ClassCastException.
								scanCount = (int) value;
								Log.debug(logEnabled, "number scan: " + value);
								break;
							case "AQ_mod":
								acquisitionMode = ((Integer) value).doubleValue();
								// Any AQ_mod attribute turns digital correction on, even after a
								// 1r filename has turned it off.
								digitalCorrectionEnabled = true;
								break;
							case "DIGMOD":
								digitalModifier = ((Integer) value).doubleValue();
								break;
							case "GRPDLY":
								groupDelay = ((Integer) value).doubleValue();
								break;
							case "DECIM":
								decimation = ((Integer) value).doubleValue();
								break;
							case "DSPFVS":
								dspFirmwareVersion = ((Integer) value).doubleValue();
								break;
							case "TD":
								timeDomainSize = ((Integer) value).doubleValue();
								break;
							case "D":
								// Uses the element at index 1 of the D array.
								relaxationDelay = Array.getDouble(value, 1);
								Log.debug(logEnabled, "firstDelay_= " + relaxationDelay);
								break;
							default:
						}

					});
				} //if (hasAcqus)

				if (hasProcpar) {
					hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/procpar").getAttributes().forEach((k, v) -> {
						var value = v.getData();
						switch (k) {

							case "date":
								String date = (String) (value);

								// The procpar date text goes straight to TimestampParser.
								timestamp = TimestampParser.parse(date);
								Log.debug(logEnabled, "DATE: " + date + " in ms=" + timestamp);
								break;
							case "nt":
								scanCount = (int) value;
								Log.debug(logEnabled, "number scan: " + value);
								break;
							case "d1":
								relaxationDelay = (double) value;
								Log.debug(logEnabled, "relaxation delay: " + value);
								break;
							case "rfl":
								// rfl must be a Double, while rfp is parsed from its text, so rfp
								// also accepts a string value.
								rfl = ((Double) value).doubleValue();
								Log.debug(logEnabled, "rfl= " + rfl);
								break;
							case "rfp":
								rfp = Double.valueOf(value.toString());
								Log.debug(logEnabled, "rfp_= " + rfp);
								break;
						}
					});
				} //if (hasProcpar)

				if (hasParameters) {

					hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/parameters").getAttributes().forEach((k, v) -> {
						var value = v.getData();
						switch (k) {
							case "LONGDATE":
								String dateAnnotation = (String) value;
								Log.debug(logEnabled, "LONGDATE= " + dateAnnotation);
								// SimpleDateFormat uses the default zone; on a parse failure the
								// error is logged and timestamp keeps its previous value.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								try {
									Date d = formatter.parse(dateAnnotation);
									timestamp = d.getTime();
								} catch (ParseException e) {
									Log.error("Unexpected exception:", e);
								}
								break;
							case "$DATE":
								Log.debug(logEnabled, "found $date= " + value.toString());
								if (value instanceof String) {
									// A string date such as "03/15/21" becomes local midnight in
									// the system zone; any other value is treated as epoch
									// seconds, as in the acqus branch.
									DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yy");
									LocalDate localDate = LocalDate.parse(value.toString(), dateFormatter);
									timestamp = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

								} else {
									Instant instant = Instant.ofEpochSecond(Long.parseLong(value.toString()));
									String formattedInstant = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
											.withZone(ZoneId.systemDefault())
											.format(instant);
									Log.debug(logEnabled, formattedInstant);
									timestamp = TimestampParser.parse(formattedInstant);
								}
								break;
							case "$RELAXATIONDELAY":
								relaxationDelay = Double.valueOf(value.toString());

								Log.debug(logEnabled, "firstDelay_= " + relaxationDelay);
								break;
							case "$SCANS":
								scanCount = (int) value;

								Log.debug(logEnabled, "numberTransients_= " + scanCount);
								break;
							case "NTUPLES":
								String ntuplesString = (String) value;
								Log.debug(logEnabled, "NTUPLES= " + ntuplesString);
								// "FID" anywhere in the text marks time-domain data and anything
								// else marks frequency-domain data; neither branch clears the
								// other flag.
								if (ntuplesString.contains("FID")) {
									hasTimeDomainData = true;
								} else {
									hasFrequencyDomainData = true;
								}
								break;
							case "$AQMOD":
								acquisitionMode = ((Integer) value).doubleValue();
								digitalCorrectionEnabled = true;
								break;
							case "$DIGMOD":
								digitalModifier = ((Integer) value).doubleValue();
								break;
							case "$GRPDLY":
								groupDelay = ((Integer) value).doubleValue();
								break;
							case "$DECIM":
								decimation = ((Integer) value).doubleValue();
								break;
							case "$DSPFVS":
								dspFirmwareVersion = ((Integer) value).doubleValue();
								break;
							case "$TD":
								timeDomainSize = ((Integer) value).doubleValue();
								break;
							case "$NS":
								scanCount = (int) value;
								break;
							case ".OBSERVED nucleus":
								break;
							case ".observednucleus":
								break;
							case ".SHIFTREFERENCE":
								String refShift = value.toString();
								// The text is split on commas with optional spaces and must have
								// exactly four fields; example "A, B, 1, 7.26" gives
								// referenceShift 0 and referenceFrequency 7.26.
								String[] params = refShift.split(",\\s*");

								int length = params.length;
								if (length == 4) {
									referenceShift = Double.parseDouble(params[2]);
									// Leaves an infinite value unchanged so that it still reads as
									// unset.
									if (referenceShift != Double.POSITIVE_INFINITY) {
										referenceShift -= 1d;
									}
									referenceFrequency = Double.parseDouble(params[3]);
								}


								break;
							case "NPOINTS":
								// NPOINTS must be an Integer for this cast.
								pointCount = (int) value;
								break;
							case "XUNITS":
								xUnits = (String) value;
								break;
							case "FIRSTX":
								firstX = Double.valueOf(value.toString());
								break;
							case "LASTX":
								lastX = Double.valueOf(value.toString());
								break;
							case ".AVERAGES":
								// Parsed from text, so both numeric and string values are
								// accepted.
								scanCount = Integer.valueOf(value.toString());
								break;
						}
					});
				} //if (hasParameters)

				if (hasHeader) {

					hdfFile.getByPath("JasonDocument/NMR/NMRData/0/RawData/SpecInfo/OriginalParameters/header").getAttributes().forEach((k, v) -> {
						var value = v.getData();
						switch (k) {
							case "FDF2ORIG":
								// Parsed from the value's text, so a numeric or string attribute
								// works.
								lastPointHz = Double.valueOf(value.toString());
								Log.debug(logEnabled, "lastPointHz_ : " + value);
								break;
						}
					});
				} //if (hasHeader)


				//reading the FID from the Jason file
				fidReal = readDataset(hdfFile, "JasonDocument/NMR/NMRData/0/RawData/DataPoints/0");
				fidImag = readDataset(hdfFile, "JasonDocument/NMR/NMRData/0/RawData/DataPoints/1");

				//reading the processed real and imaginary data
				processedReal = readDataset(hdfFile, "JasonDocument/NMR/NMRData/0/DataPoints/0");
				processedImag = readDataset(hdfFile, "JasonDocument/NMR/NMRData/0/DataPoints/1");
			}
    } catch (FileNotFoundException fnfe) {
     			// Rethrown with the path in the message; every other exception, including the
     			// IOException for unrecognised content, is logged and wrapped in a
     			// RuntimeException.
     			throw new FileNotFoundException("File not found "+filePath_.toString());
  		} catch (Exception e){
		 	Log.error("Unexpected exception: ",e);
		 	throw new RuntimeException(e);
	 }
	}

	/* Read data from the specified dataset
    * */
	private double [] readDataset(final HdfFile hdfFile, final String datasetName)
	{
		// Returns null when the dataset is missing, which jHDF reports as HdfException, or when
		// its data is not a double array.
		double [] datasetData = null;
		try {
			Object dsData = hdfFile.getDatasetByPath(datasetName).getData();
			if (dsData instanceof double []) {
				datasetData = (double []) dsData;

			} else {
				Log.debug(logEnabled, "error reading " +datasetName);
			}
		}catch (HdfException e) {
			Log.debug(logEnabled, "dataset "+datasetName +" does not exist inside the HdfFile ");
		}
		return datasetData;
	}

}
