/*
 * Opens a path in the system file manager, hands a mailto URI to the mail client, or sends a URI
 * to the browser, each on its own named background thread. Each entry point first looks up the
 * owner window, then starts a thread that tries java.awt.Desktop and reports failure in an error
 * dialog owned by that window. When the Desktop action is unsupported, opening a path falls back
 * to nautilus on Linux (if found on the PATH) or explorer.exe on Windows, and a failed selection
 * is retried on the parent folder. A failed browse shows a dialog whose single button copies the
 * URI to the clipboard.
 */
package bratenia.ccma.desktop;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.utils.PlatformDetector;
import bratenia.utils.logging.Log;
import bratenia.utils.checks.Checks;
import bratenia.utils.threading.Computation;
import bratenia.utils.threading.NamedThread;

import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.awt.Desktop.Action;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonBase;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Sundry desktop operations: opening paths, sending mail and browsing to URLs.
 */
public final class DesktopUtils {

   /**
    * Defaults to select=true, so the item is shown highlighted inside its containing folder where
    * the platform supports that.
    */
   public static void openPath( final Path folderToOpen ) {
      openPath( folderToOpen, true );
   }

   public static void openPath( final Path folderToOpen, final boolean select ) {
      Preconditions.checkNotNull( folderToOpen );
      // The owner is resolved before the thread starts and captured by it, so the failure dialog
      // has a parent window.
      final WindowHolder owner = new Computation<WindowHolder>() {

         @Override
         protected WindowHolder compute() {
            return WindowHolder.getInstance();
         }
      }.evaluate();

      final NamedThread opener = new NamedThread("DesktopUtils-Open-Thread") {

         @Override
         public void run() {
            boolean success = false;

            // theDesktop is null when Desktop is unsupported; the condition below tests
            // isDesktopSupported first, so isSupported is only reached on a non-null instance
            // through short-circuit evaluation.
            final Desktop theDesktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            // Selecting maps to BROWSE_FILE_DIR (reveal in the folder); otherwise the path itself
            // is opened with OPEN.
            final Action actionToCheck = select
               ? Action.BROWSE_FILE_DIR
               : Action.OPEN;
            Log.info( "action= " + actionToCheck.toString() );
            Log.info( "dekstop supported = " + Desktop.isDesktopSupported() );
            Log.info( "desktop.isSupported(actionToCheck ) = " + ( theDesktop != null && theDesktop.isSupported( actionToCheck ) ) );
            if( Desktop.isDesktopSupported() && theDesktop.isSupported( actionToCheck ) ) {
               try {
                  if( select )
                     theDesktop.browseFileDirectory( folderToOpen.toFile() );
                  else
                     theDesktop.open( folderToOpen.toFile() );
                  success = true;
               } catch( Throwable t ) {
                  Log.info( "WARNING: couldn't open path: " + folderToOpen );
                  Log.error( t );
               }
            } else {
               // Reached when Desktop cannot perform the action; on platforms other than Linux and
               // Windows, or on Linux without nautilus, success stays false.
               if (PlatformDetector.isLinux()) {
                  if (isNautilusAvailable()) {
                     // try nautilus
                     final String[] command = { "nautilus", "--select",
                           folderToOpen.toFile().getAbsolutePath() };
                     try {
                        // success is set as soon as the process launches; its exit code is not
                        // awaited.
                        Runtime.getRuntime().exec(command);
                        success = true;
                     } catch (final IOException e) {
                        Log.error(e);
                        success = false;
                     }
                  }
               }
               else if (PlatformDetector.isWindows()) {
                  // try Windows
                  try {
                     // explorer.exe expects "/select," and the path as one argument so the item is
                     // highlighted in its folder.
                     new ProcessBuilder("explorer.exe",
                           "/select," + folderToOpen.toFile().getAbsolutePath()).start();
                     success = true;
                  } catch (final IOException e) {
                     Log.error(e);
                     success = false;
                  }
               }
            }
            // When selection failed, the parent is opened without selection through a recursive
            // call that starts its own thread and reports its own failure; success is forced true
            // so this thread shows no second dialog. For example, a failed select of /a/b/c.txt
            // opens /a/b. A root path has no parent and goes straight to the dialog.
            if( !success && select && folderToOpen.getParent() != null ) {
               success = true;
               openPath( folderToOpen.getParent(), false );
            }
            if( !success ) {
               final String messageText = Messages.printf( Messages.desktopUtilsFailedOpenText$, folderToOpen.toString() );
               Dialogs.show( owner, messageText,
                  Messages.desktopUtilsFailedOpenTitle$, Dialogs.ERROR, true );
            }
         }
      };

      opener.start();
   }


