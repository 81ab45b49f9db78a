package bratenia.ccma.core.gui.controls.text;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

/**
 * A text area for a comment: the text is committed when the area loses the focus or on Shortcut+Enter, if it
 * changed since the last commit.
 */
public class CommentArea extends TextArea
{
	private EventHandler<ActionEvent> onCommit;
	private String committed;

	public CommentArea()
	{
		setWrapText(true);
		// Gaining the focus records the text as the baseline, so focusing and leaving without
		// typing commits nothing.
		focusedProperty().addListener((property, was, focused) ->
		{
			if (focused)
				committed = getText();
			else
				commit();
		});
		setOnKeyPressed(event ->
		{
			if (event.getCode() == KeyCode.ENTER && event.isShortcutDown())
			{
				// The event is consumed so Shortcut+Enter does not also insert a line break.
				event.consume();
				commit();
			}
		});
	}

	/** @param handler told when the text is committed, or null */
	public void setOnCommit(EventHandler<ActionEvent> handler)
	{
		onCommit = handler;
	}

	private void commit()
	{
		// Before the first focus the baseline is null, so any text counts as changed. Without a
		// handler the baseline is left as it is.
		if (onCommit != null && !getText().equals(committed))
		{
			committed = getText();
			onCommit.handle(new ActionEvent(this, this));
		}
	}
}
