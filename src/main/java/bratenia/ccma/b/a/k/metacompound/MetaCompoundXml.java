/*
 * Reads and writes the MetaCompound XML format. When a document is parsed, the Digester rules turn
 * each element or attribute into a call on the object at the top of the digester stack. The static
 * writer emits a CompoundRecord in the same element layout and namespace. A single attributes map
 * is reused and cleared between elements. The element and attribute names used by the rules and by
 * the writer must change together, or written files will no longer load back.
 */
package bratenia.ccma.b.a.k.metacompound;

import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.model.compound.ExternalDatabase;
import bratenia.utils.xml.XmlWriter;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester definition of the MetaCompound XML schema
 */
public class MetaCompoundXml extends RuleSetBase {
    /** {@inheritDoc} */
    @Override
    public void addRuleInstances(Digester digester) {
        // root
        digester.addCallMethod("metaCompound", "setIsSystem", 1);
        // The root's isSystem attribute text is the single argument of setIsSystem; the body of
        // the root element is not used.
        digester.addCallParam("metaCompound", 0, "isSystem");

        // ccid
        digester.addCallMethod("metaCompound/ccid", "setCCID", 0);

        // names
        digester.addCallMethod("metaCompound/names/common", "setCommonName", 0);
        digester.addCallMethod("metaCompound/names/iupac", "setIupacName", 0);
        // With no parameters, the element body is the argument, so each repeated alternate element
        // causes one addAlternateName call, in document order.
        digester.addCallMethod("metaCompound/names/alternate", "addAlternateName", 0);

        // structureFile
        digester.addCallMethod("metaCompound/structureFile", "setStructureFile", 0);

        // formula
        digester.addCallMethod("metaCompound/molecularFormula", "setMolecularFormula", 0);

        // molecular weight
        digester.addCallMethod("metaCompound/molecularWeightU", "setMolecularWeight", 0);

        // cas numbers
        digester.addCallMethod("metaCompound/casRegistry/primary", "setPrimaryCasNumber", 0);
        // Each alternate CAS element adds one entry; the writer emits these only inside a
        // casRegistry that also has a primary number.
        digester.addCallMethod("metaCompound/casRegistry/alternate", "addAlternateCasNumber", 0);

        // external reference info
        digester.addCallMethod(
                "metaCompound/externalReferences/externalDbRef",
                "addExternalReference",
                2
        );
        // Both arguments come from attributes of the empty externalDbRef element: argument 0 is
        // the type text (the numeric code the writer puts there), and argument 1 is the id.
        digester.addCallParam("metaCompound/externalReferences/externalDbRef", 0, "type");
        digester.addCallParam("metaCompound/externalReferences/externalDbRef",1, "id");

        // inChi
        digester.addCallMethod("metaCompound/inchi/string", "setInchiString", 0);
        // The rules match by path, so the order of key and string inside inchi does not matter
        // when reading.
        digester.addCallMethod("metaCompound/inchi/key", "setInchiKey", 0);

        // smiles code
        digester.addCallMethod("metaCompound/smiles", "setSmilesCode", 0);

        //Additional information
        digester.addCallMethod(
                "metaCompound/additionalInfo/info",
                "addAdditionalInfo",
                2
        );
        digester.addCallParam("metaCompound/additionalInfo/info", 0, "name");
        // No attribute name is given, so the info element's body becomes the value that is paired
        // with its name attribute.
        digester.addCallParam("metaCompound/additionalInfo/info", 1);
    }

	/** {@inheritDoc} */
	@Override
	public String getNamespaceURI() { return "bratenia:oddjob:metacompound:2"; }