   public static void mailTo( final URI mailTo ) {
      Preconditions.checkNotNull( mailTo );
      // Captures the address between "mailto:" and an optional query; the lazy \S+? stops at the
      // first '?', so "mailto:a@b?subject=c" yields "a@b".
      final Pattern extractAddyPattern = Pattern.compile( "^mailto:(\\S+@\\S+?)(\\?.*|$)" );
      final Matcher extractAddyMatcher = extractAddyPattern.matcher( mailTo.toString() );
      final String address = extractAddyMatcher.matches() ? extractAddyMatcher.group( 1 ) : null;
      // A URI with no address fails here, on the caller's thread, before any mail thread is
      // started.
      Preconditions.checkNotNull( address );

      final WindowHolder owner = new Computation<WindowHolder>() {

         @Override
         protected WindowHolder compute() {
            return WindowHolder.getInstance();
         }
      }.evaluate();

      final NamedThread mailer = new NamedThread("DesktopUtils-Mail-Thread") {

         @Override
         public void run() {
            boolean success = false;
            final Desktop theDesktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if( Desktop.isDesktopSupported() && theDesktop.isSupported( Action.MAIL ) ) {
               try {
                  theDesktop.mail( mailTo );
                  success = true;
               } catch( Throwable t ) {
                  Log.info( "WARNING: couldn't invoke mailto url: " + mailTo );
                  Log.error( t );
               }
            }

            if( !success ) {
               // The failure message names the extracted address rather than the full URI with its
               // query.
               final String messageText = Messages.printf( Messages.desktopUtilsFailedMailText$, address );
               Dialogs.show( owner, messageText,
                  Messages.desktopUtilsFailedMailTitle$, Dialogs.ERROR, true );
            }
         }
      };

      mailer.start();
   }


   public static void browseUri( final URI uri ) {
      Preconditions.checkNotNull( uri );
      final Window owner = new Computation<Window>() {

         @Override
         protected Window compute() {
            return WindowHolder.getInstance();
         }
      }.evaluate();

      final NamedThread browser = new NamedThread("DesktopUtils-Browse-Thread") {

         @Override
         public void run() {
            boolean success = false;
            final Desktop theDesktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if( Desktop.isDesktopSupported() && theDesktop.isSupported( Action.BROWSE ) ) {
               try {
                  theDesktop.browse( uri );
                  success = true;
               } catch( Throwable t ) {
                  Log.info( "WARNING: couldn't browse to url: " + uri );
                  Log.error( t );
               }
            }

            if( !success ) {
               new BrowseFailedDialog( owner, uri.toString() ).open();
            }
         }
      };

      browser.start();
   }


   /**
    * Error dialog that relabels the OK button as a copy button carrying the failed URI.
    */
   private static class BrowseFailedDialog extends BaseDialog<Object> {

      public BrowseFailedDialog( final Window owningWindow, final String uriString ) {
         super( owningWindow, Messages.desktopUtilsFailedBrowseTitle$, Dialogs.ERROR, false, true );
         Checks.run( () -> {
            final ButtonBase copyButton = getOkButton();
            copyButton.setText( Messages.desktopUtilsFailedBrowseCopyButton$ );
            // The URI is stored as the button's user data, which onButtonPressed reads back.
            copyButton.setUserData( uriString );
         } );
      }

      @Override
      protected void onButtonPressed( final ButtonBase choiceSelection ) {
         // Only the relabelled OK button carries user data, so pressing any other button copies
         // nothing; every press then goes on to the base class handling.
         final String uriString = (String)choiceSelection.getUserData();
         if( uriString != null ) {
            final ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString( uriString );
            Clipboard.getSystemClipboard().setContent( clipboardContent );
         }
         super.onButtonPressed( choiceSelection );
      }

      @Override
      protected Region createContent() {
         final BorderPane theLayout = new BorderPane();
         // The instruction text embeds the copy button's label so the wording matches the button
         // the user sees.
         final String contentText = Messages.printf( Messages.desktopUtilsFailedBrowseText$, Messages.desktopUtilsFailedBrowseCopyButton$ );
         final TextFlow contentFlow = TextFlowFactory.create( contentText );
         contentFlow.setPrefWidth( LayoutScale.scale( 36.0 ) );
         theLayout.setCenter( contentFlow );
         // Cancel is hidden, leaving the copy button as the only choice.
         getCancelButton().setVisible( false );
         return theLayout;
      }
   }




   /**
    * Runs "which nautilus" and blocks until it exits; exit code 0 means nautilus was found on the
    * PATH. Any non-zero code, an I/O failure or an interrupt yields false. From openPath it runs
    * on the opener thread, not the caller's.
    */
   public static boolean isNautilusAvailable() {
      boolean success = false;
      try {
         final String[] command = { "which", "nautilus" };
         final ProcessBuilder pb = new ProcessBuilder(command);
         final int rc = pb.start().waitFor();
         if (rc == 0) {
            success = true;
         } else {
            success = false;
         }
      } catch (final IOException | InterruptedException exception) {
         Log.error(exception);
         success = false;
      }
      return success;
   }
}
