/*
 * Callbacks receiving a KeyHandler with either a MenuItem or a boolean.
 */
package unnamed;

public interface ItemListener {
    abstract public void onItemEvent(KeyHandler owner, MenuItem item);
    
    abstract public void onFlagEvent(KeyHandler owner, boolean value);
}
