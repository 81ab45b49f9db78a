/*
 * Registers Digester rules for version 2 compoundlets. These use a compound root element and the
 * optimalPH and compoundID names from the compound format, but map only summary fields into a
 * CompoundletData. Cluster children have no rules here, so Digester skips them.
 */
package bratenia.ccma.oddjob.rules;

import bratenia.ccma.core.io.oddjob.beans.CompoundletData;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundletRuleSetV2 extends RuleSetBase
{
    @Override
    public void addRuleInstances( Digester digester )
    {
        digester.addObjectCreate( "compound", CompoundletData.class.getName() );
        digester.addCallMethod( "compound/name", "setDisplayName", 0 );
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

    @Override
    public String getNamespaceURI()
    {
        // The root element name compound is shared with the compound rule sets, so this URI is
        // what lets a namespace-aware Digester tell a compoundlet document from a full compound.
        return "bratenia:oddjob:compoundlet:2";
    }
}
