package bratenia.ccma.common.ui.controls.fields;

import bratenia.ccma.common.fx.control.field.validation.ValidationResult;
import bratenia.ccma.ph.csi.IntegerValueFactory;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A text field for one number within the bounds of its value factory. Text that is not a valid number gives no value.
 * The field commits its number (fires its action) on Enter and when it loses the focus; invalid text commits nothing.
 */
public class NumericField extends TextField
{
	/**
	 * The value factory sets the bounds and digits; every parse, format and check goes through it,
	 * so it must be set before any text is typed.
	 */
	private final ObjectProperty<IntegerValueFactory> factory = new SimpleObjectProperty<>();
	private final BooleanProperty nullable = new SimpleBooleanProperty();
	private Number value;

	public NumericField(IntegerValueFactory factory)
	{
		this.factory.set(factory);
		setPrefColumnCount(6);
		textProperty().addListener((o, old, text) ->
			{
				// The value is parsed once per text change, so getValue never parses. Text that
				// fails the check, and empty text, both give null.
				value = check() != null || text.isEmpty() ? null : this.factory.get().parse(text);
			});
		// Losing the focus commits the same way Enter does, so a number typed before tabbing away
		// is not lost.
		focusedProperty().addListener((o, was, focused) ->
			{
				if (!focused)
					{
						fireEvent(new ActionEvent());
					}
			});
		// A filter runs before the action handlers. Consuming the event here means that handlers
		// only ever see a valid number.
		addEventFilter(ActionEvent.ACTION, event ->
			{
				if (!isValid())
					{
						event.consume();
					}
			});
	}

	public NumericField(IntegerValueFactory factory, double initial)
	{
		this(factory);
		// The initial number is shown through the factory's format, so it carries the factory's
		// digits.
		setValue(initial);
	}

	/**
	 * Shows the given number.
	 */
	public void setValue(double number)
	{
		setText(factory.get().format(number));
	}

	/**
	 * Shows the given number, or no text for null.
	 */
	public void setValue(Number number)
	{
		if (number == null)
			{
				setText("");
			}
		else
			{
				setValue(number.doubleValue());
			}
	}

	/**
	 * The bounds and digits of the field's numbers.
	 */
	public ObjectProperty<IntegerValueFactory> valueFactoryProperty()
	{
		return factory;
	}

	/**
	 * Whether an empty field is valid; its value is then null.
	 */
	public BooleanProperty nullAllowedProperty()
	{
		return nullable;
	}

	/**
	 * Gives the field a help tooltip showing the icon beside its text.
	 */
	public void setHelpIcon(Image icon, Tooltip help)
	{
		help.setGraphic(new ImageView(icon));
		setTooltip(help);
	}

	/**
	 * Returns the number the text shows, or null when the text is empty or not valid.
	 */
	public Number getValue()
	{
		return value;
	}

	public boolean isValid()
	{
		return check() == null;
	}

	/**
	 * Checks the text against the field's bounds.
	 */
	public ValidationResult getValidation()
	{
		return new ValidationResult(check());
	}

	/**
	 * Returns why the text is not valid, or null; the detailed form quotes the text.
	 */
	public String getErrorMessage(boolean detailed)
	{
		String reason = check();
		return reason == null || !detailed ? reason : "\"" + getText() + "\": " + reason;
	}

	private String check()
	{
		// Empty text is valid only when null is allowed. Any other text is valid when the
		// factory's check gives no reason.
		return nullable.get() && getText().isEmpty() ? null : factory.get().check(getText());
	}
}
