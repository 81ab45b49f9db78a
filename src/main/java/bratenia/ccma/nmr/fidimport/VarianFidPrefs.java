/*
 * Holds the import conversion settings for Varian FID files in one shared object, backed by Config
 * keys under "converter.import.varianfid". createDefaultSettings builds built-in values,
 * readSettings loads the saved ones, and writeSettings stores them back. The phasing choice is
 * split in two: auto phasing and zero-only phasing are ConversionSettings fields, while vnmr
 * phasing travels as the string option "agilent.fid.data.import.phasing". Both readSettings and
 * writeSettings settle a clash between auto and vnmr phasing in favour of vnmr.
 */
package bratenia.ccma.nmr.fidimport;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings;
import bratenia.ccma.nmr.fid.conversion.source.ConversionPrefs;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.utils.logging.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/** Class to read and write the varian fid prefs based on a singleton. */
public final class VarianFidPrefs extends ConversionPrefs
{

	// /////////////////////////////////////////////////////////////////////////
	// INTERFACE METHODS
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the singleton instance
	 * 
	 * @return the singleton instance of this class.
	 */
	public static ConversionPrefs getInstance()
	{
		// The object is created on the first call, and every later call returns that same object.
		if( instance == null )
			instance = new VarianFidPrefs();

		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public ConversionSettings createDefaultSettings()
	{
		// Zero fill and baseline type come from the Agilent FID constants in ImportDefaults, not
		// from Config.
		int zeroFill = ImportDefaults.DEFAULT_AGILENT_FID_ZERO_FILL;
		boolean waterSuppression = false;
		double lineBroadening = 0.0;
		ConversionSettings.BaselineType defaultBctype =
			ConversionSettings.BaselineType.fromName( ImportDefaults.DEFAULT_AGILENT_FID_BCTYPE );
		// The default baseline correction carries one setting, the number of spline windows, keyed
		// as "spline.num.bp.windows".
		ConversionSettings.BaselineCorrection bcSettings =
			new ConversionSettings.BaselineCorrection(defaultBctype,
				ImmutableMap.of(
					"spline.num.bp.windows",
						Integer.valueOf( BaselineSettings.DEFAULT_SPLINE_WINDOWS )));
		double shimLimit = -1.0;
		Map<String, String> options = Maps.newHashMap();

		// Options are stored as the strings "true" or "false", which writeSettings turns back into
		// booleans with Boolean.parseBoolean; the defaults turn vnmr phasing on and zero-only
		// phasing off.
		options.put( "agilent.fid.data.import.phasing",
			String.valueOf( true ) );

		options.put( "agilent.fid.data.zerophase.only",
			String.valueOf( false ) );
		// The defaults pass false to the four inherited setting helpers, where readSettings passes
		// true, and they turn auto phasing and zero-only phasing off.
		return new ConversionSettings( dcCorrectionSetting( false ),
						referenceDssSetting( false ),
						overwriteSetting( false ),
						openResultSetting( false ),
						zeroFill,
						false,
						false,
						bcSettings,
						shimLimit,
						lineBroadening,
						waterSuppression,
						options);
	}

	/** {@inheritDoc} */
	@Override
	public ConversionSettings readSettings()
	{
		int zeroFill = Config.getInt( "converter.import.varianfid.zerofill" );
		boolean waterSuppression = Config
			.getBoolean( "converter.import.varianfid.watersuppression" );
		double lineBroadening =
			Config.getDouble( "converter.import.varianfid.linebroadening" );
		ConversionSettings.BaselineCorrection bcSettings =
			readBaselineCorrection(
				"converter.import.varianfid.bctype",
				"converter.import.varianfid.bcsettings" );
		double shimLimit =
			Config.getDouble( "converter.import.varianfid.shimcorrection" );
		boolean autoPhasing =
			Config.getBoolean( "converter.import.varianfid.phasing.auto" );
		boolean phasingVnmr =
			Config.getBoolean( "converter.import.varianfid.phasing.vnmr" );
		// The zero-only flag is used twice: once as the ConversionSettings field and once as a
		// string option.
		boolean phasingZeroOnly =
			Config.getBoolean( "converter.import.varianfid.phasing.auto.zeroonly" );
		/*
		 * Auto and vnmr phasing both set is an invalid combination; assume
		 * the user intended vnmr phasing.
		 */
		if( autoPhasing && phasingVnmr )
		{
			Log.info( "WARNING: found invalid phasing prefs." );
			// phasingZeroOnly is left as read, so it can still be true alongside vnmr phasing.
			autoPhasing = false;
			phasingVnmr = true;
		}
		Map<String, String> options = Maps.newHashMap();

		options.put( "agilent.fid.data.import.phasing",
			String.valueOf( phasingVnmr ) );

		options.put( "agilent.fid.data.zerophase.only",
			String.valueOf( phasingZeroOnly ) );

		return new ConversionSettings( dcCorrectionSetting( true ),
						referenceDssSetting( true ),
						overwriteSetting( true ),
						openResultSetting( true ),
						zeroFill,
						autoPhasing,
						phasingZeroOnly,
						bcSettings,
						shimLimit,
						lineBroadening,
						waterSuppression,
						options);
	}

	/** {@inheritDoc} */
	@Override
	public void writeSettings( ConversionSettings varianFidSettings )
	{
		// The inherited part of the settings is written first; only the Varian keys follow.
		super.writeSettings( varianFidSettings );

		Config.put( "converter.import.varianfid.zerofill",
			varianFidSettings.getZeroFill() );

		Config.put( "converter.import.varianfid.watersuppression",
			varianFidSettings.isWaterSuppression() );

		Config.put( "converter.import.varianfid.linebroadening",
			varianFidSettings.getLineBroadening() );

		Config.put( "converter.import.varianfid.bctype",
			varianFidSettings.getBaselineCorrection().getType().getName() );

		String bcSettingsString =
			BaselineSettings
				.toSettingsString( varianFidSettings.getBaselineCorrection().getSettings() );

		// An empty baseline settings string is not stored, so whatever value was saved before
		// under the bcsettings key stays in Config.
		if( !bcSettingsString.isEmpty() )
			Config.put( "converter.import.varianfid.bcsettings", bcSettingsString );

		Config.put( "converter.import.varianfid.shimcorrection",
			varianFidSettings.getShimCorrection() );

		boolean phasingAuto =
			varianFidSettings.isAutoPhasing();
		Map<String, String> options = varianFidSettings.getOptions();
		// A missing option counts as false. Settings built without these options therefore save
		// vnmr and zero-only phasing as off.
		String vnmr = options.get( "agilent.fid.data.import.phasing" );
		boolean phasingVnmr =
			(vnmr == null) ? false : Boolean.parseBoolean( vnmr );
		String zphase = options.get( "agilent.fid.data.zerophase.only" );
		boolean phasingZeroOnly =
			(zphase == null) ? false : Boolean.parseBoolean( zphase );

		/*
		 * Auto or zero-only phasing combined with vnmr phasing is invalid;
		 * keep vnmr phasing and turn auto phasing off.
		 */
		if( (phasingAuto && phasingVnmr) || (phasingZeroOnly && phasingVnmr) )
		{
			Log.info( "WARNING: fixing invalid phasing prefs!" );
			phasingVnmr = true;
			phasingAuto = false;
		}
		Config.put( "converter.import.varianfid.phasing.auto",
			phasingAuto );
		Config.put( "converter.import.varianfid.phasing.vnmr",
			phasingVnmr );
		// Zero-only is saved as given even when a clash was found. For example, zeroOnly=true,
		// vnmr=true and auto=false are saved unchanged. readSettings then gets that same
		// combination without a warning, because auto is false.
		Config.put( "converter.import.varianfid.phasing.auto.zeroonly",
			phasingZeroOnly );
	}

	// /////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * private constructor to ensure we use the singleton
	 */
	private VarianFidPrefs()
	{
	}

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The private instance of this class.
	 */
	private static VarianFidPrefs instance = null;
}
