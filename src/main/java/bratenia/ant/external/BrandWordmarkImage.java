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
 * Wordmark image task for the brand.
 */
final public class BrandWordmarkImage extends AbstractImageTask
{
	private int x_;
	private int y_;
	private float size_;
	/**
	 * Null until setSrcFile is called; createImage needs it set.
	 */
	private Path srcFile_;

//	--------------------------------------------------------------------------
//	Accessors
//	--------------------------------------------------------------------------

	/**
	 * Set the X coordinate at which the wordmark is drawn.
	 * @param x
	 */
	public void setX(String x)
	{
		// Ant hands the attribute over as text, so a non-integer value throws
		// NumberFormatException while the attribute is being set, before createImage runs.
		this.x_ = Integer.parseInt(x);
	}

	/**
	 * Set the Y coordinate at which the wordmark is drawn.
	 * @param y
	 */
	public void setY(String y)
	{
		this.y_ = Integer.parseInt(y);
	}

	/**
	 * Set the size of the wordmark.
	 * @param size
	 */
	public void setSize(String size)
	{
		// Fractional sizes such as "12.5" are accepted.
		this.size_ = Float.parseFloat(size);
	}

	public void setSrcFile(File src)
	{
		this.srcFile_ = (src == null ? null : src.toPath());
	}

//	--------------------------------------------------------------------------
//	Protected Methods
//	--------------------------------------------------------------------------

	/**
	 * Draw the wordmark at the configured location onto the source image.
	 * @return The newly constructed Image, ready for rendering to an IMG file.
	 * @throws BuildException If any error occurs.
	 */
	@Override
	protected Image createImage()
	{
		Image ret = null;

		try
		{
            // Checking the font first makes a build without the brand font fail with a readable
            // message, instead of drawing the wordmark in some other face.
            if (!BrandingUtils.getBrandFont().getName().equals("TradeGothicLTStd-Light"))
		    {
		        String errorMsg = "Error cannot create necessary font!";
		        if (PlatformDetector.isMac())
		        {
		            errorMsg += "\nOn OS X this means the user running the build is not logged in locally (owning the display) OR the font is not installed on the system!";
		        }
                throw new BuildException(errorMsg);
		    }

			// Verify that the image file exists
			URL imageFileUrl = ResourceLocator.findResource(srcFile_.toString());
			// findResource gives null when no resource matches the path; stop here rather than
			// hand the Image a null URL.
			if (imageFileUrl == null)
			{
				throw new BuildException("cannot modify null image!");
			}
			Image image = new Image(imageFileUrl.toString());
			// x_, y_ and size_ stay 0 when their attributes are left out of the task.
			ret = BrandingUtils.drawWordmark(image, x_, y_, size_, false, "V", null);
		}
		catch (Exception ex)
		{
			// Every failure is rewrapped, including the BuildExceptions thrown above, so Ant
			// always reports it as a build failure.
			throw new BuildException(ex);
		}

		return ret;
	}
}
