package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch process wizard: no files chosen keeps it on the first page; chosen .cnx files let it go on. */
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
}
