package bratenia.ccma.core.ui.controls.menus;

import javafx.scene.control.Menu;

/**
 * A menu of action items; an underscore in its name marks the mnemonic letter.
 */
public class ActionMenu extends Menu
{
	public ActionMenu(String name)
	{
		super(name);
		// With mnemonic parsing, "_File" shows as "File" with F as its key.
		setMnemonicParsing(true);
	}
}
