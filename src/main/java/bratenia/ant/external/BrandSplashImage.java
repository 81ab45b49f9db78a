/*
 * Produces the brand splash image for a build step. It first checks that the brand font resolved
 * to the expected face, then finds the configured source image as a resource. It draws the
 * wordmark onto that image at a fixed position and size, adds a border, and returns the result
 * from createImage. setSrcFile must be given a file before createImage runs.
 */
package bratenia.ant.external;

import bratenia.ccma.common.desktop.BrandingUtils;
import bratenia.ccma.common.desktop.ResourceLocator;
import bratenia.utils.PlatformDetector;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javafx.scene.image.Image;

import org.apache.tools.ant.BuildException;

/**
 * Splash image task for the brand.
 */
public class BrandSplashImage extends AbstractImageTask
{
	/**
	 * Resource path of the source image, looked up by its string form; it stays null until
	 * setSrcFile receives a non-null file.
	 */
	private Path srcFile_;

//	--------------------------------------------------------------------------
//	Accessors
//	--------------------------------------------------------------------------

	public void setSrcFile(File src)
	{
		// A null File is stored as null; createImage then fails on it, and that failure reaches
		// the build as a BuildException.
		this.srcFile_ = (src == null ? null : src.toPath());
	}

//	--------------------------------------------------------------------------
//	Protected Methods
//	--------------------------------------------------------------------------

	/**
	 * Build the splash image from the source file.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected Image createImage()
	{
		Image ret = null;

		try
		{
		    // Drawing only goes ahead when the brand font's name equals the expected face name;
		    // any other name stops the build here, before the image is touched.
		    if (!BrandingUtils.getBrandFont().getName().equals("TradeGothicLTStd-Light"))
		    {
		        String errorMsg = "Error cannot create necessary font!";
                // On macOS the message gains a hint about the local display login and the font
                // installation.
                if (PlatformDetector.isMac())
		        {
		            errorMsg += "\nOn OS X this means the user running the build is not logged in locally (owning the display) OR the font is not installed on the system!";
		        }
                throw new BuildException(errorMsg);
		    }

			// Verify that the image file exists
			URL imageFileUrl = ResourceLocator.findResource(srcFile_.toString());
			// A path the locator cannot resolve stops the build instead of passing a null URL to
			// the Image constructor.
			if (imageFileUrl == null)
			{
				throw new BuildException("cannot modify null image!");
			}
			Image image = new Image(imageFileUrl.toString());
			// For the splash the wordmark position (328, 111) and size 40 are fixed, unlike the
			// configurable wordmark task.
			ret = BrandingUtils.drawWordmark(image, 328, 111, 40, false, "V", null);
			ret = BrandingUtils.addBorder(ret, 12, 270, 10);
		}
		catch (Exception ex)
		{
			// Every exception from the block is wrapped in a new BuildException, including the
			// BuildExceptions thrown above, which then become the cause.
			throw new BuildException(ex);
		}

		return ret;
	}
}
