/*
 * Holds a library compound's header fields as text setters fill them. Each setter trims its text
 * and, for numeric fields, parses it. A malformed number therefore throws NumberFormatException,
 * and a malformed UUID throws IllegalArgumentException. Fields that are never set keep the
 * defaults below.
 */
package bratenia.ccma.core.io.oddjob.beans;

import java.util.UUID;

/**
 * The header of a library compound as an oddjob compound or compoundlet file holds it; the Digester rule
 * sets fill it from the elements' text.
 */
public class CompoundletData
{
	private String displayName = "";
	private String author = "";
	/**
	 * The UUID stays null until setUUID is called.
	 */
	private UUID uuid;
	/**
	 * -1 is kept when no save date was given.
	 */
	private long lastSaveDateMs = -1L;
	private double magnetFrequencyMHz;
	private String pulseSequence = "";
	/**
	 * With no pH limits given, the valid range defaults to 0 to 14.
	 */
	private double validPHLow;
	private double validPHHigh = 14.0;
	private String comment = "";
	private long ccid;
	private String fitStyle = "";
	/**
	 * CompoundData overrides getNumClusters to count its parsed clusters, so for whole compounds
	 * this stored value is not what the getter returns.
	 */
	private int numClusters;
	private String nucleusType = "";
	private String solventType = "";

	public void setDisplayName(String text)
	{
		displayName = text.trim();
	}

	public void setAuthor(String text)
	{
		author = text.trim();
	}

	public void setUUID(String text)
	{
		uuid = UUID.fromString(text.trim());
	}

	public void setLastSaveDateMs(String text)
	{
		lastSaveDateMs = Long.parseLong(text.trim());
	}

	public void setMagnetFrequencyMHz(String text)
	{
		magnetFrequencyMHz = Double.parseDouble(text.trim());
	}

	public void setPulseSequence(String text)
	{
		pulseSequence = text.trim();
	}

	public void setValidPHLow(String text)
	{
		validPHLow = Double.parseDouble(text.trim());
	}

	public void setValidPHHigh(String text)
	{
		validPHHigh = Double.parseDouble(text.trim());
	}

	public void setComment(String text)
	{
		comment = text.trim();
	}

	public void setCCID(String text)
	{
		ccid = Long.parseLong(text.trim());
	}

	public void setFitStyle(String text)
	{
		fitStyle = text.trim();
	}

	public void setNumClusters(String text)
	{
		// Integer.parseInt rejects text with a fraction, such as "2.0".
		numClusters = Integer.parseInt(text.trim());
	}

	public void setNucleusType(String text)
	{
		nucleusType = text.trim();
	}

	public void setSolventType(String text)
	{
		solventType = text.trim();
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getAuthor()
	{
		return author;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public long getLastSaveDateMs()
	{
		return lastSaveDateMs;
	}

	public double getMagnetFrequencyMHz()
	{
		return magnetFrequencyMHz;
	}

	public String getPulseSequence()
	{
		return pulseSequence;
	}

	public double getValidPHLow()
	{
		return validPHLow;
	}

	public double getValidPHHigh()
	{
		return validPHHigh;
	}

	public String getComment()
	{
		return comment;
	}

	public long getCcid()
	{
		return ccid;
	}

	public String getFitStyle()
	{
		return fitStyle;
	}

	public int getNumClusters()
	{
		return numClusters;
	}

	public String getNucleusType()
	{
		return nucleusType;
	}

	public String getSolventType()
	{
		return solventType;
	}
}
