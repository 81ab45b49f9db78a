/*
 * Reads and writes version 3 compoundlets, which summarise a compound by recording the cluster
 * count in numClusters but not the clusters themselves. The Digester rules build one
 * CompoundletData from a compound root element and pass it to add on the object beneath it.
 * writeCompound emits the same element names from a ChannelRule, so its output parses back through
 * these rules.
 */
package bratenia.ccma.oddjob.rules;

import bratenia.ccma.core.io.oddjob.beans.CompoundletData;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.utils.range.Range;
import bratenia.utils.xml.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundletRuleSetV3 extends RuleSetBase
{
    @Override
    public void addRuleInstances( Digester digester )
    {
        digester.addObjectCreate( "compound", CompoundletData.class.getName() );
        digester.addCallMethod( "compound/name", "setDisplayName", 0 );

        // nucleusType and solventType are the only elements added over version 2.
        digester.addCallMethod( "compound/nucleusType", "setNucleusType", 0 );
        digester.addCallMethod( "compound/solventType", "setSolventType", 0 );
        digester.addCallMethod( "compound/fitStyle", "setFitStyle", 0 );
        digester.addCallMethod( "compound/numClusters", "setNumClusters", 0 );

        digester.addCallMethod( "compound/author", "setAuthor", 0 );
        digester.addCallMethod( "compound/uuid", "setUUID", 0 );
        digester.addCallMethod( "compound/lastSaveDateMs", "setLastSaveDateMs", 0 );
        digester.addCallMethod( "compound/magnetFreqMHz", "setMagnetFrequencyMHz", 0 );
        digester.addCallMethod( "compound/pulseSequence", "setPulseSequence", 0 );
        digester.addCallMethod( "compound/optimalPHLow", "setValidPHLow", 0 );
        digester.addCallMethod( "compound/optimalPHHigh", "setValidPHHigh", 0 );
        digester.addCallMethod( "compound/comment", "setComment", 0 );
        digester.addCallMethod( "compound/compoundID", "setCCID", 0 );
        digester.addSetNext( "compound", "add", CompoundletData.class.getName() );
    }

    /**
     * Throws IllegalArgumentException, rather than NullPointerException, when either argument is
     * null, before anything is written.
     */
    public static void writeCompound( XmlWriter out, final ChannelRule rule )
    {
        if( out != null && rule != null )
        {
            // There is only one attribute, so an unordered map is enough. It is cleared after the
            // root tag and reused empty for every child element.
            Map<String,String> attribs = Maps.newHashMap();
            attribs.put( "xmlns", "bratenia:oddjob:compoundlet:3" );
            out.startElement( "compound", attribs );

            attribs.clear();
            // The uuid and lastSaveDateMs come from the rule's ClusterKey, while every other value
            // comes from the rule itself.
            final ClusterKey ckey = rule.getKey();
            final Range target = rule.getValidPh();

            // Elements are written in a different order from the rule registrations, but Digester
            // matches by path, so the order does not affect reading.
            out.writeElement( "name", attribs, rule.getName() );
            out.writeElement( "numClusters", attribs, "" + rule.getClusterCount() );

            out.writeElement( "author", attribs, rule.getAuthor() );
            out.writeElement( "uuid", attribs, ckey.getUuid().toString() );

            out.writeElement( "nucleusType", attribs, "" + rule.getNucleusType() );
            out.writeElement( "solventType", attribs, "" + rule.getSolventType() );
            out.writeElement( "fitStyle", attribs, "" + rule.getFitStyle() );

            out.writeElement( "lastSaveDateMs", attribs, Long.toString( ckey.getLastSaveDateMs() ) );

            out.writeElement( "magnetFreqMHz", attribs, Double.toString( rule.getMagnetFrequencyMHz() ) );
            out.writeElement( "pulseSequence", attribs, rule.getPulseSequence() );
            out.writeElement( "optimalPHLow", attribs, Double.toString( target.lower() ) );
            out.writeElement( "optimalPHHigh", attribs, Double.toString( target.upper() ) );
            out.writeElement( "comment", attribs, rule.getComment() );

            out.writeElement( "compoundID", attribs, Long.toString( rule.getCcid() ) );

            out.endElement( "compound" );
        }
        else
        {
            throw new IllegalArgumentException( "received null params!" );
        }
    }

    @Override
    public String getNamespaceURI()
    {
        // This equals the xmlns written by writeCompound, which ties written compoundlets back to
        // these rules under a namespace-aware Digester.
        return "bratenia:oddjob:compoundlet:3";
    }
}
