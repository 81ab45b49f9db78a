/*
 * Annotations is a value object holding an optional JavaFX color and four flags: pinned, starred,
 * locked and peak-annotated. Its fields are final, so each with* method returns either the
 * receiver or a new copy with one field changed. equals compares all five fields and hashCode
 * mixes the same five, keeping the equals/hashCode contract. NONE is the all-empty value that
 * isDefault compares against.
 */
package bratenia.ccma.annotation;

import bratenia.utils.Equality;

import javafx.scene.paint.Color;

public final class Annotations
{
    /**
     * NONE has no color and all four flags false, and any instance with those same values also
     * counts as default.
     */
    public static final Annotations NONE = new Annotations(null, false, false, false, false);
    
    // fields
    private final Color    color;
    private final boolean  pinned;
    private final boolean  starred;
    private final boolean  locked;
    private final boolean  peakAnnotated;

    public Annotations (Color _color, boolean _pinned, boolean _starred, boolean _locked, boolean _peakAnnotated)
    {
        color = _color;
        pinned = _pinned;
        starred = _starred;
        locked = _locked;
        peakAnnotated = _peakAnnotated;
    }
    
    /**
     * isDefault checks value equality, not identity, so new Annotations(null, false, false, false,
     * false).isDefault() is true.
     */
    public boolean isDefault ()
    { return equals (NONE); }
    
    /**
     * This returns the receiver when the flag already has the requested value, so the result
     * equals the receiver either way.
     */
    public Annotations withPinned (boolean _pinned)
    { return (_pinned == pinned) ? this : new Annotations (color, _pinned, starred, locked, peakAnnotated); }
    
    public boolean isPinned ()
    { return pinned; }

    public boolean isPeakAnnotated()
    { return peakAnnotated; }
    
    /**
     * The color check uses Equality.equal rather than ==, so an equal but distinct Color instance
     * still returns this.
     */
    public Annotations withColor (Color _color)
    { return (Equality.equal (_color, color)) ? this : new Annotations (_color, pinned, starred, locked, peakAnnotated); }
    
    public Color getColor ()
    { return color; }
    
    public boolean hasColor ()
    { return color != null; }
    
    public Annotations withStarred (boolean _starred)
    { return (_starred == starred) ? this : new Annotations (color, pinned, _starred, locked, peakAnnotated); }
    
    public boolean isStarred ()
    { return starred; }
    
    public Annotations withLocked (boolean _locked)
    { return (_locked == locked) ? this : new Annotations (color, pinned, starred, _locked, peakAnnotated); }
    
    public boolean isLocked ()
    { return locked; }

    public Annotations withPeakAnnotated (boolean _peakAnnotated)
    { return (_peakAnnotated == peakAnnotated) ? this : new Annotations (color, pinned, starred, locked, _peakAnnotated); }
    

    @Override
    public boolean equals (Object _o)
    {
        boolean result = false;
        if (_o instanceof Annotations) {
            Annotations o = (Annotations) _o;
            // Equality requires all five fields to match, and color goes through Equality.equal as
            // it may be null.
            result = (pinned == o.pinned) && (starred == o.starred) && (locked == o.locked) && (peakAnnotated == o.peakAnnotated)
            	&& Equality.equal (color, o.color);
        }
        return result;
    }
    
    @Override
    public int hashCode ()
    { return ((color == null ? 0 : color.hashCode()) * 7723) + (starred ? 391939 : 0) + (pinned ? 16901 : 0) + (locked ? 1201 : 0) + (peakAnnotated ? 1034233 : 0); }
    
    @Override
    public String toString ()
    {
        // The text shows only whether a color is set, not which color.
        return "[Annotations: " +
                (locked ? "locked, " : "unlocked, ") +
                (starred ? "starred, " : "unstarred, ") +
                (pinned ? "pinned, " : "not pinned, ") +
                (peakAnnotated ? "peak-annotated, " : "not peak-annotated, ") +
                (color == null ? "no color]" : "colored]");
    }
}
