package de.cm.osm2po.primitives;

/**
 * It is very common to have a lot of data structures which are
 * redundant in different objects (strings, small sequences, ...).
 * To reduce the required memory, de-normalizing data can be useful.
 * In such cases, only the data pointers are copied instead of the target data.
 * These pointers have to point to equal data (same property values) if and only if
 * the data is the same (same reference).<br>
 * Such 'data pointer' could be a 1 part primary key <code>long datId</code>.
 * To de-normalize the data more and more, a Cachable interface can handle
 * all operations around a de/normalization towards a Cache instance.
 * The Cache takes care about the pointers and allows to get the data by the pointers later.<br>
 * Example:<br>
 * <code>
 * public class Somewhat implements Cachable{<br><br>
 *
 * &nbsp;protected long envelopeIdx;<br>
 * &nbsp;protected long name;<br><br>
 *
 * &nbsp;public void writeToCache(Cache c){<br>
 * &nbsp;&nbsp;envelopeIdx = globalEnvelopesCache.put(new Envelope(x1, y1, x2, y2));<br>
 * &nbsp;&nbsp;name = globalNameCache.put(name);<br>
 * &nbsp;&nbsp;c.writeLong(envelopeIdx);<br>
 * &nbsp;&nbsp;c.writeLong(name);<br>
 * &nbsp;}<br><br>
 *
 * &nbsp;public void readFromCache(Cache c){<br>
 * &nbsp;&nbsp;envelopeIdx = c.readLong();<br>
 * &nbsp;&nbsp;name = c.readLong();<br>
 * &nbsp;}<br><br>
 *
 * &nbsp;public String getName(){<br>
 * &nbsp;&nbsp;return (String)globalNameCache.get(name);<br>
 * &nbsp;}<br>
 * }<br>
 * </code>
 *
 * Of course, this can save a lot of data if list up many values but
 * to be more flexible the interface allows to override values.
 * So if it turns out that most of the sequences are identical
 * in the whole cache it is very likely to override its values by the mostly identical sequence.
 * Overriding values can mean that an existing entity has to be re-written inline
 * to the place where it has been before. This is what writeToCache() has to do
 * if overridableBy returns true. If false, writeToCache() adds new data to the same Cache instance.
 */
public interface Cachable {

	/**
	 * It writes the value to the cache and sets the index,
	 * where the data can be accesed again by calling readFromCache().
	 * This call does not need to overwrite a value in the cache at the same index.
	 */
	void writeToCache(Cache c);

	/**
	 * 'Bag'ed into the cache, the values need to restore by an implementer
	 * having the default constructor. So a static method is not applicable here.
	 */
	void readFromCache(Cache c);

	/**
	 * Allows to override the entity inline.
	 * This inline override is very likely in the case where a lot of
	 * objects ship similar data, but are not 100% equal.
	 * <br><b>Important! This method must not rely on calling readFromCache!!!</b>
	 *
	 * @return true if the encapsulated data should be overridden by the newer one.
	 * This call is needed and makes sense to protect against loops in a graph
	 * where and entity has an entity of its same kind and wants to
	 * override itself immediately by calling other.setParent(this) or alike.
	 */
	boolean isOverridableBy(Cachable newerEntity);

}
