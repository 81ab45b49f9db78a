/*
 * Builds the reference card editing form from two titled grids of label and text field rows and a
 * status label, all backed by the editor's RefEditorState. Each row's commit step parses the
 * field's text and runs the result through the editor as a ChangePropertyAction. The state's
 * listener feeds changes back into the fields through showState. Each field's user data holds the
 * text last shown from the card.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.i.refcards.undo.ChangePropertyAction;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.ccma.refeditor2.RefEditorState.IdentifierType;
import bratenia.ccma.refeditor2.RefEditorState.Property;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The reference card form: the required fields (CCID, name, formula, weight), the optional identifiers
 * (IUPAC name, CAS number, InChI, SMILES, structure file) and the card's statuses. A field's edit is applied
 * when Enter is pressed or the field is left, through an undoable {@link ChangePropertyAction}; a CCID or
 * weight that is not a number is refused and the field shows the card's value again.
 */
final class DetailPane extends VBox
{
	private final RefEditor editor;
	private final TextField ccid = new TextField();
	private final TextField name = new TextField();
	private final TextField formula = new TextField();
	private final TextField weight = new TextField();
	private final Map<IdentifierType, TextField> optional = new EnumMap<>(IdentifierType.class);
	private final Label status = new Label();
	/**
	 * Registered on the state in the constructor and removed in dispose; each change object it
	 * receives goes straight to showState.
	 */
	private final ModelListener listener = change -> Checks.run(() -> showState(change));

	DetailPane(RefEditor editor)
	{
		this.editor = editor;
		GridPane required = new GridPane();
		row(required, 0, Messages.mCompPaneCcidLabelText$, ccid, Property.CCID, DetailPane::parseCcid);
		row(required, 1, Messages.mCompPaneNameLabelText$, name, Property.COMMON_NAME, String::trim);
		row(required, 2, Messages.mCompPaneFormulaLabelText$, formula, Property.MOL_FORMULA, String::trim);
		row(required, 3, Messages.mCompPaneWeightLabelText$, weight, Property.MOL_WEIGHT, DetailPane::parseWeight);
		GridPane optionalGrid = new GridPane();
		// Labels are looked up by the type's ordinal, so the array needs one entry per
		// IdentifierType constant in declaration order; a sixth constant would run past its end.
		String[] labels = { Messages.mCompPaneIupacLabelText$, Messages.mCompPaneCasLabelText$,
			Messages.mCompPaneInchiLabelText$, Messages.mCompPaneSmilesLabelText$, Messages.mCompPaneStructureLabelText$ };
		for (IdentifierType type : IdentifierType.values())
		{
			TextField field = new TextField();
			optional.put(type, field);
			// Every optional row edits the single OPT_FIELDS property: its parse step puts the
			// trimmed text under this row's type in the state's optional field map and returns
			// that map as the new value.
			row(optionalGrid, type.ordinal(), labels[type.ordinal()], field, Property.OPT_FIELDS, text -> {
				Map<IdentifierType, String> fields = editor.getState().getOptFields();
				fields.put(type, text.trim());
				return fields;
			});
		}
		Button choose = new Button("...");
		choose.setOnAction(e -> chooseStructure());
		optionalGrid.add(choose, 2, IdentifierType.STRUCTURE.ordinal());
		status.setWrapText(true);
		TitledPane req = new TitledPane(Messages.mCompPaneReqInfoBorderTitle$, required);
		TitledPane opt = new TitledPane(Messages.mCompPaneOptInfoBorderTitle$, optionalGrid);
		req.setCollapsible(false);
		opt.setCollapsible(false);
		getChildren().addAll(req, opt, status);
		setSpacing(8);
		setPadding(new Insets(8));
		// Besides the field properties the pane listens for DOCUMENT_FILE, which matches no field
		// in showState but refreshes the status lines that depend on where the card is saved.
		editor.getState().addListener(listener, Property.CCID, Property.COMMON_NAME, Property.MOL_FORMULA,
			Property.MOL_WEIGHT, Property.OPT_FIELDS, EditorModelBase.Change.DOCUMENT_FILE);
		showState(null);
	}

	void dispose()
	{
		// Without this the state would keep calling showState on a pane that is no longer shown.
		editor.getState().removeListener(listener);
	}

	private void row(GridPane grid, int row, String label, TextField field, Property property,
		Function<String, Object> parse)
	{
		grid.setHgap(6);
		grid.setVgap(4);
		grid.addRow(row, new Label(label), field);
		GridPane.setHgrow(field, Priority.ALWAYS);
		// Runs both on Enter and on focus loss. The user data check skips the run when the text
		// still equals what show last set, as when a field is entered and left without typing.
		Runnable commit = () -> {
			if (field.getText().equals(field.getUserData()))
				return;
			Object value;
			try
			{
				value = parse.apply(field.getText());
			}
			catch (IllegalArgumentException notANumber)
			{
				// A parse failure, such as Long.valueOf on the CCID text 12a, puts the card's
				// current value back into the field and records nothing.
				showState(property);
				return;
			}
			editor.execute(new ChangePropertyAction(editor, property, value));
		};
		field.setOnAction(e -> commit.run());
		field.focusedProperty().addListener((o, was, now) -> {
			if (!now)
				commit.run();
		});
	}

