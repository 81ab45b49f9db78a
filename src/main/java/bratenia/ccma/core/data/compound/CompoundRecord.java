package bratenia.ccma.core.data.compound;

import bratenia.ccma.core.model.compound.ExternalDatabase;
import bratenia.ccma.ph.csi.MolecularWeight;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of one reference card (a "metacompound"): identifier, names, formula, weight and the optional
 * identifiers. Immutable; absent texts are "". The free-text fields (description, comments, references,
 * keywords, attachments) are kept as the card's additional information under those names.
 */
public final class CompoundRecord
{
	/** A record with no data. */
	public static final CompoundRecord EMPTY = new Builder().build();

	/**
	 * The same names key the free texts when create stores them and when the getters read them.
	 */
	private static final String DESCRIPTION = "description", COMMENTS = "comments", REFERENCES = "references",
		KEYWORDS = "keywords", ATTACHMENTS = "attachments";

	private final long ccid;
	private final boolean system;
	private final String commonName, iupacName, structureFile, molecularFormula, primaryCasNumber, inchiString,
		inchiKey, smilesCode;
	private final MolecularWeight molecularWeight;
	private final List<String> alternateNames, alternateCasNumbers;
	private final Map<ExternalDatabase, String> externalReferences;
	private final Map<String, String> additionalInfo;

	private CompoundRecord(Builder b)
	{
		ccid = b.ccid;
		system = b.system;
		commonName = b.commonName;
		iupacName = b.iupacName;
		structureFile = b.structureFile;
		molecularFormula = b.molecularFormula;
		molecularWeight = b.molecularWeight;
		primaryCasNumber = b.primaryCasNumber;
		inchiString = b.inchiString;
		inchiKey = b.inchiKey;
		smilesCode = b.smilesCode;
		// Copying makes the record independent of later builder changes. Guava's copyOf throws
		// NullPointerException on a null element, key or value.
		alternateNames = ImmutableList.copyOf(b.alternateNames);
		alternateCasNumbers = ImmutableList.copyOf(b.alternateCasNumbers);
		externalReferences = ImmutableMap.copyOf(b.externalReferences);
		additionalInfo = ImmutableMap.copyOf(b.additionalInfo);
	}

	/**
	 * Creates a record from the editor's fields; null texts become "".
	 *
	 * @return the record, or null when a required field (CCID, common name, formula, weight) is missing
	 */
	public static CompoundRecord create(Long ccid, String commonName, String iupacName, String description,
		String structureFile, String molecularFormula, MolecularWeight molecularWeight, String casNumber,
		String comments, String references, String keywords, String inchi, String smiles, String attachments,
		boolean system)
	{
		// An unknown weight counts as missing. A missing required field gives null rather than an
		// exception.
		if (ccid == null || Strings.isNullOrEmpty(commonName) || Strings.isNullOrEmpty(molecularFormula)
			|| molecularWeight == null || molecularWeight.isUnknown())
			return null;
		Builder b = new Builder();
		b.ccid = ccid;
		// The common name and formula need no text() call, since they were just checked non-empty.
		b.commonName = commonName;
		b.iupacName = text(iupacName);
		b.structureFile = text(structureFile);
		b.molecularFormula = molecularFormula;
		b.molecularWeight = molecularWeight;
		// create never sets the InChI key, alternate names, alternate CAS numbers or external
		// references. They keep the builder defaults of "" and empty.
		b.primaryCasNumber = text(casNumber);
		b.inchiString = text(inchi);
		b.smilesCode = text(smiles);
		b.system = system;
		// Null or empty free texts are not stored, so their getters return null, not "".
		b.addAdditionalInfo(DESCRIPTION, description);
		b.addAdditionalInfo(COMMENTS, comments);
		b.addAdditionalInfo(REFERENCES, references);
		b.addAdditionalInfo(KEYWORDS, keywords);
		b.addAdditionalInfo(ATTACHMENTS, attachments);
		return b.build();
	}

	/** @return the text, or the one shared "" for null and empty texts */
	private static String text(String s)
	{
		return s == null || s.isEmpty() ? "" : s;
	}

	public long getCcid()
	{
		return ccid;
	}

