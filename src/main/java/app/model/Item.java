package app.model;

/**
 * An item the program shows and organizes; FileItem is one. No members are used through this type.
 */
public interface Item {
}
