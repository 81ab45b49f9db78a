package bratenia.ccma.core.model.compound;

/**
 * A public compound database a reference card can point to; the code is how a card file names it.
 */
public enum ExternalDatabase
{
	/**
	 * The codes are written into card files, so each constant keeps its code; renumbering or
	 * reusing one would make forCode read old cards as another database.
	 */
	HMDB(1, "Human Metabolome Database"),
	PUBCHEM(2, "PubChem"),
	CHEBI(3, "ChEBI"),
	KEGG(4, "KEGG");

	private final int code;
	private final String title;

	ExternalDatabase(int code, String title)
	{
		this.code = code;
		this.title = title;
	}

	/** @return the number that names the database in a card file */
	public int getCode()
	{
		return code;
	}

	/**
	 * @return the database with the code
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static ExternalDatabase forCode(int code)
	{
		for (ExternalDatabase db : values())
			if (db.code == code)
				return db;
		throw new IllegalArgumentException("unknown external database: " + code);
	}

	@Override
	public String toString()
	{
		// Lists and labels show the full title, not the constant name.
		return title;
	}
}
