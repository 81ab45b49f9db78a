package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch process wizard: no files chosen keeps it on the first page; chosen .cnx files let it go on; a typed value
 * reaches the settings when the field loses the focus.
 */
class BatchProcessWizardTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void startFx() throws Exception
	{
		System.setProperty("bratenia.home", Files.createTempDirectory("home").toString());
		try
			{
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
		CsiRegistry.reload();
	}

	@Test
	void noFilesChosen() throws Exception
	{
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		Checks.run(() ->
			{
				BatchProcessWizard wizard = new BatchProcessWizard(new ProcessorContext());
				Button next = (Button) wizard.getWindow().getScene().lookup("#next");
				assertTrue(next.isDisabled());
				wizard.getModel().setChosenFiles(new Path[] {dir.resolve("notes.txt")});
				assertTrue(next.isDisabled());
				wizard.getModel().setChosenFiles(new Path[] {cnx});
				assertFalse(next.isDisabled());
				assertTrue(wizard.getModel().getCnxFiles().contains(cnx));
			});
	}

	@Test
	void typedLineBroadeningReachesTheSummaryWhenFocusLeaves() throws Exception
	{
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		BatchProcessWizard[] wizard = new BatchProcessWizard[1];
		String[] summary = new String[1];
		Checks.run(() ->
			{
				wizard[0] = new BatchProcessWizard(new ProcessorContext());
				wizard[0].getModel().setChosenFiles(new Path[] {cnx});
				wizard[0].getWindow().show();
				Button next = (Button) wizard[0].getWindow().getScene().lookup("#next");
				next.fire();
				next.fire();
				((CheckBox) wizard[0].getWindow().getScene().lookup("#LINE_BROADENING")).fire();
				next.fire();
				TextField constant = (TextField) wizard[0].getWindow().getScene().lookup(".text-field");
				constant.requestFocus();
				constant.setText("3");
				next.requestFocus();
				next.fire();
				summary[0] = ((TextArea) wizard[0].getWindow().getScene().lookup(".text-area")).getText();
				wizard[0].close();
			});
		assertEquals(3.0, wizard[0].getModel().getLineBroadeningConstant());
		assertTrue(summary[0].contains("constant:            3.0"), summary[0]);
	}
}
