package bratenia.ccma.common.framework.scene;

/**
 * The part that builds the application's scene.
 */
public interface SceneSupport
{
}
