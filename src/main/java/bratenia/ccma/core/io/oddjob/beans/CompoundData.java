package bratenia.ccma.core.io.oddjob.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole library compound as an oddjob compound file holds it: the header, the calibration concentration
 * and the clusters with their peaks.
 */
public class CompoundData extends CompoundletData
{
	/**
	 * This stays 0 if the file gives no calibration concentration.
	 */
	private double calibrationConcMM;
	private final List<ClusterData> clusters = new ArrayList<>();

	public void setCalibrationConcMM(String text)
	{
		calibrationConcMM = Double.parseDouble(text.trim());
	}

	public void addCluster(ClusterData cluster)
	{
		clusters.add(cluster);
	}

	/**
	 * This counts the clusters actually added, not the numClusters value stored in the header.
	 */
	@Override
	public int getNumClusters()
	{
		return clusters.size();
	}

	public double getCalibrationConcMM()
	{
		return calibrationConcMM;
	}

	public List<ClusterData> getClusters()
	{
		return clusters;
	}
}
