package bratenia.ccma.application.modules.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.OpenRequest;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start's arguments: program name and optional file, or files by their extension. */
class OpenArgsParserTest
{
	@Test
	void programAndFile()
	{
		assertEquals(List.of(new OpenRequest(AppType.REFEDITOR, Path.of("/tmp/my card.xmc"))),
				OpenArgsParser.parse("refeditor \"/tmp/my card.xmc\""));
		assertEquals(List.of(new OpenRequest(AppType.PROFILER, null)), OpenArgsParser.parse("profiler"));
	}

	@Test
	void unknownProgramOrTooManyFiles()
	{
		assertNull(OpenArgsParser.parse("card.xmc"));
		assertNull(OpenArgsParser.parse("refeditor a.xmc b.xmc"));
	}

	@Test
	void filesGoToTheirProgram()
	{
		assertEquals(List.of(new OpenRequest(AppType.AUTOFITRESEDITOR, Path.of("r.xft"))),
				OpenArgsParser.parse(List.of(Path.of("r.xft"))));
		assertNull(OpenArgsParser.parse(List.of(Path.of("notes.txt"))));
	}
}
