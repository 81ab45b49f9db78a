/*
 * Holds the choices made in the batch wizard: an array of chosen files, a set of cnx files, an
 * ordered list of processing steps, and a map from each step to that step's own settings object.
 * The package-private setters compare the new value with the stored one. Only when they differ do
 * they store it and call fireChange with the matching SettingChange, so listeners are not told
 * about repeats. The public getters cast each map value back to the type its setter stored, and
 * summary turns the chosen steps into text. The nested settings classes are value types: their
 * constructors check the inputs and they compare field by field.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.app.Messages;
import bratenia.ccma.app.ProcessingEffect;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.core.csi.PhEntry;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.steps.StepKeyProvider;
import bratenia.utils.Equality;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

public final class BatchProcessSettings extends WizardModel
	{
		/**
		 * Each setter below passes one of these constants to fireChange to say which setting
		 * moved; the comparison before the call keeps a repeated value from firing it.
		 */
		public enum SettingChange
			{
				CHOSEN_FILES,
				CNX_FILES,
				PROCESSING_STEPS,
				CLEAR_EFFECT,
				CSI_SETTINGS,
				PH_SETTINGS,
				LB_SETTINGS,
				AUTO_SPLINE_BC,
				SC_LINEWIDTH,
				ZERO_PHASE_ONLY_,
				RD_RANGE,
				SOURCE_PROFILE
			};


		/**
		 * Starts as an empty array rather than null, so getChosenFiles can clone it before any
		 * setter has run.
		 */
		private Path[] chosenFiles = new Path[0];
		private Path emptyPath = Paths.get("");
		/**
		 * Starts empty; setCnxFiles replaces the whole set with an immutable copy instead of
		 * changing this one.
		 */
		private Set<Path> cnxFiles = Collections.emptySet();

		//ordered processing steps from the first to last.
		private List<ProcessingStep> processingSteps = new ArrayList<>();

		//map from processing step to the processing step's specific settings.
		private Map<ProcessingStep,Object> settings = new HashMap<>();


		BatchProcessSettings()
			{

			}


		@Override
		public String summary()
			{
				// skipNulls drops the line of every step missing from the list, so only chosen
				// steps are shown. The getters used must succeed for each chosen step:
				// getCsi().toString() needs CSI settings stored, and getLineBroadeningConstant and
				// getAutoBaseline throw without their settings. For example, steps [CLEAR,
				// AUTO_PHASING] with no clear effect and phasing true give the lines "Clear: ALL"
				// and "zeroorder: true". A null shim linewidth prints EXISTING and a null region
				// prints WATER_DELETION.
				String summaryText = Joiner.on("\n").skipNulls().join(
							getProcessingSteps().contains (ProcessingStep.CLEAR)                    ? "      Clear:            " + (getClearEffect() == null ? "ALL" : getClearEffect().name()) : null,
							getProcessingSteps().contains (ProcessingStep.CHANGE_CSI)               ? "        CSI:            " + getCsi().toString() : null,
							getProcessingSteps().contains (ProcessingStep.CHANGE_PH)                ? "         pH:            " + getPh().toString() : null,
							getProcessingSteps().contains (ProcessingStep.LINE_BROADENING)          ? "         constant:            " + getLineBroadeningConstant() : null,
							getProcessingSteps().contains (ProcessingStep.AUTO_PHASING)             ? "         zeroorder:            " + getZeroOrderPhasing() : null,
							getProcessingSteps().contains (ProcessingStep.AUTO_BASELINE)            ? "         BC:            " + getAutoBaseline().describe() : null,
							getProcessingSteps().contains (ProcessingStep.AUTO_SHIM_CORRECTION)     ? "         SC:            LW: " + (getShimLinewidth() == null ? "EXISTING" : getShimLinewidth()) : null,
							getProcessingSteps().contains (ProcessingStep.REGION_DELETION) ?     "         RD:            " + (getRegionDeletion() == null ? "WATER_DELETION" : getRegionDeletion() ): null
						);
				// The count is of cnx files, not chosen files, and the Steps line is the list's
				// own toString, such as "[CLEAR, AUTO_PHASING]".
				return	"   CNXFiles:            " + getCnxFiles().size() + "\n" +
							"      Steps:            " + getProcessingSteps().toString() + "\n" +
							summaryText;
			}


		/**
		 * Returns a copy of the files chosen in the wizard.
		 */
		public Path[] getChosenFiles()
			{
				// Clones so that a caller editing the returned array cannot change the model
				// without going through the setter.
				return chosenFiles.clone();
			}


		void setChosenFiles(Path[] chosenFiles)
			{
				// The copy is taken before the comparison so later edits to the caller's array
				// never reach the model, and null is stored as an empty array. Arrays.equals
				// compares element by element, so a new array holding the same paths in the same
				// order fires nothing.
				final Path[] copy = chosenFiles == null ? new Path[0] : chosenFiles.clone();
				Checks.run (() ->
					{
						if (!Arrays.equals (copy, this.chosenFiles))
							{
								this.chosenFiles = copy;
								fireChange (SettingChange.CHOSEN_FILES);
							}
					});
			}

		/**
		 * Returns the set of cnx files selected in the wizard.
		 */
		public Set<Path> getCnxFiles()
			{
				return cnxFiles;
			}


		void setCnxFiles(Set<Path> cnxFiles)
			{
				// Null becomes an empty set. ImmutableSet.copyOf rejects null elements with a
				// NullPointerException. Set equality ignores order, so re-selecting the same files
				// in another order fires nothing.
				final Set<Path> copy = ImmutableSet.copyOf (cnxFiles == null ? new HashSet<Path>() : cnxFiles);
				Checks.run (() ->
					{
						if (!copy.equals (this.cnxFiles))
							{
								this.cnxFiles = copy;
								fireChange (SettingChange.CNX_FILES);
							}
					});
			}


		void setProcessingSteps(List<ProcessingStep> steps)
			{
				// The list is not copied here; its elements are copied into the existing field
				// list only after the comparison. List.equals depends on order, so reordering the
				// same steps does fire PROCESSING_STEPS.
				final List<ProcessingStep> copy = steps == null ? new ArrayList<ProcessingStep>() : steps;
				Checks.run (() ->
					{
						if (!copy.equals (processingSteps))
							{
								// Clearing and refilling keeps the same list object in the field
								// rather than holding on to the caller's list.
								processingSteps.clear();
								processingSteps.addAll (copy);
								fireChange (SettingChange.PROCESSING_STEPS);
							}
					});
			}


		/**
		 *
		 * @return a List of processing steps in the order that they will be performed.
		 */
		public List<ProcessingStep> getProcessingSteps()
			{
				// Each call returns a fresh copy, so callers may sort or edit it without affecting
				// the stored order.
				return new ArrayList<> (processingSteps);
			}


		void setClearEffect(ProcessingEffect clearEffect)
			{
				Checks.run (() ->
					{
						if (!Equality.equal (clearEffect, settings.get (ProcessingStep.CLEAR)))
							{
								settings.put (ProcessingStep.CLEAR, clearEffect);
								fireChange (SettingChange.CLEAR_EFFECT);
							}
					});
			}


		/**
		 * Returns the single clear effect chosen in the batch wizard.
		 * If null, indicates ALL effects.
		 */
		public ProcessingEffect getClearEffect()
			{
				// Returns null both when no clear effect was ever set and when null was stored,
				// and callers treat null as ALL effects.
				return (ProcessingEffect) this.settings.get (ProcessingStep.CLEAR);
			}


		void setCsi(CsiSettings settings)
			{
				// Null is rejected before the comparison, unlike setClearEffect, setAutoBaseline,
				// setShimLinewidth and setRegionDeletion.
				Preconditions.checkNotNull (settings);
				Checks.run (() ->
					{
						if (!Equality.equal (settings, this.settings.get (ProcessingStep.CHANGE_CSI)))
							{
								this.settings.put (ProcessingStep.CHANGE_CSI, settings);
								fireChange (SettingChange.CSI_SETTINGS);
							}
					});
			}


		public CsiSettings getCsi()
			{
				// Null until setCsi has run at least once.
				return (CsiSettings) this.settings.get (ProcessingStep.CHANGE_CSI);
			}


		void setLineBroadening(LineBroadeningSettings settings)
			{
				Preconditions.checkNotNull (settings);
				Checks.run (() ->
					{
						if (!Equality.equal (settings, this.settings.get (ProcessingStep.LINE_BROADENING)))
							{
								this.settings.put (ProcessingStep.LINE_BROADENING, settings);
								fireChange (SettingChange.LB_SETTINGS);
							}
					});
			}


		public LineBroadeningSettings getLineBroadening()
			{
				return (LineBroadeningSettings) this.settings.get (ProcessingStep.LINE_BROADENING);
			}


		/**
		 * Set the pH settings chosen in the batch wizard.
		 * @param settings the settings, must not be null.
		 */
		void setPh(PhSettings settings)
			{
				Preconditions.checkNotNull (settings);
				Checks.run (() ->
					{
						// settings.equals can be called directly because the check above
						// guarantees settings is non-null, and this uses PhSettings.equals with
						// its six-field comparison.
						if (!settings.equals (this.settings.get (ProcessingStep.CHANGE_PH)))
							{
								this.settings.put (ProcessingStep.CHANGE_PH,  settings);
								fireChange (SettingChange.PH_SETTINGS);
							}
					});
			}


		/**
		 * Returns settings for the pH step, or null.
		 */
		public PhSettings getPh()
			{
				return (PhSettings) this.settings.get (ProcessingStep.CHANGE_PH);
			}


		/**
		 * Returns constant linewidth mode
		 */
		public boolean isConstantLinewidth()
			{
				// Casts the stored value and calls isConstant on it, so line-broadening settings
				// must already be stored or a NullPointerException is thrown.
				return ( (LineBroadeningSettings) this.settings.get (ProcessingStep.LINE_BROADENING)).isConstant();
			}


		/**
		 * Returns line broadening constant, requires non-null
		 */
		public double getLineBroadeningConstant()
			{
				// The LineBroadeningSettings constructor rejects a null value, so once settings
				// are stored this check passes; with no settings stored the dereference fails
				// before reaching it.
				Double val = ( (LineBroadeningSettings) this.settings.get (ProcessingStep.LINE_BROADENING)).getLineBroadening();
				Preconditions.checkState (val != null);
				return val;
			}


		public double getMaxCsiLinewidth()
			{

				// Same rule as getLineBroadeningConstant: it needs stored line-broadening
				// settings, and the check guards the unboxing of maxLinewidth.
				Double val = ( (LineBroadeningSettings) this.settings.get (ProcessingStep.LINE_BROADENING)).getMaxLinewidth();
				Preconditions.checkState (val != null);
				return val;
			}


		void setAutoBaseline(BaselineSettings settings)
			{
				// Null is accepted and stored, but getAutoBaseline then throws
				// IllegalStateException on a null value.
				Checks.run (() ->
					{
						if (!Equality.equal (settings, this.settings.get (ProcessingStep.AUTO_BASELINE)))
							{
								this.settings.put (ProcessingStep.AUTO_BASELINE, settings);
								fireChange (SettingChange.AUTO_SPLINE_BC);
							}
					});
			}


		/**
		 * Returns the settings for autobase+spline command, requires non-null.
		 */
		public BaselineSettings getAutoBaseline()
			{
				BaselineSettings val = (BaselineSettings) this.settings.get (ProcessingStep.AUTO_BASELINE);
				Preconditions.checkState (val != null);
				return val;
			}


		void setZeroOrderPhasing(Boolean settings)
			{
				// The value must be non-null; true means zero-order phasing only, as the getter
				// documents.
				Preconditions.checkNotNull (settings);
				Checks.run (() ->
					{
						if (!Equality.equal (settings, this.settings.get (ProcessingStep.AUTO_PHASING)))
							{
								this.settings.put (ProcessingStep.AUTO_PHASING, settings);
								fireChange (SettingChange.ZERO_PHASE_ONLY_);
							}
					});
			}


		/**
		 * Returns whether Zero order phasing only or zero+1st order phasing
		 */
		public Boolean getZeroOrderPhasing()
			{
				return (Boolean) this.settings.get (ProcessingStep.AUTO_PHASING);
			}


		void setShimLinewidth(Double settings)
			{
				// Null is a legal value and means keep the current linewidth; summary prints it as
				// EXISTING.
				Checks.run (() ->
					{
						if (!Equality.equal (settings, this.settings.get (ProcessingStep.AUTO_SHIM_CORRECTION)))
							{
								this.settings.put (ProcessingStep.AUTO_SHIM_CORRECTION, settings);
								fireChange (SettingChange.SC_LINEWIDTH);
							}
					});
			}


		/**
		 * Returns the specified desired linewidth for Auto Shim Correction processing step,
		 * or null to indicate that no linewidth is specified, using the current linewidth.
		 */
		public Double getShimLinewidth()
			{
				return (Double) this.settings.get (ProcessingStep.AUTO_SHIM_CORRECTION);
			}

		void setRegionDeletion(Range settings)
			{
				// Null is accepted, and summary shows WATER_DELETION when no range is stored.
				Checks.run(() ->
					{
						if(!Equality.equal(settings, this.settings.get(ProcessingStep.REGION_DELETION)))
							{
								this.settings.put(ProcessingStep.REGION_DELETION, settings);
								fireChange(SettingChange.RD_RANGE);
							}
					});
			}
		/**
		 * Returns the specified range for Region Delete processing step.
		 */
		public Range getRegionDeletion ()
			{
				return (Range) this.settings.get(ProcessingStep.REGION_DELETION);
			}

		/**
		 * Defined order of processing steps, each with a label key and an icon.
		 */
		public enum ProcessingStep implements StepKeyProvider
			{
				/**
				 * The order of the constants is the declared step order. The first three icons are
				 * loaded by ImageLoader when the enum class initialises, and the rest reuse
				 * ProcessingEffect icons. REVERSE_SPECTRUM has no settings entry here.
				 */
				CLEAR (Messages.batchProcessWizClearStep$, ImageLoader.load ("/graphics/icons/processor/24x24/clear.effect.png")),
				CHANGE_CSI (Messages.batchProcessWizCSIStep$, ImageLoader.load ("/graphics/icons/processor/24x24/calibrate.csi.png")),
				CHANGE_PH (Messages.batchProcessWizPHStep$, ImageLoader.load ("/graphics/icons/processor/24x24/calibrate.ph.png")),
				LINE_BROADENING (Messages.batchProcessWizLBStep$, ProcessingEffect.LINE_BROADENING.getIcon()),
				AUTO_PHASING (Messages.batchProcessWizPhasingStep$, ProcessingEffect.PHASING.getIcon()),
				AUTO_BASELINE (Messages.batchProcessWizBaselineStep$, ProcessingEffect.BASELINE_CORRECTION.getIcon()),
				AUTO_SHIM_CORRECTION (Messages.batchProcessWizSCStep$, ProcessingEffect.SHIM_CORRECTION.getIcon()),
				REGION_DELETION (Messages.batchProcessWizRDStep$, ProcessingEffect.REGION_DELETION.getIcon()),
				REVERSE_SPECTRUM(Messages.batchProcessWizReverseStep$, ProcessingEffect.REVERSE.getIcon());


				private final String stepKey;

				private final Image icon;


				private ProcessingStep(String stepKey, Image icon)
					{
						this.stepKey = stepKey;
						this.icon = icon;
					}


				@Override
				public String getStepKey()
					{
						return stepKey;
					}


				/**
				 * @return the icon
				 */
				Image getIcon()
					{
						return icon;
					}
			}

		/**
		 * Defines structure for settings of the Csi processing step.
		 */
		public static final class CsiSettings
			{
				/**
				 * Every field is final and set once in the constructor; the boxed fields use null
				 * to mean not given.
				 */
				public final Csi mode;
				public final Double concentration;
				public final Boolean auto;
				public final Double lowLimit;
				public final Double highLimit;
				public final Double width;
				public final boolean partial;


				CsiSettings (Csi mode, Double concentration, Boolean auto, Double lowLimit, Double highLimit, Double width, boolean partial)
					{
						// && binds tighter than ||, so this reads (auto is null or true, and no
						// low, high or width) or auto is false. For example, auto true with
						// lowLimit 1.0 fails with IllegalArgumentException, while auto false
						// allows any limits.
						Preconditions.checkArgument ( (auto == null || auto) && lowLimit == null && highLimit == null && width == null || Boolean.FALSE.equals (auto));
						// When partial is true, at least one of highLimit, width and auto must be
						// null; partial true with high 5.0, width 2.0 and auto false is rejected.
						Preconditions.checkArgument (! (partial) || highLimit == null || width == null || auto == null);
						// Ranges: width strictly positive, highLimit zero or more, concentration
						// strictly positive; lowLimit and mode are not checked.
						Preconditions.checkArgument (width == null || width > 0.0);
						Preconditions.checkArgument (highLimit == null || highLimit >= 0);
						Preconditions.checkArgument (concentration == null || concentration > 0);
						this.mode = mode;
						this.concentration = concentration;
						this.auto = auto;
						this.lowLimit = lowLimit;
						this.highLimit = highLimit;
						this.width = width;
						this.partial = partial;
					}


				boolean isDefault()
					{
						// By precedence this is (mode, concentration and auto all null) or (auto
						// false with no limits and no width). Auto false with a mode set and no
						// limits therefore still counts as default.
						return mode == null && concentration == null && auto == null || auto != null && !auto && lowLimit == null && highLimit == null && width == null;
					}


				@Override
				public boolean equals(Object o)
					{
						if (! (o instanceof CsiSettings))
							{
								return false;
							}
						else
							{
								// Covers all seven fields; partial is boxed to go through
								// Equality.equal.
								return Equality.equal (mode, ( (CsiSettings) o).mode) &&
											 Equality.equal (concentration, ( (CsiSettings) o).concentration) &&
											 Equality.equal (auto, ( (CsiSettings) o).auto) &&
											 Equality.equal (lowLimit, ( (CsiSettings) o).lowLimit) &&
											 Equality.equal (highLimit, ( (CsiSettings) o).highLimit) &&
											 Equality.equal (width, ( (CsiSettings) o).width) &&
											 Equality.equal (partial, ( (CsiSettings) o).partial);
							}
					}


				@Override
				public int hashCode()
					{
						// Sums the field hashes, with a fixed constant standing in for each null
						// field and for each value of partial.
						return (mode == null ? 1 : mode.hashCode()) +
									 (concentration == null ? 3 : concentration.hashCode()) +
									 (auto == null ? 7 : auto.hashCode()) +
									 (lowLimit == null ? 11 : lowLimit.hashCode()) +
									 (highLimit == null ? 13 : highLimit.hashCode()) +
									 (width == null ? 17 : width.hashCode()) +
									 (partial ? 19 : 23);
					}


				@Override
				public String toString()
					{
						String aText = mode == null ? null : mode.toString();
						String concText = concentration == null ? null : "[conc: " + concentration + "]";
						// Built only when auto is false. P is added only when exactly one of
						// highLimit and width is set: high 5.0 with no width and partial true
						// gives "H:5.0, P:true", while both set or both null leave P out.
						String manualText = auto != null && ! (auto) ?
																Joiner.on (", ").skipNulls().join (
																			lowLimit  == null ? null : "L:" + lowLimit,
																			highLimit == null ? null : "H:" + highLimit,
																			width     == null ? null : "W:" + width,
																			highLimit == null || width == null ?
																					 highLimit == null && width == null ? null : "P:" + partial : null
																		) : "";
						// When auto is null this is an empty string, which skipNulls keeps. A mode
						// with no concentration therefore prints the mode followed by ", " and an
						// empty item.
						String calibText = auto == null ? "" : auto ? "[CALIB AUTO]" : "[MANUAL: " + manualText + "]";
						return "[ " + Joiner.on (", ").skipNulls().join ( aText, concText, calibText ).toString() + " ]";
					}

			}
		public static final class PhSettings
			{
				public final boolean auto;
				public final Double ph;
				public final Double phTolerance;
				public final boolean fromFile;
				/**
				 * Unlike the other fields, path and entries are public and non-final, and entries
				 * can also be replaced through setEntries.
				 */
				public Path path;
				public Map<String, PhEntry> entries = new HashMap<>();


				public Path getPath()
					{
						return path;
					}


				public Map<String, PhEntry> getEntries()
					{
						return entries;
					}


				public void setEntries(Map<String, PhEntry> entries)
					{
						this.entries = entries;
					}


				PhSettings (boolean auto, Double ph, Double phTolerance, boolean fromFile, Path path, Map<String, PhEntry> entries)
					{
						// Only ph is range-checked against PHValue.RANGE; phTolerance, path and
						// entries are taken as given.
						Preconditions.checkArgument (ph == null || PHValue.RANGE.contains (ph));

						this.auto = auto;
						this.ph = ph;
						this.phTolerance = phTolerance;
						this.fromFile = fromFile;
						this.path = path;
						this.entries = entries;
					}


				/**
				 * Path and entries are not considered when deciding whether these are the default
				 * settings.
				 */
				boolean isDefault() { return auto == false && fromFile == false && ph == null && phTolerance == null; }


				@Override
				public boolean equals(Object o)
					{
						// Compares all six fields, including the path and the entries map.
						if (! (o instanceof PhSettings))
							return false;
						else
							return auto == ( (PhSettings) o).auto &&
										 Equality.equal (ph, ( (PhSettings) o).ph) &&
										 Equality.equal (phTolerance, ( (PhSettings) o).phTolerance) &&
										 Equality.equal (fromFile, ( (PhSettings) o).fromFile) &&
										 Equality.equal (path, ( (PhSettings) o).path) &&
										 Equality.equal (entries, ( (PhSettings) o).entries);
					}


				@Override
				public int hashCode()
					{
						// Uses the integer parts of ph and phTolerance. For example, auto true, ph
						// 7.4 and no tolerance gives 1 + 7 + 7 = 15.
						return (auto ? 1 : 0) +
									 (ph == null ? 3 : ph.intValue()) +
									 (phTolerance == null ? 7 : phTolerance.intValue());
					}


				@Override
				public String toString()
					{
						// Prints only auto, ph and tolerance; fromFile, path and entries are left
						// out.
						return "[ " + Joiner.on (", ").skipNulls().join (
									 auto ? "AUTO_PH" : null,
									 ph == null ? null : "[pH: " + ph + "]",
									 phTolerance == null ? null : "[pH+-: " + phTolerance + "]"
								 ) + " ]";
					}

			}
		public static final class LineBroadeningSettings
			{
				public final boolean constant;
				public final Double lineBroadening;
				public final Double maxLinewidth;


				LineBroadeningSettings (boolean constant, Double lineBroadening, Double maxLinewidth)
					{
						// Both values must be non-null, so the getters below never return null for
						// a constructed object.
						Preconditions.checkArgument (lineBroadening != null);
						Preconditions.checkArgument (maxLinewidth != null);

						this.constant       = constant;
						this.lineBroadening = lineBroadening;
						this.maxLinewidth   = maxLinewidth;
					}


				public boolean isConstant()
					{
						return this.constant;
					}


				public Double getMaxLinewidth()
					{
						return this.maxLinewidth;
					}


				public Double getLineBroadening()
					{
						return this.lineBroadening;
					}


				@Override
				public boolean equals(Object o)
					{
						if (! (o instanceof LineBroadeningSettings))
							return false;
						else
							return constant == ( (LineBroadeningSettings) o).constant &&
										 Equality.equal (lineBroadening, ( (LineBroadeningSettings) o).lineBroadening) &&
										 Equality.equal (maxLinewidth,   ( (LineBroadeningSettings) o).maxLinewidth);
					}


				@Override
				public int hashCode()
					{
						// Sums the field hashes plus a constant for each value of constant,
						// matching the three fields compared in equals.
						return  (lineBroadening == null ? 3 : lineBroadening.hashCode()) +
										(maxLinewidth == null ? 7 : maxLinewidth.hashCode()) +
										(constant ? 19 : 23);
					}


				@Override
				public String toString()
					{
						return "[ " + Joiner.on (", ").skipNulls().join (
									 constant ? "is constant" : null,
									 lineBroadening == null ? null : "[line brodening_: " + lineBroadening + "]",
									 maxLinewidth == null ? null : "[max CSI linewidth: " + maxLinewidth + "]"
								 ) + " ]";
					}

			}

	}
