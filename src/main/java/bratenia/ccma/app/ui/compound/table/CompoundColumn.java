/*
 * Lists the columns a compound table can show, each carrying the header title it displays; the
 * declaration order is the enum's ordinal and values() order.
 */
package bratenia.ccma.app.ui.compound.table;

/**
 * The columns a compound table can show, each with its title.
 */
public enum CompoundColumn
{
	NAME("Name"), STATUS("Status"), CLUSTERS("Clusters"), MOL_WEIGHT("Molecular Weight"),
	MOL_FORUMLA("Molecular Formula"), FIT_STYLE("Fit Style"), SOLVENT("Solvent"), VALID_PH("Valid pH"),
	MAGNET_FREQ("Magnet Frequency (MHz)"), PULSE_SEQ("Pulse Sequence"), AUTHOR("Author"), COMMENT("Comment"),
	MODIFIED("Modified"), CCID("Compound ID"), UUID("UUID");

	private final String title;

	CompoundColumn(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}
}
