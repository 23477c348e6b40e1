/*
 * Pairs a FileItemsCategory with the observable JavaFX list of items listed under it. Both fields
 * are package-visible.
 */
package app.fileview;

import javafx.collections.ObservableList;

public class CategoryItems<E> {

    FileItemsCategory category;

    ObservableList<E> items;


    public CategoryItems(FileItemsCategory fileItemsCategory, ObservableList<E> observableList) {
        this.category = fileItemsCategory;
        this.items = observableList;
    }

}
