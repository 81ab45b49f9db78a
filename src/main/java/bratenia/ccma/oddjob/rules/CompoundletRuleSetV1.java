/*
 * Registers Digester rules that read a version 1 compoundlet element into one CompoundletData.
 * Each field is set from a child element's body text, and the finished bean is then passed to add
 * on the object beneath it on the stack.
 */
package bratenia.ccma.oddjob.rules;

import bratenia.ccma.core.io.oddjob.beans.CompoundletData;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundletRuleSetV1 extends RuleSetBase
{
    @Override
    public void addRuleInstances( Digester digester )
    {
        digester.addObjectCreate( "compoundlet", CompoundletData.class.getName() );
        // Both backupname and displayname call setDisplayName. When a document holds both, the
        // setter runs twice in document order, and the later element's text is the last one
        // applied.
        digester.addCallMethod( "compoundlet/backupname", "setDisplayName", 0 );
        digester.addCallMethod( "compoundlet/displayname", "setDisplayName", 0 );
        digester.addCallMethod( "compoundlet/author", "setAuthor", 0 );
        digester.addCallMethod( "compoundlet/uuid", "setUUID", 0 );
        digester.addCallMethod( "compoundlet/lastSaveDateMs", "setLastSaveDateMs", 0 );
        digester.addCallMethod( "compoundlet/magnetFreqMHz", "setMagnetFrequencyMHz", 0 );
        digester.addCallMethod( "compoundlet/pulseSequence", "setPulseSequence", 0 );
        digester.addCallMethod( "compoundlet/validPHLow", "setValidPHLow", 0 );
        digester.addCallMethod( "compoundlet/validPHHigh", "setValidPHHigh", 0 );
        digester.addCallMethod( "compoundlet/comment", "setComment", 0 );
        digester.addCallMethod( "compoundlet/ccid", "setCCID", 0 );
        digester.addSetNext( "compoundlet", "add", CompoundletData.class.getName() );
    }

    @Override
    public String getNamespaceURI()
    {
        return "bratenia:oddjob:compoundlet:1";
    }
}
