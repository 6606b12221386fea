package model;

/**
 * An item that {@link item.ItemListener} reports; its callers use no members.
 */
public class Item {
}
