package bratenia.ccma.graphview;

import javafx.scene.image.Image;

/**
 * The icons of the spectrum graph's menus.
 */
final class GraphIcons
{
	/** The icon of the location filter by the selected region. */
	static final Image REGION_FILTER = new Image(
		GraphIcons.class.getResource("/graphics/icons/profiler/16x16/region.filter.png").toExternalForm());

	/**
	 * Not instantiable. A missing icon file fails the class's initialisation.
	 */
	private GraphIcons()
	{
	}
}