	private static Object parseCcid(String text)
	{
		// Blank text clears the CCID to null; other text must be a whole number after trimming, or
		// NumberFormatException reaches the commit step.
		return text.isBlank() ? null : Long.valueOf(text.trim());
	}

	private static Object parseWeight(String text)
	{
		// Blank text maps to MolecularWeight.EMPTY, not null; Double.parseDouble also takes forms
		// such as 1e3, read as 1000.
		return text.isBlank() ? MolecularWeight.EMPTY : new MolecularWeight(Double.parseDouble(text.trim()));
	}

	private void chooseStructure()
	{
		FileChooser chooser = new FileChooser(editor.getLocation());
		chooser.setTitle(Messages.mCompPaneStructureChooserTitle$);
		ExtensionFilter mol = new ExtensionFilter(Messages.mCompPaneStructureChooserFilterDesc$, "*.mol", "*.sdf");
		chooser.getFilters().add(mol);
		chooser.setFilter(mol);
		// A cancelled dialog gives null and leaves the card unchanged; a chosen file's full path
		// string replaces the structure entry through the same undoable OPT_FIELDS change that a
		// typed edit uses.
		Path file = chooser.showOpenDialog(getScene().getWindow());
		if (file != null)
		{
			Map<IdentifierType, String> fields = editor.getState().getOptFields();
			fields.put(IdentifierType.STRUCTURE, file.toString());
			editor.execute(new ChangePropertyAction(editor, Property.OPT_FIELDS, fields));
		}
	}

	/**
	 * Shows the card's statuses and the value of the property that changed, or all values for none,
	 * so that a field being typed in is not overwritten by another field's edit.
	 */
	private void showState(Object change)
	{
		RefEditorState state = editor.getState();
		boolean all = change == null;
		if (all || change == Property.CCID)
			show(ccid, state.getCcid() == null ? "" : state.getCcid().toString());
		if (all || change == Property.COMMON_NAME)
			show(name, state.getCommonName());
		if (all || change == Property.MOL_FORMULA)
			show(formula, state.getMolFormula());
		if (all || change == Property.MOL_WEIGHT)
			show(weight, state.getMolWeight().toString());
		Map<IdentifierType, String> fields = state.getOptFields();
		if (all || change == Property.OPT_FIELDS)
			optional.forEach((type, field) -> show(field, fields.getOrDefault(type, "")));
		status.setText(statusText(state, fields.get(IdentifierType.STRUCTURE)));
	}

	/** Shows a card value; a field whose text is still the value shown makes no edit. */
	private static void show(TextField field, String text)
	{
		field.setText(text);
		field.setUserData(text);
	}

	private String statusText(RefEditorState state, String structure)
	{
		StringBuilder text = new StringBuilder();
		// Each problem found adds one line. The required fields count as missing when the CCID is
		// null, the name or formula is blank, or the weight is unknown.
		if (state.getCcid() == null || state.getCommonName().isBlank() || state.getMolFormula().isBlank()
			|| state.getMolWeight().isUnknown())
			text.append(Messages.mCompPaneRequireMissingStatus$).append('\n');
		EditorModelBase.Source source = state.getDocumentSource();
		// Only a user-defined source counts as the card's saved file; otherwise the checks below
		// that compare against the file are skipped.
		Path file = source != null && source.isUserDefined() ? source.getPath() : null;
		// A CCID with no reference card adds the no-match line; a card found at a path other than
		// this file adds a line naming that path.
		if (state.getCcid() != null && editor.getRefCards() != null)
		{
			Path match = editor.getRefCards().find(state.getCcid());
			if (match == null)
				text.append(Messages.mCompPaneMatchesNoneStatus$).append('\n');
			else if (!match.equals(file))
				text.append(Messages.printf(Messages.mCompPaneMatchesCustomStatus$, match)).append('\n');
		}
		Path folder = Paths.get(Config.getString("platform.refcards.override.location")).toAbsolutePath();
		if (file != null && !folder.equals(file.toAbsolutePath().getParent()))
			text.append(Messages.printf(Messages.mCompPaneSavedOutsideStatus$, folder)).append('\n');
		if (structure != null)
		{
			// Path.startsWith compares whole name elements, so a structure at /a/bc/x.mol does not
			// count as inside the card folder /a/b.
			Path mol = Paths.get(structure);
			if (!Files.exists(mol))
				text.append(Messages.mCompPaneStructureMissingStatus$).append('\n');
			else if (file != null && !mol.toAbsolutePath().startsWith(file.toAbsolutePath().getParent()))
				text.append(Messages.mCompPaneSavedImageOutsideStatus$).append('\n');
		}
		return text.toString().trim();
	}
}
