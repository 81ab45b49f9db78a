package bratenia.ccma.i.refcards;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.document.OpenTask;
import bratenia.ccma.core.ui.data.FileType;
import bratenia.ccma.refeditor.Messages;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.Strings2;
import bratenia.utils.io.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * When one of the two properties that dictate
 * the filename of the ref card file change, a new
 * default ref card source is generated and set on
 * the editor.
 * <ol>
 * <li> The state commonName changes.
 * <li> The editor document file changes.
 * </ol>
 * The location comes from the
 * {@code platform.refcards.override.location} preference.
 * If that directory does not exist yet, the state is flagged
 * so that it is created on save.
 */
public final class DefaultRefCardFile implements PreferenceListener, ModelListener {
   private final RefEditor document;

   /**
    * Constructs a new DefaultRefCardFile for the supplied ref editor.
    *
    * @param document the ref editor to listen to.
    */
   public DefaultRefCardFile(RefEditor document) {
      // Fail at once on null, before register() dereferences the document.
      if (document == null) {
         throw new IllegalArgumentException();
      }

      this.document = document;

      // Listeners go in before the two initial updates below, so any change raised after
      // construction is seen; the updates then apply the current values once.
      register();

      // simulate what would happen on
      // a name or document file change
      updateFilename();

      // and a preference change
      loadLocation();
   }

   /**
    * Disposes this Default ref card file listener and its listeners on the document.
    */
   public void dispose() {
      // Removes both the state listener and the preference listener; after this, neither name nor
      // location changes reach this object.
      unregister();
   }

   /**
    * Registers listeners.
    */
   private void register() {
      document.getState().addListener(this,
                                 RefEditorState.Property.COMMON_NAME,
                                 EditorModelBase.Change.DOCUMENT_FILE);
      Config.addListener(this, "platform.refcards.override.location");
   }

   /**
    * Unregisters listeners.
    *
    */
   private void unregister() {
      document.getState().removeListener(this);
      Config.removeListener(this);
   }

   //////////////////////////////////////////////////////////////////////////////
   // ModelListener
   //////////////////////////////////////////////////////////////////////////////

   @Override
   public void stateChanged(Object property) {
      // Only the two properties registered for regenerate the file name; any other property is
      // ignored.
      if (property.equals(RefEditorState.Property.COMMON_NAME)
          || property.equals(EditorModelBase.Change.DOCUMENT_FILE)) {
         updateFilename();
      }
   }

   //////////////////////////////////////////////////////////////////////////////
   // PreferenceListener
   //////////////////////////////////////////////////////////////////////////////

   @Override
   public void preferenceChanged(String key) {
      if (key.equals("platform.refcards.override.location")) {
         loadLocation();
      }
   }

   /**
    * Updates the default filename source of the ref card
    */
   private void updateFilename() {
      RefEditorState state = document.getState();

      EditorModelBase.Source source = state.getDocumentSource();
      // A source is kept only when it exists, is not the new-document placeholder path and is user
      // defined; otherwise a default name is built.
      boolean setDefaultFile = source != null &&
                               (!source.getPath().equals(OpenTask.NEW_DOCUMENT_PATH)) &&
                               source.isUserDefined();

      if (!setDefaultFile) {
         String commonName = state.getCommonName();
         if (Strings2.isBlank(commonName)) {
            // A blank or null common name falls back to the default new-file name.
            commonName = Messages.openMetaCompoundDefaultNewFilename$;
         }

         // The file name is the common name plus the XMC extension, with no directory; the
         // directory comes from loadLocation.
         String filePath = PathUtils.buildFileName(commonName,
                                                      FileType.XMC.getExtension(),
                                                      (String[]) null);
         // Marked not user defined, so a later name change replaces this default again.
         state.setDocumentSource(new EditorModelBase.Source(Paths.get(filePath),
                                                             false));
      }
   }

   /**
    * Loads the default save location.
    */
   private void loadLocation() {
      Path path = Paths.get(Config.getString("platform.refcards.override.location"));

      // The flag is raised only when the folder is missing at this moment; SaveRefCardTask creates
      // the folder and clears it.
      document.getState().setEnsureRefcardFolder(!Files.exists(path));
      document.getLocation().setDirectory(path);
   }
}
