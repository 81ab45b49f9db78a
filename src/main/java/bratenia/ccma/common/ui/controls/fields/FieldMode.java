package bratenia.ccma.common.ui.controls.fields;

/**
 * How an input field takes its text: DEFAULT edits the value as typed.
 */
public enum FieldMode
{
    /**
     * The only mode, so RangeField.setMode has nothing to switch and only rejects null.
     */
    DEFAULT
}
