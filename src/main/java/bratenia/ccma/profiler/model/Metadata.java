package bratenia.ccma.profiler.model;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.CacheListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.events.ModelListeners;
import bratenia.ccma.core.model.fitting.LocationFilter;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.utils.checks.Checks;
import bratenia.utils.event.ListenerSet;
import bratenia.utils.range.Range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The Profiler's document and view state: the spectrum, its profiles (index 0 is the main profile), the
 * sample information and file, the selection of compounds, clusters and ppm region, and the view settings.
 * Changes are reported to {@link ModelListener}s by key, and to the {@link Lookup}'s listeners.
 */
public final class Metadata implements Analysis
{
	/** Parts of the model reported in change notifications. */
	public enum Key
	{
		PROFILE, SOURCE, MODIFIED, CONC_UNIT, SELECTED_COMPOUNDS_PR, SELECTED_CLUSTERS_PR, HOVERED_CLUSTER,
		SELECTED_REGION, AUTO_SCALE, OTHER_OPTION
	}

	/** Ids of the document that the graph labels its lines with. */
	public enum Tag
	{
		/** the spectrum line's id: the name of the data file of the spectrum, else of the document's file */
		SPEC_LINE_ID
		{
			@Override
			public String of(Metadata metadata)
			{
				// The spectrum's data file name is preferred; without sample information it is
				// empty and the document file is tried next.
				String data = metadata.sampleInfo == null ? "" : metadata.sampleInfo.getSource().getName();
				// The document file is used only when the data name is empty and a file exists;
				// with neither, the id is the empty string.
				return !data.isEmpty() || metadata.source == null ? data : metadata.source.getFileName().toString();
			}
		};

		/** @return the id under this tag, empty without a document */
		public abstract String of(Metadata metadata);
	}

	private final Lookup lookup = new Lookup();
	private final Peak peak = new Peak();
	private final ModelListeners listeners = new ModelListeners();
	private final Set<String> locks = new HashSet<>();
	private final ListenerSet<CacheListener> cache = new ListenerSet<>();
	/**
	 * This listener is registered only on the main profile, in setContent. Every compound edit
	 * marks the document modified and fires PROFILE. Status, reading and updating changes also go
	 * to the cache listeners.
	 */
	private final NoOpListener profileListener = new NoOpListener()
	{
		@Override
		public void statusChanged(ClusterKey key, Classification before, Classification now, boolean enabled)
		{
			profileChanged(key);
			relay(l -> l.statusChanged(key, before, now, enabled));
		}

		@Override
		public void readingChanged(AlignmentSpec spec, ChemicalShift before, ChemicalShift now, boolean enabled)
		{
			profileChanged(spec.getClusterKey());
			relay(l -> l.readingChanged(spec, before, now, enabled));
		}

		// This names no compound, so it is only relayed and does not mark the document modified.
		@Override
		public void updatingChanged(boolean enabled)
		{
			relay(l -> l.updatingChanged(enabled));
		}

		@Override
		public void activeChanged(ClusterKey key, boolean was, boolean now)
		{
			profileChanged(key);
		}

		@Override
		public void annotationsChanged(ClusterKey key, Annotations before, Annotations after, boolean enabled)
		{
			profileChanged(key);
		}

		@Override
		public void factorChanged(ClusterKey key, Double before, Double now, boolean enabled)
		{
			profileChanged(key);
		}

		@Override
		public void scoreChanged(ClusterKey key, Double before, Double now, boolean enabled)
		{
			profileChanged(key);
		}

		@Override
		public void valueChanged(AlignmentSpec spec, Profile before, Profile after, boolean enabled)
		{
			profileChanged(spec.getClusterKey());
		}
	};

