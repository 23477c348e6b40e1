/*
 * Describes a sort: a numeric sort type, a direction flag and a display text returned by toString.
 * The two-argument constructor leaves ascending false, so isAscending reports false until
 * setAscending is called.
 */
package app.fileview;

public class SortOrder {

    private int type;
    private boolean ascending;
    private String description;

    public SortOrder(String desc, int type) {

        this.type = type;
        this.description = desc;
    }

    public SortOrder(String desc, int type, boolean ascending) {

        this.type = type;
        this.ascending = ascending;
        this.description = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return description;
    }
}
