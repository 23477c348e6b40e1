/*
 * Text field that offers up to ten completions, taken from a sorted set of entries, in a popup
 * menu below it. A text listener finds entries that start with the typed text and rebuilds the
 * menu, a focus listener hides it, and choosing an item copies it into the field.
 */
package app.ui;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class AutoCompleteField extends TextField {
 
    /**
     * Uses natural String order, so matching is case-sensitive and suggestions come out
     * alphabetical. Callers fill the set through getEntries.
     */
    private final SortedSet<String> entries;
    private ContextMenu suggestionMenu;
 
    public AutoCompleteField() {
        super();
        entries = new TreeSet<String>();
        suggestionMenu = new ContextMenu();
 
        textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String s, String s2) {
                if (AutoCompleteField.this.getText().length() == 0) {
                    suggestionMenu.hide();
                } else {
                    LinkedList<String> searchResult = new LinkedList<String>();
                    // all entries starting with the typed text
                    searchResult.addAll(entries.subSet(AutoCompleteField.this.getText(), getText() + Character.MAX_VALUE));
                    if (searchResult.size() > 0) {
                        showSuggestions(searchResult);
                        // show is called only when the menu is closed, so further typing updates
                        // the items in place.
                        if (!suggestionMenu.isShowing()) {
                            suggestionMenu.show(AutoCompleteField.this, Side.BOTTOM, 0, 0);
                        }
                    } else {
                        suggestionMenu.hide();
                    }
                }
            }
        });
 
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
                // This fires on gaining focus as well as on losing it.
                suggestionMenu.hide();
            }
        });
    }
 
    public SortedSet<String> getEntries() {
        return entries;
    }
 
    private void showSuggestions(List<String> searchResult) {
        List<CustomMenuItem> menuItems = new LinkedList<CustomMenuItem>();
        // Only the first ten matches in sorted order become items, so 25 matches give 10 items.
        int maxEntries = 10;
        int count = Math.min(searchResult.size(), maxEntries);
        for (int i = 0; i < count; i++) {
            final String result = searchResult.get(i);
            Label entryLabel = new Label(result);
            CustomMenuItem item = new CustomMenuItem(entryLabel, true);
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // setText runs the text listener at once, which reopens the menu because the
                    // chosen entry matches itself, so the hide that follows is what closes it.
                    AutoCompleteField.this.setText(result);
                    suggestionMenu.hide();
                }
            });
            menuItems.add(item);
        }
        suggestionMenu.getItems().clear();
        suggestionMenu.getItems().addAll(menuItems);
 
    }
}