	private Spectrum spectrum;
	private List<MetaProfile> profiles = new ArrayList<>();
	private SampleInfo sampleInfo;
	private Path source;
	private boolean modified;
	private boolean ready = true;
	private ConcentrationUnit concentrationUnit = ConcentrationUnit.MMOL_PER_LITRE;
	private boolean transformWindowsEnforced;
	private boolean clusterNavigatorShown;
	private Set<ClusterKey> selectedKeys = ImmutableSet.of();
	private Set<AlignmentSpec> selectedClusters = ImmutableSet.of();
	private AlignmentSpec hoveredCluster;
	private Range range;

	/**
	 * Replaces the document: its sample, spectrum, profiles and file. Nulls close the document.
	 *
	 * @param info the sample information
	 * @param newSpectrum the spectrum
	 * @param newProfiles the profiles, main profile first
	 * @param file the file the document was read from or saved to
	 */
	public void setContent(SampleInfo info, Spectrum newSpectrum, List<MetaProfile> newProfiles, Path file)
	{
		// Detach from the old profiles before replacing the list, so that their later edits
		// neither mark this document modified nor reach the cache listeners.
		for (MetaProfile profile : profiles)
		{
			profile.setListenerRegistered(false, profileListener);
		}
		sampleInfo = info;
		spectrum = newSpectrum;
		// The list is copied so the caller cannot reorder it. Null gives an empty list, and
		// getMetaProfile then returns null.
		profiles = newProfiles == null ? new ArrayList<>() : new ArrayList<>(newProfiles);
		source = file;
		// The selection, hover and region refer to the old document's compounds. They are cleared
		// before any event fires, so listeners never see them together with the new content.
		selectedKeys = ImmutableSet.of();
		selectedClusters = ImmutableSet.of();
		hoveredCluster = null;
		range = null;
		// The lookup's classifications are rebuilt from the active compounds of the new main
		// profile only.
		lookup.clear();
		MetaProfile main = getMetaProfile();
		if (main != null)
		{
			main.forEachActive(key -> lookup.setClassification(key, main.getState(key)));
			// Only the main profile is listened to, so edits of the other profiles do not mark the
			// document modified.
			main.addListener(profileListener);
		}
		fire(Document.Property.SPECTRUM);
		fire(Key.PROFILE);
		fire(Key.SELECTED_COMPOUNDS_PR);
		// This runs after the events, so new content starts unmodified. MODIFIED fires only if the
		// flag was set before.
		setModified(false);
	}

	/** Tells the cache listeners of a change of the main profile on the graphics thread: edits run on task threads. */
	private void relay(Consumer<CacheListener> event)
	{
		if (Checks.isGraphicsThread())
		{
			cache.fire(event);
		}
		else
		{
			Checks.runLater(() -> cache.fire(event));
		}
	}

	private void profileChanged(ClusterKey key)
	{
		setModified(true);
		lookup.fire(listener -> listener.clusterChanged(key, true));
		fire(Key.PROFILE);
	}

	@Override
	public Spectrum getSpectrum()
	{
		return spectrum;
	}

	/** @return the profiles, main profile first; empty without a document */
	public List<MetaProfile> getProfiles()
	{
		return profiles;
	}

	/** @return the main profile, or {@code null} without a document */
	public MetaProfile getMetaProfile()
	{
		return profiles.isEmpty() ? null : profiles.get(0);
	}

	@Override
	public SampleInfo getSampleInfo()
	{
		return sampleInfo;
	}

	/** @return the document's file, {@code null} if never saved */
	public Path getSource()
	{
		return source;
	}

	public void setSource(Path file)
	{
		source = file;
		fire(Key.SOURCE);
	}

	public boolean isModified()
	{
		return modified;
	}

	@Override
	public void setModified(boolean newModified)
	{
		// The event fires only on a real change, so a run of profile edits sends one MODIFIED.
		if (modified != newModified)
		{
			modified = newModified;
			fire(Key.MODIFIED);
		}
	}

