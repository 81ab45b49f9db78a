/*
 * Base text field for the quick filter that sets a localized prompt and installs a hotkey that
 * moves focus into the field. The handler is registered as a KEY_PRESSED event filter on the scene
 * root, so it sees key presses anywhere in the scene before the focused node does. dispose removes
 * it again.
 */
package bratenia.ccma.quickfilter;

import bratenia.ccma.core.Messages;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.ccma.common.ui.fx.input.KeyHandler;
import bratenia.utils.PlatformDetector;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public abstract class QuickFilterField extends TableHelper<Map.Entry<AlignmentSpec, Profile>>
{	
	private KeyHandler focusHotkeyHandler;
	
	protected QuickFilterField()
	{
		setPromptText(Messages.printf(Messages.pluralize(Messages.compoundQuickFilterFieldText$, PlatformDetector.isMac())));
		initialize();
	}
	
	@Override
	public void dispose()
	{
		tearDown();
		super.dispose();		
	}
	
	private void initialize()
	{		
		/*
		 * Create key and listener to establish focus where appropriate
		 */
		focusHotkeyHandler = event ->
		{
			// When the field already has focus the key passes through untouched; otherwise the
			// field takes focus and the event is consumed so no other node acts on it.
			if (! isFocused() && KeyCombination.valueOf(Messages.compoundQuickFilterFocusHotKey$).match(event))
			{
				QuickFilterField.this.requestFocus();
				event.consume();
			}
		};
		
		/*
		 * Stuff that can only happen once this is installed in the UI Filter
		 */
		sceneProperty().addListener(new ChangeListener<Scene>()
		{
			@Override
			public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue)
			{
				if (newValue != null && newValue.getRoot() != null)
				{
					getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, focusHotkeyHandler);
					// Self-removal after the first scene with a root keeps the handler from being
					// registered twice.
					sceneProperty().removeListener(this);
				}
			}
		});
	}
	
	private void tearDown()
	{
		// The handler can be removed only while the field is still in a scene, since it was added
		// to that scene's root.
		if (this.getScene() != null)
		{
			this.getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, focusHotkeyHandler);
		}	}
}
