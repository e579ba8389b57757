/*
 * A Cachable that remembers the cache offset it was read from.
 */
package de.cm.osm2po.primitives;

public interface CacheOverridable extends Cachable {

	public int getCacheReadIndex();
	
	public void setCacheReadIndex(int cacheReadIndex);
}
