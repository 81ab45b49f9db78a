/*
 * Before all tests, points bratenia.home at a temporary directory, starts the JavaFX windows and
 * writes one sample file for each extension a program opens, keyed to the program expected to open
 * it. Each test hands all the files over, either as queued open-file requests or as DDE command
 * lines. It then expects a window whose title holds each file's name, and as many modules per
 * program as files mapped to it. Windows are hidden before and after each test, so the module
 * counts start at zero.
 */
package bratenia.ccma.application.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.nmr.JasonImportTest;
import bratenia.ccma.ph.csi.Profile;
import bratenia.utils.checks.Checks;


import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files the desktop hands over, as macOS open-file requests (queued until start-up finishes) or as
 * Windows DDE command lines, open in their program: one file of each type a program opens.
 */
class MacUtilsTest
{
	/**
	 * The directory is static because the static BeforeAll method writes into it.
	 */
	@TempDir
	static Path dir;
	private static Map<Path, AppType> files;
	private final ModuleManager modules = ModuleManager.getInstance();

	@BeforeAll
	static void files() throws Exception
	{
		// This is set first, so anything that reads bratenia.home during this run sees the
		// temporary directory.
		System.setProperty("bratenia.home", dir.toString());
		FxWindows.start();
		Path cnx = dir.resolve("sample.cnx");
		try (InputStream in = MacUtilsTest.class.getResourceAsStream("/samples/profiler.cnx"))
		{
			Files.copy(in, cnx);
		}
		Path jjh5 = dir.resolve("hdf.jjh5");
		JasonImportTest.writeHdf5(jjh5);
		MetaProfile windows = new MetaProfile();
		windows.setValue(new AlignmentSpec(new ClusterKey(UUID.randomUUID(), 1L, "Alanine"), 0), new Profile(1.4, 1.5));
		Path xft = dir.resolve("windows.xft");
		new XftFile().write(windows, xft);
		// Files.writeString and Files.copy return the target path, so each can serve directly as a
		// map key. Two files map to AUTOFITRESEDITOR and two to PROCESSOR, which the module counts
		// in assertOpened rely on.
		files = Map.of(Files.writeString(dir.resolve("alanine.xmc"),
				"<metaCompound xmlns=\"bratenia:oddjob:metacompound:2\" isSystem=\"false\"><ccid>1</ccid>"
				+ "<names><common>Alanine</common></names><molecularFormula>C3H7NO2</molecularFormula>"
				+ "<molecularWeightU>89.09</molecularWeightU></metaCompound>"), AppType.REFEDITOR,
			xft, AppType.AUTOFITRESEDITOR,
			Files.writeString(dir.resolve("bounds.tsv"), "L-Alanine\t0\t1.44\t1.50"), AppType.AUTOFITRESEDITOR,
			cnx, AppType.PROFILER,
			Files.copy(Path.of("examples/processor/spectrum.jjj"), dir.resolve("json.jjj")), AppType.PROCESSOR,
			jjh5, AppType.PROCESSOR,
			Files.writeString(dir.resolve("lactate.sim"), "1.33 3.0 0.004\n4.11 1.0 0.004"), AppType.SIMULATOR);
	}

	@BeforeEach
	@AfterEach
	void closeWindows()
	{
		// The list is copied first because hiding a window removes it from Window.getWindows,
		// which would otherwise change during forEach.
		Checks.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
	}

	@Test
	void queuedFilesOpenInTheirProgram() throws Exception
	{
		// Until finishPending runs, the files are only queued, so no module exists yet.
		MacUtils.openFiles(List.copyOf(files.keySet()));
		assertEquals(0, modules.getModules(null).size());
		MacUtils.finishPending(false);
		assertOpened();

		// a file no program opens is refused
		closeWindows();
		// The module count is expected to stay zero, so the refused file opened nothing.
		MacUtils.openFiles(List.of(Files.createFile(dir.resolve("notes.txt"))));
		assertEquals(0, modules.getModules(null).size());
	}

	@Test
	void ddeCommandLinesOpenInTheirProgram() throws Exception
	{
		// os.name is faked only while WindowsUtils initializes, and the finally block restores it
		// for the rest of the run.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try
		{
			WindowsUtils.initialize();
			WindowsUtils.setDdeEnabled(true);
		}
		finally
		{
			System.setProperty("os.name", os);
		}
		// Each command line is the program name followed by the quoted path, the form
		// OpenArgsParser reads.
		files.forEach((file, app) -> DDE.receive(app.getName() + " \"" + file + "\""));
		assertOpened();
	}

	// each file shows in a window titled with its name (a .tsv document is named as the .xft it is saved to), of its program
	private void assertOpened() throws Exception
	{
		for (Path file : files.keySet())
		{
			// This strips the last extension, so "alanine.xmc" gives "alanine".
			String name = file.getFileName().toString().replaceFirst("\\.\\w+$", "");
			assertNotNull(FxWindows.await(s -> s.getTitle() != null && s.getTitle().contains(name)), name);
		}
		// The programs are deduplicated, and each is expected to have one module per file mapped
		// to it: 2 for AUTOFITRESEDITOR and PROCESSOR, 1 for the rest.
		for (AppType app : Set.copyOf(files.values()))
			assertEquals(Collections.frequency(files.values(), app), modules.getModules(app).size(), app.getName());
	}
}
