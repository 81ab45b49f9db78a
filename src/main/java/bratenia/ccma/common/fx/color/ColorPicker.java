package bratenia.ccma.common.fx.color;

import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * A colour chooser control whose palette offers the colours already used elsewhere.
 */
public class ColorPicker extends StackPane
{
	/**
	 * One picker per control; getPicker and getControl return this same instance.
	 */
	private final Picker picker = new Picker();

	public ColorPicker()
	{
		getChildren().add(picker);
	}

	public Picker getPicker()
	{
		return picker;
	}

	/** @return the picker control ({@link #getPicker()}) */
	public Picker getControl()
	{
		return picker;
	}

	/**
	 * The colour picker control itself.
	 */
	public static final class Picker extends javafx.scene.control.ColorPicker
	{
		private final ObservableSet<Color> usedColors = FXCollections.observableSet();

		Picker()
		{
			// Any change to the set replaces all custom colours, so they always mirror the set. A
			// colour added straight to getCustomColors is lost on the next change.
			usedColors.addListener((SetChangeListener<Color>) change -> getCustomColors().setAll(usedColors));
		}

		/**
		 * Returns the colours in use elsewhere, shown as the picker's custom colours.
		 */
		public Set<Color> getUsedColors()
		{
			// Returned live: adding or removing a colour here updates the palette at once.
			return usedColors;
		}

		public Color getColor()
		{
			return getValue();
		}

		public void setColor(Color color)
		{
			setValue(color);
		}

		/** Sets what runs when the user picks a colour; {@code null} for nothing. */
		public void setHandler(EventHandler<ActionEvent> handler)
		{
			setOnAction(handler);
		}
	}
}
