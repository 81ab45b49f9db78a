/*
 * Shows one check box per ProcessingStep value, labelled by its step key and given its icon when
 * it has one, and keeps the model's step list in step with the ticked boxes. update runs on each
 * box action and once at construction, so the model starts with an empty list and the page starts
 * invalid. refresh ticks the boxes from the model.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * Batch process wizard page choosing the processing steps; they run in their defined order.
 */
final class ProcessingStepChoiceStep extends WizardStep
{
	/**
	 * An EnumMap iterates in the enum's declared order, so the list built in update follows that
	 * order however the boxes were ticked.
	 */
	private final Map<ProcessingStep, CheckBox> boxes = new EnumMap<>(ProcessingStep.class);

	ProcessingStepChoiceStep(BatchProcessWizard host)
	{
		super("chooseProcessingSteps", host, "Choose the processing steps");
		VBox content = new VBox(6);
		for (ProcessingStep step : ProcessingStep.values())
			{
				CheckBox box = new CheckBox(step.getStepKey());
				box.setId(step.name());
				if (step.getIcon() != null)
					{
						box.setGraphic(new ImageView(step.getIcon()));
					}
				box.setOnAction(e -> update());
				boxes.put(step, box);
				content.getChildren().add(box);
			}
		getChildren().add(content);
		update();
	}

	private void update()
	{
		List<ProcessingStep> steps = new ArrayList<>();
		boxes.forEach((step, box) ->
			{
				if (box.isSelected())
					{
						steps.add(step);
					}
			});
		getHost().getModel().setProcessingSteps(steps);
		// The empty list is still written to the model before the page is marked invalid.
		setMessage(steps.isEmpty() ? new StatusMessage("Choose at least one processing step", Severity.ERR) : null);
		setValid(!steps.isEmpty());
	}

	@Override
	protected void refresh()
	{
		List<ProcessingStep> steps = getHost().getModel().getProcessingSteps();
		// setSelected fires no action event, so update does not run here and the model's list is
		// left exactly as read.
		boxes.forEach((step, box) -> box.setSelected(steps.contains(step)));
	}
}
