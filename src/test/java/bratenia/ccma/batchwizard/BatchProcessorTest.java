package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.batchwizard.BatchProcessSettings.LineBroadeningSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The batch process steps applied in order to two spectra (the save after them is behind the licence check). */
class BatchProcessorTest
{
	@BeforeAll
	static void startFx()
	{
		try
			{
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
	}

	private static Spectrum spectrum(double hz)
	{
		int n = 1024;
		ComplexValue[] fid = new ComplexValue[n];
		for (int i = 0; i < n; i++)
			{
				double t = i / 6000.0;
				double decay = Math.exp(-t * 5);
				fid[i] = new ComplexValue(decay * Math.cos(2 * Math.PI * hz * t), decay * Math.sin(2 * Math.PI * hz * t));
			}
		return new Spectrum(new SpectrumHeader(600.0, 6000.0, n / 6000.0, n, 4.7, 0.0), fid);
	}

	@Test
	void stepsAppliedToEachSpectrum()
	{
		assertFalse(Activation.getInstance().isLicensed());
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setProcessingSteps(List.of(ProcessingStep.CHANGE_PH, ProcessingStep.LINE_BROADENING, ProcessingStep.REGION_DELETION));
		settings.setPh(new PhSettings(false, 6.5, null, false, null, null));
		settings.setLineBroadening(new LineBroadeningSettings(true, 2.0, 1.2));
		settings.setRegionDeletion(new Range(4.6, 4.8));

		for (Spectrum s : new Spectrum[] {spectrum(300), spectrum(-900)})
			{
				double lastBefore = s.getFid()[1000].getMagnitude();
				BatchProcessor.process(s, settings, "sample.cnx");
				assertEquals(6.5, s.getPh().getValue());
				assertTrue(s.getFid()[1000].getMagnitude() < lastBefore);
				int water = (int) Math.round(s.convert(RangeUnit.PPM, RangeUnit.PTS, 4.7));
				assertEquals(0.0, s.getData()[water]);
				assertEquals(1, s.getActions().size());
			}
	}
}