	/** @return true for a card of the shipped compound library */
	public boolean isSystem()
	{
		return system;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public String getIupacName()
	{
		return iupacName;
	}

	public List<String> getAlternateNames()
	{
		return alternateNames;
	}

	/** @return the structure (mol) file, relative to the card's folder or absolute; "" if none */
	public String getStructureFile()
	{
		return structureFile;
	}

	public String getMolecularFormula()
	{
		return molecularFormula;
	}

	public MolecularWeight getMolecularWeight()
	{
		return molecularWeight;
	}

	public String getPrimaryCasNumber()
	{
		return primaryCasNumber;
	}

	public List<String> getAlternateCasNumbers()
	{
		return alternateCasNumbers;
	}

	public String getInchiString()
	{
		return inchiString;
	}

	public String getInchiKey()
	{
		return inchiKey;
	}

	public String getSmilesCode()
	{
		return smilesCode;
	}

	public Map<ExternalDatabase, String> getExternalReferences()
	{
		return externalReferences;
	}

	/** @return the named free-text entries of the card */
	public Map<String, String> getAdditionalInfo()
	{
		return additionalInfo;
	}

	public String getDescription()
	{
		// Returns null when the card has no description.
		return additionalInfo.get(DESCRIPTION);
	}

	public String getComments()
	{
		return additionalInfo.get(COMMENTS);
	}

	public String getReferences()
	{
		return additionalInfo.get(REFERENCES);
	}

	public String getKeywords()
	{
		return additionalInfo.get(KEYWORDS);
	}

	public String getAttachments()
	{
		return additionalInfo.get(ATTACHMENTS);
	}

	/**
	 * Collects a record while a card file is read: the {@code MetaCompoundXml} rules call its methods with
	 * the element texts.
	 */
	public static final class Builder
	{
		/**
		 * -1 stands for "no CCID read"; build does not reject it.
		 */
		private long ccid = -1;
		private boolean system;
		private String commonName = "", iupacName = "", structureFile = "", molecularFormula = "",
			primaryCasNumber = "", inchiString = "", inchiKey = "", smilesCode = "";
		private MolecularWeight molecularWeight = MolecularWeight.EMPTY;
		private final List<String> alternateNames = new ArrayList<>(), alternateCasNumbers = new ArrayList<>();
		private final Map<ExternalDatabase, String> externalReferences = new EnumMap<>(ExternalDatabase.class);
		private final Map<String, String> additionalInfo = new LinkedHashMap<>();

		public void setIsSystem(String value)
		{
			// Any value other than "true", ignoring case and including null, gives false.
			system = Boolean.parseBoolean(value);
		}

		public void setCCID(String value)
		{
			// The value is trimmed before parsing. Non-numeric text throws NumberFormatException,
			// and null throws NullPointerException.
			ccid = Long.parseLong(value.trim());
		}

		public void setCommonName(String value)
		{
			commonName = text(value);
		}

		public void setIupacName(String value)
		{
			iupacName = text(value);
		}

		public void addAlternateName(String value)
		{
			// Names are stored as given, not through text(). An empty name is kept, and a null one
			// makes build throw.
			alternateNames.add(value);
		}

		public void setStructureFile(String value)
		{
			structureFile = text(value);
		}

		public void setMolecularFormula(String value)
		{
			molecularFormula = text(value);
		}

		public void setMolecularWeight(String value)
		{
			// The value is trimmed before parsing. Non-numeric text throws NumberFormatException.
			molecularWeight = new MolecularWeight(Double.parseDouble(value.trim()));
		}

		public void setPrimaryCasNumber(String value)
		{
			primaryCasNumber = text(value);
		}

		public void addAlternateCasNumber(String value)
		{
			alternateCasNumbers.add(value);
		}

		public void addExternalReference(String type, String id)
		{
			// The type is a numeric database code. A second id for the same database replaces the
			// first.
			externalReferences.put(ExternalDatabase.forCode(Integer.parseInt(type.trim())), id);
		}

		public void setInchiString(String value)
		{
			inchiString = text(value);
		}

		public void setInchiKey(String value)
		{
			inchiKey = text(value);
		}

		public void setSmilesCode(String value)
		{
			smilesCode = text(value);
		}

		public void addAdditionalInfo(String name, String value)
		{
			// A later value under the same name replaces the earlier one but keeps its original
			// place in the order.
			if (!Strings.isNullOrEmpty(value))
				additionalInfo.put(name, value);
		}

		/** @return the record read */
		public CompoundRecord build()
		{
			// Each call copies the current collections, so the builder can go on being filled
			// without changing records already built.
			return new CompoundRecord(this);
		}
	}
}
