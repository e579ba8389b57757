package de.cm.osm2po.primitives;

/**
 * For convenience any array like IntArray, LongArray or ByteArray can notify
 * anything by letting listen another array like LongArray to its own swap operations.
 */
public interface SwapListener {

  /**
   * Receives the pair of swapped indices so a parallel array can swap the same positions.
   */
  public void swap(int a, int b);

}
