/*
 * Checks OpenArgsParser on a command string and on a list of paths. A valid input gives a list of
 * OpenRequest values, and a refused input gives null.
 */
package bratenia.ccma.application.modules.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.OpenRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The start's arguments: program name and optional file, or files by their extension. */
class OpenArgsParserTest
{
	@Test
	void programAndFile()
	{
		// The quotes keep a path with a space as one argument.
		assertEquals(List.of(new OpenRequest(AppType.REFEDITOR, Path.of("/tmp/my card.xmc"))),
				OpenArgsParser.parse("refeditor \"/tmp/my card.xmc\""));
		// A program name on its own gives a request with a null path.
		assertEquals(List.of(new OpenRequest(AppType.PROFILER, null)), OpenArgsParser.parse("profiler"));
	}

	@Test
	void unknownProgramOrTooManyFiles()
	{
		// The first word must be a program name, and at most one file may follow it.
		assertNull(OpenArgsParser.parse("card.xmc"));
		assertNull(OpenArgsParser.parse("refeditor a.xmc b.xmc"));
	}

	@Test
	void filesGoToTheirProgram()
	{
		// The requests keep the order of the files. The extension is expected to match without
		// regard to case, so "r.TSV" goes to the same program as ".xft".
		List<Path> files = Stream.of("c.xmc", "r.xft", "r.TSV", "s.cnx", "s.jjj", "s.jjh5", "p.sim").map(Path::of)
				.collect(Collectors.toList());
		assertEquals(List.of(new OpenRequest(AppType.REFEDITOR, files.get(0)), new OpenRequest(AppType.AUTOFITRESEDITOR, files.get(1)),
				new OpenRequest(AppType.AUTOFITRESEDITOR, files.get(2)), new OpenRequest(AppType.PROFILER, files.get(3)),
				new OpenRequest(AppType.PROCESSOR, files.get(4)), new OpenRequest(AppType.PROCESSOR, files.get(5)),
				new OpenRequest(AppType.SIMULATOR, files.get(6))), OpenArgsParser.parse(files));
		// A single file with an unknown extension makes the whole list refused.
		assertNull(OpenArgsParser.parse(List.of(Path.of("notes.txt"))));
	}
}
