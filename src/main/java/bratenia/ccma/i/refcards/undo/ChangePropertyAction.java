/*
 * Sets one of five ref editor state properties (CCID, common name, molecular weight, formula or
 * optional fields) as an undoable background task. The constructor picks the undo and redo menu
 * labels for the property. run checks the new value's type, replaces the state value only when it
 * differs from the current one, and keeps the previous value. It then marks the task to skip undo
 * when nothing changed and flags the state dirty otherwise. createUndoTask builds the reverse
 * action from the kept value, so undo and redo each produce the other.
 */
package bratenia.ccma.i.refcards.undo;

import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.refeditor.Messages;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.Equality;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Changes a single property of the ref editor state, with undo/redo support.
 */
public final class ChangePropertyAction extends BackgroundTask {
   //////////////////////////////////////////////////////////////////////////////
   // Member vars
   //////////////////////////////////////////////////////////////////////////////

   private final RefEditor document;
   private final RefEditorState.Property property;
   private final Object newValue;
   /**
    * Filled in only by run, and only when the value really changed; it stays null before run, and
    * for optional fields it is cleared back to null when the new map equals the old one.
    */
   private Object oldValue;

   //////////////////////////////////////////////////////////////////////////////
   // Methods
   //////////////////////////////////////////////////////////////////////////////

   /**
    * Creates a new ChangePropertyAction (property undo/redo)
    *
    * @param property the property to modify
    */
   public ChangePropertyAction(RefEditor document,
                               RefEditorState.Property property,
                               Object newValue) {
      // Public callers always get a non-persistent action; the persistent flag only becomes true
      // on undo tasks built by createUndoTask.
      this(document, property, newValue, false);
   }

   /**
    * Constructs a new ChangePropertyAction
    *
    * @param property the property to modify
    * @param persistent whether this task should persist (for redo)
    */
   private ChangePropertyAction(RefEditor document,
                                RefEditorState.Property property,
                                Object newValue,
                                boolean persistent) {
      super(true,
            true,
            persistent);
      Preconditions.checkNotNull(document);
      Preconditions.checkNotNull(property);

      this.document = document;
      this.property = property;
      this.newValue = newValue;

      // Any property outside these five throws here, so an unsupported property fails when the
      // action is built rather than when it runs.
      switch (this.property) {
         case CCID:
            setUndoMenuName(Messages.changeCcidUndoMenuName$);
            setRedoMenuName(Messages.changeCcidRedoMenuName$);
            break;

         case COMMON_NAME:
            setUndoMenuName(Messages.changeNameUndoMenuName$);
            setRedoMenuName(Messages.changeNameRedoMenuName$);
            break;
         case MOL_WEIGHT:
            setUndoMenuName(Messages.changeWeightUndoMenuName$);
            setRedoMenuName(Messages.changeWeightRedoMenuName$);
            break;
         case MOL_FORMULA:
            setUndoMenuName(Messages.changeFormulaUndoMenuName$);
            setRedoMenuName(Messages.changeFormulaRedoMenuName$);
            break;
         case OPT_FIELDS:
            setUndoMenuName(Messages.changeOptFieldUndoMenuName$);
            setRedoMenuName(Messages.changeOptFieldRedoMenuName$);
            break;
         default:
            throw new IllegalStateException("unhandled state property!");
      }
   }

   /**
    * Applies the new value to the state, remembering the old value for undo.
    */
   @Override
   public void run() {
      super.run();

      Checks.checkThread(true);

      RefEditorState state = document.getState();

      boolean modificationPerformed = false;
      switch (property) {
         case CCID:
            // CCID, common name, formula and optional fields accept null as a value to set.
            Preconditions.checkArgument(newValue == null || newValue instanceof Long);
            if (!Equality.equal(state.getCcid(), newValue)) {
               oldValue = state.getCcid();
               state.setCcid((Long)newValue);
               modificationPerformed = true;
            }
            break;
         case COMMON_NAME:
            Preconditions.checkArgument(newValue == null || newValue instanceof String);
            if (!Equality.equal(state.getCommonName(), newValue)) {
               oldValue = state.getCommonName();
               state.setCommonName((String)newValue);
               modificationPerformed = true;
            }
            break;
         case MOL_FORMULA:
            Preconditions.checkArgument(newValue == null || newValue instanceof String);
            if (!Equality.equal(state.getMolFormula(), newValue)) {
               oldValue = state.getMolFormula();
               state.setMolFormula((String)newValue);
               modificationPerformed = true;
            }
            break;
         case MOL_WEIGHT:
            // Unlike the other cases, null is rejected here, because instanceof is false for null.
            Preconditions.checkArgument(newValue instanceof MolecularWeight);
            if (!Equality.equal(state.getMolWeight(), newValue)) {
               oldValue = state.getMolWeight();
               state.setMolWeight((MolecularWeight)newValue);
               modificationPerformed = true;
            }
            break;
         case OPT_FIELDS:
            Preconditions.checkArgument(newValue == null || newValue instanceof Map);
            // Optional fields are set first and compared afterwards, so the comparison uses
            // whatever the state returns after storing the map; passing a map equal to the current
            // one still calls the setter but yields no undo entry and no dirty flag.
            oldValue = state.getOptFields();
            state.setOptFields((Map)newValue);
            if (Equality.equal(state.getOptFields(), oldValue)) {
               modificationPerformed = false;
               oldValue = null;
            } else {
               modificationPerformed = true;
            }
            break;
         default:
            throw new IllegalStateException("unhandled state property!");
      }

      // only create an action if doc data has really changed
      setSkipUndo(!modificationPerformed);

      // and set state dirty flag
      if (modificationPerformed) {
         // The flag is only ever raised here, never cleared, so undoing back to the original value
         // still leaves the state dirty.
         state.setDirty(true);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Task createUndoTask() {
      // The old value becomes the new value and persistence flips: an action built with false
      // gives an undo task with true, whose own undo task is back to false.
      return new ChangePropertyAction(document, property, oldValue, !isPersistent());
   }
}
