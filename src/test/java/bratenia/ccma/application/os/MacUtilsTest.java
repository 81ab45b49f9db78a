package bratenia.ccma.application.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.desktop.FxWindows;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files the desktop hands over are queued until start-up finishes, then open in their program. */
class MacUtilsTest
{
	@Test
	void queuedCardFileOpensInTheReferenceCardEditor(@TempDir Path dir) throws Exception
	{
		FxWindows.start();
		Path card = Files.writeString(dir.resolve("alanine.xmc"),
				"<metaCompound xmlns=\"bratenia:oddjob:metacompound:2\" isSystem=\"false\"><ccid>1</ccid>"
				+ "<names><common>Alanine</common></names><molecularFormula>C3H7NO2</molecularFormula>"
				+ "<molecularWeightU>89.09</molecularWeightU></metaCompound>");
		ModuleManager modules = ModuleManager.getInstance();

		int before = modules.getModules(null).size();

		MacUtils.openFiles(List.of(card));
		assertEquals(before, modules.getModules(null).size());
		MacUtils.finishPending(false);
		assertEquals(1, modules.getModules(AppType.REFEDITOR).size());
		assertNotNull(FxWindows.await(s -> s.getTitle() != null && s.getTitle().contains("alanine")));

		// a file no program opens is refused
		MacUtils.openFiles(List.of(Files.createFile(dir.resolve("notes.txt"))));
		assertEquals(before + 1, modules.getModules(null).size());
		Checks.run(() -> modules.getModules(AppType.REFEDITOR).forEach(m -> m.close()));
	}
}
