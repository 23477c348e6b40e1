/*
 * Names a category of file items. At construction it caches the hashCode inherited from Object.
 */
package app.fileview;

public class FileItemsCategory {

    private String name;

    private int hash;

    public FileItemsCategory(String name) {
        this.name = name;
        this.hash = hashCode();
    }

    public String getName() {
        return name;
    }

    public int getHash() {
        return hash;
    }
}
