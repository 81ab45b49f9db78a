/*
 * Carries the compound, ppm window and save path from AutofitDialog's OK button to
 * AutofitWriteTask. It has no setters, so values fixed at construction don't change.
 */
package bratenia.ccma.autofit.dialog;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.utils.range.Range;

import java.nio.file.Path;

public class TransformLimits
{
	private Range limits;
	private Path path;
	private AlignmentSpec compound;

	public TransformLimits(AlignmentSpec cmp, Range newLimits, Path newPath)
	{
		limits = newLimits;
		path = newPath;
		compound = cmp;
	}

	@Override
	public String toString()
	{
		// The text includes the limits and the path but not the compound.
		return "transform limits = " + limits.describe()
			+ "\n" + "associated file= " + path.toString() + "\n";
	}

	//
	// get methods
	//
	public Range getLimits()
	{
		return limits;
	}

	public Path getPath()
	{
		return path;
	}

	public AlignmentSpec getCompound()
	{
		return compound;
	}
}
