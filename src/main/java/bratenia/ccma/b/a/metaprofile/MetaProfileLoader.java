package bratenia.ccma.b.a.metaprofile;

import bratenia.ccma.b.a.metaprofile.parse.MetaProfileFormat;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.utils.xml.XmlLoader;

/**
 * Loader for MetaProfile XML files.
 */
public final class MetaProfileLoader extends XmlLoader<MetaProfile> {

    /**
     * Default constructor - initializes the loader instance and provides the parsing class to use.
     */
    public MetaProfileLoader() {
        // Parent constructor, providing file parse class
        super(MetaProfileFormat.class);

        // Strict mode is off for every load through this class; the super call has already fixed
        // MetaProfileFormat as the parser.
        setStrict(false);
    }


}
