package bratenia.ccma.spec;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.model.sets.CompoundSetImpl;

import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Compound set that matches cluster keys whose cached channel rule carries this set's index
 * and is active.
 * 
 */
public final class LevelSpec extends CompoundSet {
      
    /**
     * Kept as a long but always set from an int, so narrowing back in getIndex loses nothing.
     */
    private final long index;
    private final Integer level;

    LevelSpec(int index, Integer level) {  
        super(uuidFor(index), Keys.of(index, level), false);
        
        this.index = index;
        this.level = level;
    }

    Integer getLevel() {
        return level;
    }
    
   @Override
    public boolean contains(ClusterKey clusterKey) {
        
        boolean result = false;
        
        // The registry is read on every call, so the answer follows its current state.
        Cache cache = CompoundRegistry.getInstance();
        
        if (cache.contains(clusterKey)) {
            ChannelRule channel = cache.get(clusterKey);    
            result = channel.getIndex() == index && channel.isActive();            
        } 
       
        return result;
    }
    
    public int getIndex() {
        return (int) index;
    }

    /** @return a set listing the library compounds this set matches now */
    public CompoundSet toCompoundSet() {
        // A snapshot: later registry changes do not reach the returned set.
        return new CompoundSetImpl(getUuid(), getName(), CompoundRegistry.getInstance().getRules().stream()
                .map(ChannelRule::getKey).filter(this::contains).collect(Collectors.toSet()));
    }

    // int products are computed before widening to long
    static UUID uuidFor(int index) {
        // For example, index 3 gives (1572861, 393213); from index 4097 upward the first product
        // wraps.
        return new UUID(index * 0x7ffff, index * 0x1ffff);
    }
}