	/** @return false while a document is being opened */
	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean newReady)
	{
		ready = newReady;
		// Readiness is reported under SOURCE, so views of the document file also refresh when
		// opening ends.
		fire(Key.SOURCE);
	}

	/**
	 * Locks the model for the task named by the semaphore; edits wait until it is unlocked.
	 *
	 * @param semaphore the locking task's name
	 */
	public void lock(String semaphore)
	{
		// The set is guarded because lock, unlock and isLocked may run on different threads.
		synchronized (locks)
		{
			// Names form a set: locking twice under one name counts once, and a single unlock
			// frees that name.
			locks.add(semaphore);
		}
		lookup.setBusy(true);
		// The lock state is reported under MODIFIED.
		fire(Key.MODIFIED);
	}

	public void unlock(String semaphore)
	{
		synchronized (locks)
		{
			locks.remove(semaphore);
		}
		lookup.setBusy(false);
		fire(Key.MODIFIED);
	}

	public boolean isLocked()
	{
		synchronized (locks)
		{
			return !locks.isEmpty();
		}
	}

	/** @return true if the main profile holds any profiled compound */
	public boolean hasFit()
	{
		MetaProfile main = getMetaProfile();
		return main != null && main.activeCount() > 0;
	}

	//  selection

	/** @return the selected compounds */
	public Set<ClusterKey> getSelectedKeys()
	{
		return selectedKeys;
	}

	/** @return the selected compounds ({@link #getSelectedKeys()}) */
	public Set<ClusterKey> getSelectedCompounds()
	{
		return selectedKeys;
	}

	/** Selects the compounds; only selected and hovered clusters of the compound shown in detail stay. */
	public void setSelectedKeys(Collection<ClusterKey> keys)
	{
		// copyOf keeps the given order and drops duplicates, so the first key given becomes the
		// active key. Null elements are rejected.
		selectedKeys = ImmutableSet.copyOf(keys);
		// The hover stays only on a cluster of the new active compound.
		if (hoveredCluster != null && !hoveredCluster.getClusterKey().equals(getActiveKey()))
		{
			hoveredCluster = null;
		}
		Set<AlignmentSpec> kept = selectedClusters.stream().filter(spec -> spec.getClusterKey().equals(getActiveKey()))
			.collect(ImmutableSet.toImmutableSet());
		// SELECTED_CLUSTERS_PR fires only when some cluster was dropped.
		boolean dropped = kept.size() != selectedClusters.size();
		selectedClusters = kept;
		fire(Key.SELECTED_COMPOUNDS_PR);
		if (dropped)
		{
			fire(Key.SELECTED_CLUSTERS_PR);
		}
	}

	/** @return the selected clusters */
	public Set<AlignmentSpec> getSelectedClusterSpecs()
	{
		return selectedClusters;
	}

	/** @return the selected clusters ({@link #getSelectedClusterSpecs()}) */
	public Set<AlignmentSpec> getSelectedClusters()
	{
		return selectedClusters;
	}

	public void setSelectedClusterSpecs(Collection<AlignmentSpec> clusters)
	{
		selectedClusters = ImmutableSet.copyOf(clusters);
		fire(Key.SELECTED_CLUSTERS_PR);
	}

	/** @return the compound shown in detail: the first selected one, or {@code null} */
	public ClusterKey getActiveKey()
	{
		return Iterables.getFirst(selectedKeys, null);
	}

	/** @return the library settings of the compound shown in detail, or {@code null} */
	public AlignmentSettings getSelectedCluster()
	{
		return lookup.getSettings(getActiveKey());
	}

	/** @return the reference cluster for calibrations: the only selected cluster, or {@code null} */
	public AlignmentSpec getCalibration()
	{
		// With no selected cluster, or with several, there is no reference.
		return selectedClusters.size() == 1 ? Iterables.getOnlyElement(selectedClusters) : null;
	}

	/** @return the reference cluster ({@link #getCalibration()}) */
	public AlignmentSpec getAlignment()
	{
		return getCalibration();
	}

	/** @return the reference cluster ({@link #getCalibration()}) */
	public AlignmentSpec getAlignmentSpec()
	{
		return getCalibration();
	}

	/** @return the reference cluster's compound as placed by the main profile, or {@code null} without one */
	public AlignmentSettings getAlignmentSettings()
	{
		AlignmentSpec reference = getCalibration();
		return reference == null ? null : placed(reference.getClusterKey());
	}

	/** Locks the model while the named batch runs ({@link #lock(String)}). */
	public void begin(String semaphore)
	{
		lock(semaphore);
	}

	public void end(String semaphore)
	{
		unlock(semaphore);
	}

	/** @return the compound of the selected clusters (the first one's), else the compound shown in detail */
	public ClusterKey selectedCluster()
	{
		// With several selected clusters, the compound of the first in iteration order is
		// returned.
		return selectedClusters.isEmpty() ? getActiveKey() : selectedClusters.iterator().next().getClusterKey();
	}

	/** @return the reference cluster's compound as placed ({@link #getAlignmentSettings()}) */
	public AlignmentSettings referenceSettings()
	{
		return getAlignmentSettings();
	}

	/** @return the reference cluster ({@link #getCalibration()}) */
	public AlignmentSpec referencePeak()
	{
		return getCalibration();
	}

	/** @return the selected compounds ({@link #getSelectedKeys()}) */
	public Set<ClusterKey> selectedCompounds()
	{
		return selectedKeys;
	}

	/**
	 * @return the selected clusters ({@link #getSelectedClusterSpecs()}) and the clusters of the main profile's
	 *         compounds that the selected region covers
	 */
	public Set<AlignmentSpec> selectedPeaks()
	{
		Set<AlignmentSpec> peaks = new HashSet<>(selectedClusters);
		// The region is read once so every lambda below tests against the same region.
		Range region = range;
		// regionCompounds keeps only compounds that placed() can resolve, so placed is never null
		// here. Without a region or main profile, only the selected clusters are returned.
		regionCompounds().map(this::placed).forEach(placed -> IntStream.range(0, placed.getClusterCount())
			.filter(i -> placed.getRegion(i, false).overlaps(region)).forEach(i -> peaks.add(placed.getSpec(i))));
		return peaks;
	}

	public AlignmentSpec getHoveredCluster()
	{
		return hoveredCluster;
	}

	public void setHoveredCluster(AlignmentSpec cluster)
	{
		hoveredCluster = cluster;
		fire(Key.HOVERED_CLUSTER);
	}

	/**
	 * @param unit the unit of the result
	 * @return the selected region of the spectrum in that unit, or {@code null} if none
	 */
	public Range getRange(RangeUnit unit)
	{
		// The region is stored in ppm. Without a spectrum to convert with, it is returned in ppm
		// whatever unit is asked for.
		if (range == null || unit == RangeUnit.PPM || spectrum == null)
		{
			return range;
		}
		double a = spectrum.convert(RangeUnit.PPM, unit, range.lower());
		double b = spectrum.convert(RangeUnit.PPM, unit, range.upper());
		// Conversion may reverse the ends, so they are put back in order.
		return new Range(Math.min(a, b), Math.max(a, b));
	}

	/** @return the selected region in that unit ({@link #getRange(RangeUnit)}) */
	public Range getValue(RangeUnit unit)
	{
		return getRange(unit);
	}

	/** @param ppmRange the selected region in ppm, or {@code null} for none */
	public void setRange(Range ppmRange)
	{
		range = ppmRange;
		fire(Key.SELECTED_REGION);
	}

	/** @return the compounds of the main profile with a cluster in the selected region; none without one */
	public Stream<ClusterKey> regionCompounds()
	{
		MetaProfile main = getMetaProfile();
		Range region = range;
		return main == null || region == null ? Stream.empty()
			: main.activeKeys().stream().filter(key -> inRegion(key, region));
	}

	/**
	 * @param key a compound of the main profile
	 * @param ppm a region in ppm
	 * @return true if a cluster of the compound, as placed by the main profile, overlaps the region
	 */
	public boolean inRegion(ClusterKey key, Range ppm)
	{
		AlignmentSettings placed = placed(key);
		return placed != null
			&& IntStream.range(0, placed.getClusterCount()).anyMatch(i -> placed.getRegion(i, false).overlaps(ppm));
	}

	/** @return a copy of the compound's library model placed on the spectrum by the main profile, or {@code null} */
	private AlignmentSettings placed(ClusterKey key)
	{
		// A null key, for example when no compound is selected, gives null.
		AlignmentSettings library = key == null ? null : lookup.getSettings(key);
		if (library == null)
		{
			return null;
		}
		// A copy is made so that setting the spectrum and profile leaves the lookup's library
		// settings unchanged.
		AlignmentSettings placed = new AlignmentSettings(library);
		placed.setSpectrum(spectrum);
		placed.setProfile(getMetaProfile());
		return placed;
	}

	//  view settings

	public ConcentrationUnit getConcentrationUnit()
	{
		return concentrationUnit;
	}

	public void setConcentrationUnits(ConcentrationUnit unit)
	{
		concentrationUnit = unit;
		fire(Key.CONC_UNIT);
	}

	/** @return whether transform windows limit where cluster transforms may move */
	public boolean isTransformWindowsEnforced()
	{
		return transformWindowsEnforced;
	}

	public void setTransformWindowsEnforced(boolean enforce)
	{
		transformWindowsEnforced = enforce;
		// This option is reported under AUTO_SCALE.
		fire(Key.AUTO_SCALE);
	}

	/** @return whether the cluster navigator is shown */
	public boolean isClusterNavigatorShown()
	{
		return clusterNavigatorShown;
	}

	public void setClusterNavigatorShown(boolean show)
	{
		clusterNavigatorShown = show;
		fire(Key.OTHER_OPTION);
	}

	/** @return the listeners told of the main profile's changes */
	public ListenerSet<CacheListener> cache()
	{
		return cache;
	}

	/** @return where the main profile places the clusters of the compound shown in detail, or {@code null} */
	public LocationFilter locationFilter()
	{
		AlignmentSettings settings = lookup.getSettings(getActiveKey());
		// Returns null without an active compound, without its library entry, or without a
		// document.
		return settings == null || getMetaProfile() == null ? null : new LocationFilter(settings, getMetaProfile());
	}

	/** @return the unit of the graph's axis */
	public RangeUnit axisUnit()
	{
		return RangeUnit.PPM;
	}

	public Lookup getLookup()
	{
		return lookup;
	}

	@Override
	public Peak getPeak()
	{
		return peak;
	}

	//  notifications

	@Override
	public void addListener(ModelListener listener, Object... keys)
	{
		listeners.add(listener, keys);
	}

	@Override
	public void removeListener(ModelListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Reports a change of the given part of the model, on the graphics thread.
	 *
	 * @param key the changed part
	 */
	public void fire(Object key)
	{
		// Listeners always run on the graphics thread. Called from another thread, the event is
		// queued and arrives after this method returns.
		Runnable event = () ->
		{
			listeners.fire(key);
			// The selection keys tell lookup listeners selectionChanged; every other key tells
			// them modelChanged.
			if (key == Key.SELECTED_COMPOUNDS_PR || key == Key.SELECTED_CLUSTERS_PR || key == Key.SELECTED_REGION)
			{
				lookup.fire(l -> l.selectionChanged());
			}
			else
			{
				lookup.fire(l -> l.modelChanged());
			}
		};
		if (Checks.isGraphicsThread())
		{
			event.run();
		}
		else
		{
			Checks.runLater(event);
		}
	}
}