    /**
     * Write out a CompoundRecord' parameters as a MetaCompound xml element
     *
     * @param xmlOut xml writer for output data
     * @param metaCompound source CompoundRecord to write out
     */
    public static void writeMetaCompound(final XmlWriter xmlOut, final CompoundRecord metaCompound) {
        // Guava throws NullPointerException here if either argument is null, before any output is
        // written.
        Preconditions.checkNotNull(xmlOut);
        Preconditions.checkNotNull(metaCompound);

        // write attributes
        final Map<String, String> attributes = new HashMap<String, String>();
        // The namespace is written as a plain xmlns attribute and must stay equal to the value
        // returned by getNamespaceURI.
        attributes.put("xmlns", "bratenia:oddjob:metacompound:2");
        attributes.put("isSystem", Boolean.toString(metaCompound.isSystem()));
        xmlOut.startElement("metaCompound", attributes);

        // write the CCID
        attributes.clear();
        // After the clear, child elements carry no attributes until the external-reference loop
        // fills the map again.
        xmlOut.writeElement("ccid", attributes, Long.toString(metaCompound.getCcid()));

        // names
        xmlOut.startElement("names");

        // The common name is written with no emptiness check, while iupac and structureFile are
        // skipped when they are empty strings.
        xmlOut.writeElement("common", attributes, metaCompound.getCommonName());
        if (!metaCompound.getIupacName().isEmpty()) {
            xmlOut.writeElement("iupac", attributes, metaCompound.getIupacName());
        }
        for (final String alternateName : metaCompound.getAlternateNames()) {
            xmlOut.writeElement("alternate", attributes, alternateName);
        }

        // The names element is always closed here, even when it holds only the common name.
        xmlOut.endElement("names");

        // structureFile
        if (!metaCompound.getStructureFile().isEmpty()) {
            xmlOut.writeElement("structureFile", attributes, metaCompound.getStructureFile());
        }

        // formula
        xmlOut.writeElement("molecularFormula", attributes, metaCompound.getMolecularFormula());

        // molecular weight
        xmlOut.writeElement("molecularWeightU", attributes, Double.toString(metaCompound.getMolecularWeight().getValue()));

        // cas numbers
        if (!metaCompound.getPrimaryCasNumber().isEmpty()) {
            // The whole casRegistry block depends on the primary number, so alternate CAS numbers
            // are not written when the primary is empty.
            xmlOut.startElement("casRegistry");
            xmlOut.writeElement("primary", attributes, metaCompound.getPrimaryCasNumber());
            for (String alternateCasNumber : metaCompound.getAlternateCasNumbers()) {
                xmlOut.writeElement("alternate", attributes, alternateCasNumber);
            }
            xmlOut.endElement("casRegistry");
        }

        // inChi
        if (!metaCompound.getInchiKey().isEmpty() || !metaCompound.getInchiString().isEmpty()) {
            // The inchi wrapper appears when either part is non-empty, and each child is then
            // written only if it is non-empty itself.
            xmlOut.startElement("inchi");
            if (!metaCompound.getInchiKey().isEmpty()) {
                xmlOut.writeElement("key", attributes, metaCompound.getInchiKey());
            }
            if (!metaCompound.getInchiString().isEmpty()) {
                xmlOut.writeElement("string", attributes, metaCompound.getInchiString());
            }
            xmlOut.endElement("inchi");
        }

        // smiles code
        if (!metaCompound.getSmilesCode().isEmpty()) {
            xmlOut.writeElement("smiles", attributes, metaCompound.getSmilesCode());
        }

        // external reference information
        if (!metaCompound.getExternalReferences().isEmpty()) {
            xmlOut.startElement("externalReferences");

            for (Map.Entry<ExternalDatabase, String> entry : metaCompound.getExternalReferences()
                    .entrySet()) {
                // The map is cleared for each entry so that type and id are replaced and not
                // carried over from the previous reference.
                attributes.clear();
                // The type is written as the numeric ExternalDatabase code, and the enum's
                // toString text goes into an attached XML comment; the element body is null.
                attributes.put("type", Integer.toString(entry.getKey().getCode()));
                attributes.put("id", entry.getValue());
                xmlOut.writeCommentedElement(
                        "externalDbRef",
                        attributes,
                        null,
                        entry.getKey().toString()
                );

            }

            xmlOut.endElement("externalReferences");

        }

        // Optional information
        if (!metaCompound.getAdditionalInfo().isEmpty()) {
            xmlOut.startElement("additionalInfo");

            for (Map.Entry<String, String> entry : metaCompound.getAdditionalInfo()
                    .entrySet()) {
                // This clear also removes the type and id left behind by the external-reference
                // loop, so each info element carries only its name attribute.
                attributes.clear();
                attributes.put("name", entry.getKey());
                xmlOut.writeElement("info", attributes, entry.getValue());
            }

            xmlOut.endElement("additionalInfo");
        }

        // close root element
        xmlOut.endElement("metaCompound");
    }



}
