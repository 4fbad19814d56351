package core;

/**
 * Stand-in for the thd engine library (not served by any registry): an item the engine holds
 *
 */
public interface TransformableItem {
}
