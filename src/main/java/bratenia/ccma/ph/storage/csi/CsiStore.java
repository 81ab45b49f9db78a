/*
 * Stores a set of CSIs as numbered groups of properties and reads them back. Both methods share
 * only the key layout "csi.<i>.<field>": write turns each value into text with toString, and read
 * parses it back with Expression.parse, Double.parseDouble and Boolean.parseBoolean. Failures are
 * logged and reported through the return value instead of being thrown.
 */
package bratenia.ccma.ph.storage.csi;

import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.utils.expression.Expression;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Reads and writes the custom CSI file: a properties file holding, for each CSI i, the keys csi.i.name,
 * csi.i.reference, csi.i.ph, csi.i.correction, csi.i.expression and csi.i.flagged.
 */
public final class CsiStore
{
    /** @return the CSIs of the file, or null if it cannot be read */
    public Set<Csi> read(Path file)
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file))
        {
            p.load(in);
            Set<Csi> csis = new LinkedHashSet<>();
            // Indices must start at 0 and run without gaps, because reading stops at the first
            // index with no name key: with entries 0, 1 and 3, only 0 and 1 are read.
            for (int i = 0; p.containsKey("csi." + i + ".name"); i++)
            {
                String k = "csi." + i + ".";
                // A missing reference key throws from Double.parseDouble and so fails the whole
                // read, while a missing flagged key reads as false. The LinkedHashSet keeps the
                // file's order.
                csis.add(CsiRegistry.getOrCreate(p.getProperty(k + "name"),
                    Classification.of(Double.parseDouble(p.getProperty(k + "reference"))),
                    Expression.parse(p.getProperty(k + "ph")), Expression.parse(p.getProperty(k + "correction")),
                    Expression.parse(p.getProperty(k + "expression")), Boolean.parseBoolean(p.getProperty(k + "flagged"))));
            }
            return csis;
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, so one malformed entry turns the whole result
            // into null rather than a partial set.
            Log.error("cannot read the CSI file " + file, e);
            return null;
        }
    }

    /** @return true if the file was written */
    public boolean write(Set<Csi> csis, Path file)
    {
        Properties p = new Properties();
        int i = 0;
        for (Csi csi : csis)
        {
            // The post-increment numbers the entries 0, 1, 2 in the set's iteration order, which
            // is the sequence read's loop expects.
            String k = "csi." + i++ + ".";
            p.setProperty(k + "name", csi.getName());
            p.setProperty(k + "reference", Double.toString(csi.getReference().getValue()));
            p.setProperty(k + "ph", csi.getPhExpression().toString());
            p.setProperty(k + "correction", csi.getCorrectionExpression().toString());
            p.setProperty(k + "expression", csi.getExpression().toString());
            p.setProperty(k + "flagged", Boolean.toString(csi.isFlagged()));
        }
        try
        {
            // toAbsolutePath gives a bare relative name such as "csi.properties" a parent folder,
            // which is then created if it is missing.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer out = Files.newBufferedWriter(file))
            {
                // Properties keeps no key order, so the order in the file varies; read does not
                // depend on it.
                p.store(out, "custom chemical shift indicators");
            }
            return true;
        }
        catch (IOException e)
        {
            Log.error("cannot write the CSI file " + file, e);
            return false;
        }
    }
}
