package bratenia.ccma.annotation;

import java.io.Serializable;

/**
 * POJO for representing measurement information.
 *
 */
public class Measurement implements Serializable
{
	/**
	 * Boxed so that null can mean unset. The no-arg constructor leaves every field null.
	 */
	private Double frequency;
	/**
	 * The array is kept by reference. Changes made through the caller's array or through getData()
	 * show up here.
	 */
	private byte[] data;
	private String label;
	
	public Measurement()
	{
		setFrequency(null);
		setData(null);
		setLabel(null);
	}
	
	/**
	 * The primitive frequency is boxed, so this constructor never stores a null frequency.
	 */
	public Measurement(double frequency, byte[] data, String label)
	{
		setFrequency(frequency);
		setData(data);
		setLabel(label);
	}
	
	/**
	 * Basic getter for the frequency value.
	 * 
	 * @return	The frequency value.
	 */
	public Double getFrequency() { return frequency; }
	
	/**
	 * Basic setter for the frequency value.
	 * 
	 * @param frequency	The new frequency value.	
	 */
	public void setFrequency(Double frequency) { this.frequency = frequency; }
	
	/**
	 * Basic getter for the byte array which represents the data.
	 * 
	 * @return	The byte array.
	 */
	public byte[] getData() {	return data; }
	
	/**
	 * Basic setter for the data array. <br/>
	 * <b>Note</b> Does not set the frequency value.
	 * 
	 * @param data	The new data.
	 */
	public void setData(byte[] data) { this.data = data; }
	
	/**
	 * Basic setter for the label value.
	 * 
	 * @param label		The new label value.
	 */
	public void setLabel(String label) { this.label = label; }
}
