package app.files;

import java.lang.reflect.Field;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;

public class FilteredTreeItem<T> extends TreeItem<T> {

    private final ObservableList<TreeItem<T>> filteredChildren;
    private final ObjectProperty<FileTreeFilter<T>> filterProperty = new SimpleObjectProperty<>();

    public FilteredTreeItem(T value) {
        super(value);
        this.filteredChildren = FXCollections.observableArrayList();
        FilteredList<TreeItem<T>> filteredList = new FilteredList<>(filteredChildren);
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> child -> {
            if (filterProperty.get() == null) {
                return true;
            }
            return filterProperty.get().test(FilteredTreeItem.this, child.getValue());
        }, filterProperty));

        // The children list of TreeItem is private with no setter, so the
        // filtered list is injected into the superclass by reflection.
        replaceChildrenList(filteredList);
    }

    // Use reflection to replace children list with the filtered list, and wire
    // in listener:
    @SuppressWarnings("unchecked")
    protected void replaceChildrenList(ObservableList<TreeItem<T>> list) {
        try {
            Field childrenField = TreeItem.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            childrenField.set(this, list);
            Field declaredField = TreeItem.class.getDeclaredField("childrenListener");
            declaredField.setAccessible(true);
            list.addListener((ListChangeListener<TreeItem<T>>) declaredField.get(this));
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException("Could not set TreeItem.children", e);
        }
    }

    // Backing list of all children; the filter is applied on top of it:
    public ObservableList<TreeItem<T>> getFilteredChildren() {
        return filteredChildren;
    }

    // public api for filter management:
    public final ObjectProperty<FileTreeFilter<T>> filterProperty() {
        return this.filterProperty;
    }

    public final FileTreeFilter<T> getFilter() {
        return this.filterProperty().get();
    }

    public final void setFilter(FileTreeFilter<T> predicate) {
        this.filterProperty().set(predicate);
    }
}
