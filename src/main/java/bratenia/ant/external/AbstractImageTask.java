package bratenia.ant.external;

import bratenia.ccma.common.desktop.BrandingUtils;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task base that builds an image (with the JavaFX toolkit started) and writes it as a PNG file.
 */
public abstract class AbstractImageTask extends Task
{
	private File destFile_;

	public void setDestFile(File dest)
	{
		this.destFile_ = dest;
	}

	@Override
	public void execute()
	{
		if (destFile_ == null)
		{
			throw new BuildException("destFile is required");
		}
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException alreadyStarted)
		{
			// the toolkit is already running
		}
		Image image = createImage();
		try
		{
			// Made absolute first so that a bare file name still has a parent folder to create.
			File folder = destFile_.getAbsoluteFile().getParentFile();
			folder.mkdirs();
			ImageIO.write(BrandingUtils.toBufferedImage(image), "png", destFile_);
		}
		catch (IOException ex)
		{
			// Wrapped so that Ant reports a write failure as a build failure.
			throw new BuildException(ex);
		}
		log("wrote " + destFile_);
	}

	/**
	 * @return the image to write to the destination file
	 * @throws BuildException If any error occurs.
	 */
	protected abstract Image createImage();
}
