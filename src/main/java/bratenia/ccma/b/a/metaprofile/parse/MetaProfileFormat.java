/*
 * Parses and writes MetaProfile XML. Parsing runs the MetaProfileXml rules against a fresh
 * MetaProfileBuilder, and writing delegates to MetaProfileXml.writeMetaProfile.
 */
package bratenia.ccma.b.a.metaprofile.parse;

import bratenia.ccma.b.a.metaprofile.xml.MetaProfileXml;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.xml.XmlFormat;
import bratenia.utils.xml.XmlWriter;

/** Parser for MetaProfile files */
public final class MetaProfileFormat extends XmlFormat {

    /** {@inheritDoc} */
    @Override
    public MetaProfile parse(final Object source) {
        Checks.checkThread(false);

        MetaProfile metaProfile = null;

        // A new builder is created for each call, so per-compound state and the validity flag do
        // not carry over between parses.
        MetaProfileBuilder builder = new MetaProfileBuilder();
        MetaProfileXml rules = new MetaProfileXml();
        boolean success = digest(source, builder, rules);
        if (success) {
            // getMetaProfile returns null if any compound was flagged invalid, so null here can
            // mean bad data as well as a failed digest.
            metaProfile = builder.getMetaProfile();
        }

        if (metaProfile == null) {
            Log.warn("Could not parse MetaProfile from XML file!");
        }

        return metaProfile;
    }

	/** {@inheritDoc} */
	@Override
	public void write(XmlWriter xmlWriter, Object metaProfileObject) {
        // A non-MetaProfile argument fails this cast with a ClassCastException.
        writeMetaProfile(xmlWriter, (MetaProfile)metaProfileObject);
	}


    // Wrapper for MetaProfileXml.writeMetaProfile()
    public void writeMetaProfile(XmlWriter xmlWriter, MetaProfile metaProfile) {
        if (xmlWriter == null || metaProfile == null) {
            throw new IllegalArgumentException();
        }
        MetaProfileXml.writeMetaProfile(xmlWriter, metaProfile);
    }
}
