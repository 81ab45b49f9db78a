/*
 * Maps the MetaProfile XML schema onto MetaProfileBuilder calls, and writes a MetaProfile back out
 * in the same layout. While reading, each child of a compound element sets per-compound state in
 * the builder. When the compound element ends, Digester runs its end rules in reverse order of
 * registration, so setBackupName runs before commitCompound. commitCompound stores that state in
 * the MetaProfile under a ClusterKey and resets it. The writer emits one compound per active key
 * and leaves out several default values, so element names here and builder method names must
 * change together.
 */
package bratenia.ccma.b.a.metaprofile.xml;

import bratenia.ccma.core.model.fit.PeakMode;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Profile;
import bratenia.utils.Colors;
import bratenia.utils.xml.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester definition of the MetaProfile XML schema
 */
public class MetaProfileXml extends RuleSetBase {
    /** {@inheritDoc} */
    @Override
    public void addRuleInstances(Digester digester) {
        // The description element sets the MetaProfile's name, which is the value the writer reads
        // back through getName.
        digester.addCallMethod("metaprofile/description", "setDescription", 0);
        digester.addCallMethod("metaprofile/compound/uuid", "setUUID", 0);
        // A compound whose uuid or lastSaveDateMs is missing or unparsable makes commitCompound
        // mark the whole profile invalid.
        digester.addCallMethod("metaprofile/compound/lastSaveDateMs", "setLastSaveDateMs", 0);

        digester.addCallMethod("metaprofile/compound/fitStyle", "setFitStyle", 0);
        
        digester.addCallMethod("metaprofile/compound/matchfactor", "setMatchFactor", 0);
        digester.addCallMethod("metaprofile/compound/concUpperBoundMM", "setConcUpperBound", 0);
        
        // Argument 0 is the body text and arguments 1 and 2 are attributes; a missing attribute
        // arrives as null, which the builder reads as false, matching the writer, which emits
        // these attributes only when true.
        digester.addCallMethod("metaprofile/compound/concentrationMM", "setConcentrationMM", 3);
        digester.addCallParam("metaprofile/compound/concentrationMM", 0);
        digester.addCallParam("metaprofile/compound/concentrationMM", 1, "automatic");
        digester.addCallParam("metaprofile/compound/concentrationMM", 2, "locked");

        // The transform value comes from the body and the cluster index from the cluster
        // attribute; a negative index marks the profile invalid.
        digester.addCallMethod("metaprofile/compound/transformPPM", "addTransformPPM", 4);
        digester.addCallParam("metaprofile/compound/transformPPM", 0);
        digester.addCallParam("metaprofile/compound/transformPPM", 1, "cluster");
        digester.addCallParam("metaprofile/compound/transformPPM", 2, "automatic");
        digester.addCallParam("metaprofile/compound/transformPPM", 3, "locked");

        // All three values are attributes, which matches the writer's empty windowOverwrite
        // element.
        digester.addCallMethod("metaprofile/compound/windowOverwrite", "addOverwriteTransform", 3);
        digester.addCallParam("metaprofile/compound/windowOverwrite", 0, "cluster");
        digester.addCallParam("metaprofile/compound/windowOverwrite", 1, "lower");
        digester.addCallParam("metaprofile/compound/windowOverwrite", 2, "upper");

        digester.addCallMethod("metaprofile/compound/annotations/starred", "addStarAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/highlighted", "addPinnedAnnotation");
        // Both highlighted and pinned set the pinned flag, but the writer emits only pinned.
        digester.addCallMethod("metaprofile/compound/annotations/pinned", "addPinnedAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/peakannotated", "addPeakAnnotation");
        // addLockedAnnotation rebuilds the current concentration with locked set, so it relies on
        // concentrationMM being read before annotations, which is the order the writer uses.
        digester.addCallMethod("metaprofile/compound/annotations/locked", "addLockedAnnotation");
        // The body must be the decimal RGB integer written by Colors.toRgb, because it is read
        // with Integer.parseInt.
        digester.addCallMethod("metaprofile/compound/annotations/color", "addDisplayColor", 0);

        // commitCompound fires only after every child element has been handled, since child
        // elements end before their compound ends.
        digester.addCallMethod("metaprofile/compound", "commitCompound");

        // If the attribute is absent or empty, the builder keeps its Unknown Compound default.
        digester.addCallMethod("metaprofile/compound", "setBackupName", 1);
        digester.addCallParam("metaprofile/compound", 0, "backupName");
        digester.addCallParam("metaprofile/compound", 0, "backupName");
    }

	/** {@inheritDoc} */
	@Override
	public String getNamespaceURI() { return "bratenia:oddjob:metaprofile:2"; }


