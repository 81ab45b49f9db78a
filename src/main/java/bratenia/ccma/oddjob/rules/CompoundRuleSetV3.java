/*
 * Reads and writes version 3 compound documents. The rules build a tree of CompoundData,
 * ClusterData and PeakData beans from XML, and writeCompound emits the same element paths from an
 * AlignmentSettings. The rules match version 1 apart from the added nucleusType and solventType
 * elements. Reading needs a receiver with add(CompoundData) already on the Digester stack, because
 * the finished compound is handed to whatever lies beneath it.
 */
package bratenia.ccma.oddjob.rules;

import bratenia.ccma.core.io.oddjob.beans.ClusterData;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.PeakData;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.utils.range.Range;
import bratenia.utils.xml.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundRuleSetV3 extends RuleSetBase
{
    @Override
    public void addRuleInstances( Digester digester )
    {
        digester.addObjectCreate( "compound", CompoundData.class.getName() );

        digester.addCallMethod( "compound/name", "setDisplayName", 0 );
        digester.addCallMethod( "compound/author", "setAuthor", 0 );
        digester.addCallMethod( "compound/uuid", "setUUID", 0 );

        digester.addCallMethod( "compound/nucleusType", "setNucleusType", 0 );
        digester.addCallMethod( "compound/solventType", "setSolventType", 0 );
        digester.addCallMethod( "compound/fitStyle", "setFitStyle", 0 );
        digester.addCallMethod( "compound/lastSaveDateMs", "setLastSaveDateMs", 0 );
        digester.addCallMethod( "compound/magnetFreqMHz", "setMagnetFrequencyMHz", 0 );
        digester.addCallMethod( "compound/pulseSequence", "setPulseSequence", 0 );
        digester.addCallMethod( "compound/optimalPHLow", "setValidPHLow", 0 );
        digester.addCallMethod( "compound/optimalPHHigh", "setValidPHHigh", 0 );
        digester.addCallMethod( "compound/comment", "setComment", 0 );
        digester.addCallMethod( "compound/compoundID", "setCCID", 0 );
        digester.addCallMethod( "compound/calibrationConcMM", "setCalibrationConcMM", 0 );

        digester.addObjectCreate( "compound/cluster", ClusterData.class.getName() );
        digester.addCallMethod( "compound/cluster/lowerTransformBoundPpm", "setLowerTransformBoundPpm", 0 );
        digester.addCallMethod( "compound/cluster/upperTransformBoundPpm", "setUpperTransformBoundPpm", 0 );

        digester.addObjectCreate( "compound/cluster/peak", PeakData.class.getName() );
        digester.addCallMethod( "compound/cluster/peak/centerPpm", "setCenterPpm", 0 );
        digester.addCallMethod( "compound/cluster/peak/amplitudeSi", "setAmplitudeSi", 0 );
        digester.addCallMethod( "compound/cluster/peak/widthSw", "setWidthSw", 0 );
        digester.addSetNext( "compound/cluster/peak", "addPeak", PeakData.class.getName() );

        digester.addSetNext( "compound/cluster", "addCluster", ClusterData.class.getName() );
        // This runs at the compound end tag, before the create rule pops the compound, so the
        // object under it receives the compound.
        digester.addSetNext( "compound", "add", CompoundData.class.getName() );
    }

    /**
     * The child element names mirror the patterns read in addRuleInstances, and the xmlns value
     * equals getNamespaceURI, so this output parses back through this rule set. The checks throw
     * NullPointerException when either argument is null.
     */
    public static void writeCompound( XmlWriter out, final AlignmentSettings algn )
    {
        Preconditions.checkNotNull( out );
        Preconditions.checkNotNull( algn );
        // A linked map keeps attribute order stable. After the root tag the map is cleared and
        // reused empty for the child elements, so only the root carries xmlns; name and author
        // pass null instead.
        Map<String,String> attrs = Maps.newLinkedHashMap();
        attrs.put( "xmlns", "bratenia:oddjob:compound:3" );
        out.startElement( "compound", attrs );

        attrs.clear();
        out.writeElement( "name", null, algn.getName() );
        out.writeElement( "author", null, algn.getAuthor() );
        out.writeElement( "uuid", attrs, algn.getUuid().toString() );

        // String concatenation writes each value's toString form, or the text null when the getter
        // returns null.
        out.writeElement( "nucleusType", attrs, "" + algn.getNucleusType() );
        out.writeElement( "solventType", attrs, "" + algn.getSolventType() );
        out.writeElement( "fitStyle", attrs, "" + algn.getFitStyle() );
        out.writeElement( "lastSaveDateMs", attrs, Long.toString( algn.getLastSaveDateMs() ) );

        // Double.toString uses exponent form for magnitudes below 1e-3 or at least 1e7, so 0.0001
        // is written as 1.0E-4.
        out.writeElement( "magnetFreqMHz", attrs, Double.toString( algn.getMagnetFrequencyMHz() ) );
        out.writeElement( "pulseSequence", attrs, algn.getPulseSequence() );
        final Range target = algn.getValidPh();
        out.writeElement( "optimalPHLow", attrs, Double.toString( target.lower() ) );
        out.writeElement( "optimalPHHigh", attrs, Double.toString( target.upper() ) );
        out.writeElement( "comment", attrs, algn.getComment() );
        out.writeElement( "compoundID", attrs, Long.toString( algn.getCcid() ) );
        out.writeElement( "calibrationConcMM", attrs, Double.toString( algn.getCalibrationConc() ) );

        // Clusters are visited by index from 0, so with zero clusters only the scalar elements are
        // written. Each cluster's two bounds come before its peaks, matching the nesting the read
        // rules expect.
        final int clusterCount = algn.getClusterCount();
        for( int ci=0; ci < clusterCount; ++ci )
        {
            out.startElement( "cluster", attrs );
            out.writeElement( "lowerTransformBoundPpm", attrs, Double.toString( algn.getLowerTransformBound( ci ) ) );
            out.writeElement( "upperTransformBoundPpm", attrs, Double.toString( algn.getUpperTransformBound( ci ) ) );

            // The peak count is fetched per cluster, so clusters can hold different numbers of
            // peaks, including none. A cluster with two peaks writes two peak elements before its
            // end tag.
            final int peakCount = algn.getPeakCount( ci );
            for( int pi=0; pi < peakCount; ++pi )
            {
                out.startElement( "peak", attrs );
                out.writeElement( "centerPpm", attrs, Double.toString( algn.getPeakCenter( ci, pi ) ) );
                out.writeElement( "amplitudeSi", attrs, Double.toString( algn.getPeakAmplitude( ci, pi ) ) );
                out.writeElement( "widthSw", attrs, Double.toString( algn.getPeakWidth( ci, pi ) ) );
                out.endElement( "peak" );
            }
            out.endElement( "cluster" );
        }
        out.endElement( "compound" );
    }

    @Override
    public String getNamespaceURI()
    {
        // This is the same URI as the xmlns written by writeCompound. A namespace-aware Digester
        // fires these rules only inside it, which separates them from other rule sets that also
        // match compound.
        return "bratenia:oddjob:compound:3";
    }
}
