/*
 * Lists the spectrum processing effects, each pairing a label taken from Messages with an icon
 * base name that getIcon turns into a 24x24 image path.
 */
package bratenia.ccma.app;

import bratenia.ccma.desktop.ImageLoader;

import javafx.scene.image.Image;

/**
 * A processing effect the Processor applies to a spectrum, with its label and icon.
 */
public enum ProcessingEffect
{
	/**
	 * Labels are read from the Messages fields when this enum loads, so they stay fixed for the
	 * rest of the run.
	 */
	LINE_BROADENING(Messages.processingEffectLineBroadening$, "line.broadening"),
	PHASING(Messages.processingEffectPhasing$, "phasing"),
	BASELINE_CORRECTION(Messages.processingEffectBaseline$, "baseline.correction"),
	SHIM_CORRECTION(Messages.processingEffectShim$, "shim.correction"),
	REGION_DELETION(Messages.processingEffectRegionDeletion$, "region.deletion"),
	REVERSE(Messages.processingEffectReverse$, "reverse");

	private final String label;
	private final String iconName;

	private ProcessingEffect(String label, String iconName)
	{
		this.label = label;
		this.iconName = iconName;
	}

	public String getLabel()
	{
		return label;
	}

	public Image getIcon()
	{
		// The image is loaded anew on each call; for example PHASING loads
		// /graphics/icons/processor/24x24/phasing.png.
		return ImageLoader.load("/graphics/icons/processor/24x24/" + iconName + ".png");
	}
}