    /**
     * Normalizes details of the metaProfile format by exporting each information in an inline, structured XML format
     *
     * @param xmlWriter xml writer for output data
     * @param metaProfile source MetaProfile to write out
     */
    public static void writeMetaProfile(XmlWriter xmlWriter, MetaProfile metaProfile) {
        if (xmlWriter == null || metaProfile == null) {
    		throw new IllegalArgumentException();
    	}	

        // The document is started before the root element, and it is flushed but not closed at the
        // end.
        xmlWriter.startDocument();
        
        // write root
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("xmlns", "bratenia:oddjob:metaprofile:2");
        xmlWriter.startElement("metaprofile", attributes);
        xmlWriter.newLine();

        xmlWriter.writeElement("description", null, metaProfile.getName());
        xmlWriter.newLine();

        // write info that is individual for compounds
        Map<String,String> compAttr = Maps.newHashMap();
        // compAttr is reused for every element inside the compound and is cleared before each
        // element that carries attributes.
        for (ClusterKey persistKey : metaProfile.activeKeys()) {
        	boolean wroteCompoundData = false;
        	
            compAttr.clear();
            compAttr.put("backupName", persistKey.getBackupName());
            // uuid and lastSaveDateMs are written for each compound because commitCompound rejects
            // a compound that lacks either of them.
            xmlWriter.startElement("compound", compAttr);

            // uuid
            xmlWriter.writeElement("uuid", null, "" + persistKey.getUuid());
            // lastSaveDate
            xmlWriter.writeElement("lastSaveDateMs", null, "" + persistKey.getLastSaveDateMs());
            
            final PeakMode fitMode = metaProfile.getMode(persistKey);
            // When the mode is null the element is omitted, and on reload the builder falls back
            // to PEAK_BASED; the text comes from toString and is parsed back with
            // PeakMode.fromString.
            if (fitMode != null) {
                xmlWriter.writeElement("fitStyle", null, "" + fitMode);
            }
            
        	Classification currentState = metaProfile.getState(persistKey);

			if (!currentState.isUnknown()) {
        		// The clear drops the backupName attribute of the compound element, so it does not
        		// appear on concentrationMM.
        		compAttr.clear();
        		if (currentState.isAutomatic()) {
        			compAttr.put("automatic", "true");
        		}
        		if (currentState.isLocked()) {
        			compAttr.put("locked", "true");
        		}
				
				final String currentConc = "" + currentState.getValue();
        		xmlWriter.writeElement("concentrationMM", compAttr, currentConc);
                wroteCompoundData = true;
        	}
          
            // write the concUpperBoundMM
            Double concUpperBound = metaProfile.getScore(persistKey);
            // Double.MAX_VALUE is the builder's unset value for the upper bound, so that value is
            // never written.
            if (concUpperBound != null && concUpperBound.doubleValue() < Double.MAX_VALUE) {
                xmlWriter.writeElement("concUpperBoundMM", null, "" + concUpperBound);
                wroteCompoundData = true;
            }


			Map<AlignmentSpec, ChemicalShift> compoundTransformsPpm = metaProfile.readingsFor(persistKey);
            for (AlignmentSpec compoundKey : compoundTransformsPpm.keySet()) {
            	ChemicalShift chemicalShift = compoundTransformsPpm.get(compoundKey);
            	// zero shifts that are not locked are not written
            	if (chemicalShift.isZero() && !chemicalShift.isLocked()) {
            		// Zero shifts that are not locked are skipped, so on reload they simply do not
            		// appear in the transform map.
            		continue;
            	}
				// These assertions run only when the JVM has assertions enabled.
				assert(compoundKey.getClusterKey().equals(persistKey));

            	compAttr.clear();
            	compAttr.put("cluster", "" + compoundKey.getIndex());
        		if (chemicalShift.isAutomatic()) {
        			compAttr.put("automatic", "true");
        		}
        		if (chemicalShift.isLocked()) {
        			compAttr.put("locked", "true");
        		}
        		xmlWriter.writeElement("transformPPM", compAttr, "" + chemicalShift.getValue());
                wroteCompoundData = true;
            }
            
			Map<AlignmentSpec, Profile> compoundValues = metaProfile.valuesFor(persistKey);
            for (AlignmentSpec compoundKey : compoundValues.keySet()) {
            	Profile overwritingProfile = compoundValues.get(compoundKey);
            	// Empty profiles are skipped in the same way as zero shifts.
            	if (overwritingProfile.isEmpty()) {
            		continue;
            	}
            	
            	assert(compoundKey.getClusterKey().equals(persistKey));
            	
            	compAttr.clear();
            	compAttr.put("cluster", "" + compoundKey.getIndex());
        		compAttr.put("lower", "" + overwritingProfile.lowerBound().getValue());
        		compAttr.put("upper", "" + overwritingProfile.upperBound().getValue());
        		// Null content gives an empty element, because all of its data is in the
        		// attributes.
        		xmlWriter.writeElement("windowOverwrite", compAttr, null);
                wroteCompoundData = true;
            }
            
            Annotations annotations = metaProfile.getAnnotations(persistKey);
        	// The annotations block is written only when non-default; each set flag then becomes
        	// an empty marker element.
        	if (!annotations.isDefault()) {
        		xmlWriter.startElement("annotations");
        		if (annotations.isStarred()) {
        			xmlWriter.writeElement("starred", null, null);
        		}
    			if (annotations.isPinned()) {
        			xmlWriter.writeElement("pinned", null, null);
        		}
    			if (annotations.isPeakAnnotated()) {
        			xmlWriter.writeElement("peakannotated", null, null);
        		}
    			if (annotations.isLocked()) {
        			xmlWriter.writeElement("locked", null, null);
        		}
    			if (annotations.getColor() != null) {
        			// The color is written as an integer through Colors.toRgb so that
        			// addDisplayColor can parse it back.
        			xmlWriter.writeElement("color", null, "" + Colors.toRgb(annotations.getColor()));
        		}
        		xmlWriter.endElement("annotations");
                wroteCompoundData = true;
        	}
        	
            xmlWriter.endElement("compound");
            xmlWriter.newLine();
            // The builder stores nothing for a compound whose state is all default, so a compound
            // written with no data elements would vanish on reload.
            assert(wroteCompoundData == true);
        }
        


        // never report the empty metaProfile without any comment
        if (metaProfile.activeCount() == 0) {
        	// An empty profile gets an explanatory comment instead of an empty root element.
        	xmlWriter.writeComment("No data yet!");
        	xmlWriter.newLine();
        }

        // close root element
        xmlWriter.endElement("metaprofile");
        
        // The writer is flushed and left open, so the caller still owns it.
        xmlWriter.flush();
    }
}
