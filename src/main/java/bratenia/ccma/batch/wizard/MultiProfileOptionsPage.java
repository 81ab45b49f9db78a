/*
 * Lets the user choose between one output file and several with two radio buttons in a toggle
 * group, storing the choice as the model's multiple-profiles flag. Clicking either button writes
 * the flag; a model change to that flag, or a page change, calls refresh, which reselects the
 * matching button. The page is always marked valid.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * A {@link ConfigurablePage} for collecting single/multiple profile options from the user as part of the batch edit wizard.
 */
public final class MultiProfileOptionsPage extends ConfigurablePage<BatchEditConfig>
{

    private final RadioButton singleFileButton = new RadioButton(ProfilerMessages.batchAutofitProfileOuputSingleFile$);
    private final RadioButton multiFileButton = new RadioButton(ProfilerMessages.batchAutofitProfileOuputMultFile$);
    private final Label titleLabel = new Label(ProfilerMessages.batchAutofitProfileOuputOptionsTitle$);

    private ModelListener optionsListener;
    private PageListener pageListener;

    /**
     * Constructor; creates a new page in the given wizard host.
     *
     * @param host the {@link PageHost} of this page
     */
    public MultiProfileOptionsPage(final PageHost<BatchEditConfig> host)
    {
        super("multiprofile options", host, ProfilerMessages.batchAutofitProfileOuputTitle$);

        // The group keeps exactly one of the two buttons selected once either is chosen.
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(singleFileButton, multiFileButton);

        buildLayout();
        bindEvents();
        refresh();
    }

    @Override
    protected void detach()
    {
        unbindEvents();
    }

    // Builds the layout for this <code>Page</code>.

    private void buildLayout()
    {
        // Initial selection before refresh applies the model's flag.
        singleFileButton.setSelected(true);

        final VBox containerPane = new VBox(LayoutScale.scale(2.0),
            titleLabel, singleFileButton, multiFileButton);

        containerPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        containerPane.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(containerPane);
    }

    // Adds listeners to change events.

    private void bindEvents()
    {
        final BatchEditConfig config = getHost().getModel();
        // Both buttons share this handler; the flag written is whether the single-file button is
        // selected, and refresh maps true back to that same button, so both directions agree.
        final ActionHandler selectionListener =
            event -> config.setOutputMultipleProfiles(singleFileButton.isSelected());

        singleFileButton.setOnAction(selectionListener);
        multiFileButton.setOnAction(selectionListener);

        // Keeps the buttons in step when the flag changes elsewhere in the wizard.
        optionsListener = c -> refresh();
        config.addListener(optionsListener, BatchEditConfig.ChangeType.OUTPUT_MULTIPLEPROFILES);

        pageListener = new PageListener()
        {
            @Override
            public void onChange()
            {
                refresh();
            }
        };

        addPageListener(pageListener);
    }

    // Unbinds this Page's event listeners when being disposed.

    private void unbindEvents()
    {
        // Removes the handlers and the model and page listeners registered in bindEvents.
        singleFileButton.setOnAction(null);
        multiFileButton.setOnAction(null);

        getHost().getModel().removeListener(optionsListener);
        removePageListener(pageListener);
    }

    // Selects the button matching the current configuration.
    protected void refresh()
    {
        final BatchEditConfig config = getHost().getModel();
        final boolean multipleProfiles = config.isOutputMultipleProfiles();

        // Same mapping as the action handler: true selects the single-file button, false the
        // multi-file button.
        if(multipleProfiles)
        {
            singleFileButton.setSelected(true);
        }
        else
        {
            multiFileButton.setSelected(true);
        }

        // Either choice is acceptable, so the page never blocks the wizard.
        setValid(true);
    }
}
