/*
 * Registers Digester rules that turn a version 1 compound document into a CompoundData with
 * ClusterData children, each holding PeakData children. Each element's start tag pushes a new
 * bean, and the body text of each leaf element goes to one setter. Each element's end tag hands
 * the finished bean to the object beneath it on the stack. Before parsing, the caller must push a
 * receiver that has add(CompoundData).
 */
package bratenia.ccma.oddjob.rules;

import bratenia.ccma.core.io.oddjob.beans.ClusterData;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.PeakData;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundRuleSetV1 extends RuleSetBase
{
    @Override
    public void addRuleInstances( Digester digester )
    {
        digester.addObjectCreate( "compound", CompoundData.class.getName() );

        digester.addCallMethod( "compound/name", "setDisplayName", 0 );
        digester.addCallMethod( "compound/author", "setAuthor", 0 );
        digester.addCallMethod( "compound/uuid", "setUUID", 0 );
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
        // This is registered after the peak create rule on the same pattern, and Digester fires
        // end rules in reverse order. So at the peak end tag this rule runs first, while the peak
        // is still on top, and passes it to the enclosing cluster's addPeak.
        digester.addSetNext( "compound/cluster/peak", "addPeak", PeakData.class.getName() );

        digester.addSetNext( "compound/cluster", "addCluster", ClusterData.class.getName() );
        digester.addSetNext( "compound", "add", CompoundData.class.getName() );
    }

    @Override
    public String getNamespaceURI()
    {
        // Digester's addRuleSet applies this URI to every rule above, so a namespace-aware parser
        // fires them only for elements in this namespace.
        return "bratenia:oddjob:compound:1";
    }
}
