/*
 * Loads the example Ant build file into a new project that writes to a JUnit temporary directory,
 * runs its images target, and reads the written images back with ImageIO to compare them with the
 * source image. A second test runs the wordmark task directly on a source file that does not exist
 * and expects the build to fail with a BuildException.
 */
package bratenia.ant.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the example build file in Ant: both brand tasks write their images. */
class BrandImageTasksTest
{
	@TempDir
	Path out;

	/**
	 * Each call builds a new configured project. Both properties are set as user properties before
	 * configureProject reads the build file, so property tasks in the file cannot override them.
	 */
	private Project project()
	{
		Project project = new Project();
		project.init();
		project.setUserProperty("out.dir", out.toString());
		// surefire sets the system property basedir, which Ant would take for the build file's
		project.setUserProperty("basedir", new File("examples/brand").getAbsolutePath());
		ProjectHelper.configureProject(project, new File("examples/brand/build.xml"));
		return project;
	}

	@Test
	void buildFileWritesSplashAndWordmark() throws Exception
	{
		project().executeTarget("images");

		BufferedImage source = ImageIO.read(new File("examples/brand/splash-source.png"));
		BufferedImage splash = ImageIO.read(out.resolve("splash.png").toFile());
		BufferedImage wordmark = ImageIO.read(out.resolve("wordmark.png").toFile());
		// the splash gains a 10 pixel shadow on each side; its corner is transparent
		assertEquals(source.getWidth() + 20, splash.getWidth());
		// The unsigned shift keeps the alpha byte in 0..255; a signed shift would give -1 for an
		// opaque pixel.
		assertEquals(0, splash.getRGB(0, 0) >>> 24);
		assertEquals(source.getWidth(), wordmark.getWidth());
		// At least one pixel must differ, so the wordmark is not an unchanged copy of the source.
		assertNotEquals(countDiffering(source, wordmark), 0);
	}

	@Test
	void missingSourceImageFailsTheBuild()
	{
		// The task runs outside the build file, so it gets a configured project by hand before
		// execute.
		BrandWordmarkImage task = new BrandWordmarkImage();
		task.setProject(project());
		task.setSrcFile(out.resolve("none.png").toFile());
		task.setDestFile(out.resolve("x.png").toFile());
		assertThrows(BuildException.class, task::execute);
	}

	/**
	 * Compares pixels at the same coordinates over the size of a. For example, two 2x2 images that
	 * differ in one pixel give 1. b must be at least as large as a, or getRGB throws.
	 */
	private static int countDiffering(BufferedImage a, BufferedImage b)
	{
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
		return n;
	}
}
