/*
 * Checks the page flow of PageHost with minimal Model and Page subclasses. A page enables Next
 * only while it is valid, and the key it returns picks the page Next shows. Back returns to the
 * page shown before, and Finish is enabled on the last page. All of it runs inside Checks.run
 * after the toolkit is started.
 */
package bratenia.ccma.core.ui.dialog.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.utils.checks.Checks;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Wizard page flow: Next only on a valid page, keyed next pages, Back, Finish on the last page. */
class PageHostTest
{
	/**
	 * The smallest model PageHost accepts; its summary is fixed because no test reads it.
	 */
	static final class Model extends WizardModel
	{
		@Override
		public String summary()
		{
			return "test";
		}
	}

	static final class Page extends ConfigurablePage<Model>
	{
		/**
		 * The key Next goes to; it is null unless set, as it is for the skipped and last pages.
		 */
		String next;

		Page(String key, PageHost<Model> host)
		{
			super(key, host, key);
		}

		@Override
		protected String getNextPageKey()
		{
			return next;
		}
	}

	@BeforeAll
	static void startFx()
	{
		try
			{
				// Platform.startup throws IllegalStateException when the toolkit is already
				// running, and that case is ignored.
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
	}

	private static Button button(PageHost<?> host, String id)
	{
		return (Button) host.getWindow().getScene().lookup("#" + id);
	}

	@Test
	void pageFlow()
	{
		Checks.run(() ->
			{
				PageHost<Model> host = new PageHost<>(new Model(), "Wizard", true, null);
				Page first = new Page("first", host);
				Page skipped = new Page("skipped", host);
				Page last = new Page("last", host);
				// The first page names "last" as its next page, so the page added in between is
				// never shown.
				first.next = "last";
				host.addPage(first);
				host.addPage(skipped);
				host.addPage(last);

				// Toggling the first page's validity must turn Next off and on again.
				first.setValid(false);
				assertTrue(button(host, "next").isDisabled());
				first.setValid(true);
				assertFalse(button(host, "next").isDisabled());
				// On the first page Finish and Back are both disabled, since neither is the last
				// page nor is there a page to go back to.
				assertTrue(button(host, "finish").isDisabled());
				assertTrue(button(host, "back").isDisabled());

				button(host, "next").fire();
				// The host's window now shows the last page's scene, and Next is off because it is
				// the last page.
				assertSame(host.getWindow().getScene(), last.getScene());
				assertTrue(button(host, "next").isDisabled());
				assertFalse(button(host, "finish").isDisabled());

				// Back returns to the first page, not to the skipped page added between them.
				button(host, "back").fire();
				assertSame(host.getWindow().getScene(), first.getScene());
				// The skipped page was never shown, so it has no scene.
				assertTrue(skipped.getScene() == null);
			});
	}
}
