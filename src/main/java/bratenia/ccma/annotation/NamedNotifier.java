/*
 * NamedNotifier keeps a set of named flags in a ChangeListener2, and isEnabled reports that
 * helper's isActive result. Whenever the helper reports a change, updatingChanged is fired to the
 * subclass-supplied listener set. Subclasses must also supply onChanged, and the class holds a
 * name.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import bratenia.utils.event.ChangeListener2;
import bratenia.utils.event.ListenerSet;

public abstract class NamedNotifier
{
    // fields
    // notification
    private ChangeListener2 notifier;

    protected NamedNotifier ()
    {
        // getListeners is called only when a change fires, not in this constructor, so subclass
        // listener fields need not exist yet.
        notifier = new ChangeListener2()
        {
            @Override
            public void changed (boolean _added)
            {
                getListeners().fire (listener -> listener.updatingChanged (_added));
            }
        };
        name = "";
    }

    protected abstract ListenerSet<CacheListener> getListeners ();

    protected abstract void onChanged (ClusterKey _key);

    public final boolean isEnabled ()
    { return notifier.isActive(); }

    public final void setFlag (String _flag, boolean _enabled)
    {
        if (_enabled) {
            notifier.add (_flag);
        } else {
            notifier.remove (_flag);
        }
    }

    

    //String name
    private String name;

    public String getName ()
    { return name; }

    public void setName (String _name)
    {
        name = _name;
    }
}
