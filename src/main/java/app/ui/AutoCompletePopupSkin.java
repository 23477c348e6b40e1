/*
 * Shows an auto-complete control's suggestions as a styled ListView and turns clicks and key
 * presses into suggestion events fired on the control. The constructor builds the list on the
 * control's suggestion list and binds its size to the control's properties. It then adds a
 * selection listener that moves past entries of kind 1, and a cell factory that styles cells by
 * entry kind. Mouse and key handlers send the selected entry through fireSuggestion, which fires a
 * SuggestionEvent on the control.
 */
package app.ui;

import com.pelrivo.app.DP;

import impl.org.controlsfx.skin.AutoCompletePopup;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.input.MouseButton;
import javafx.util.Callback;

public class AutoCompletePopupSkin<T> implements Skin<AutoCompletePopup<T>> {

    private final AutoCompletePopup<AutoCompleteTextField.Entry> control;
    private final ListView<AutoCompleteTextField.Entry> listView;
    /**
     * Row height in pixels, used only in the preferred-height binding.
     */
    final int cellHeight = 24;

    private static final String normalStyleClass = DP.getString(528);
    private static final String disabledStyleClass = DP.getString(529);
    private static final String highlightStyleClass = DP.getString(530);

    public AutoCompletePopupSkin(final AutoCompletePopup<AutoCompleteTextField.Entry> control) {
        this.control = control;

        listView = new ListView<>(control.getSuggestions());
        listView.getStyleClass().add("my-auto-complete-popup");
        listView.getStylesheets().add(DP.getString(527));
        // The height shows at most visibleRowCount rows plus 18 pixels. With 10 visible rows and 3
        // items it is min(10, 3) * 24 + 18 = 90. Because it is a binding, the popup shrinks or
        // grows as suggestions change.
        listView.prefHeightProperty()
                .bind(Bindings.min(control.visibleRowCountProperty(), Bindings.size(listView.getItems())).multiply(cellHeight).add(18));
        listView.prefWidthProperty().bind(control.prefWidthProperty());
        listView.maxWidthProperty().bind(control.maxWidthProperty());
        listView.minWidthProperty().bind(control.minWidthProperty());
        installEventHandlers();
        // Skips over disabled (kind 1) entries in the direction the selection moved
        final ChangeListener<Number> selectionListener = (observable, oldValue, newValue) -> {
        	// A negative index means nothing is selected, so there is no entry to check.
        	if (null != newValue && newValue.intValue() > -1) {
        		final AutoCompleteTextField.Entry newSuggestion = AutoCompletePopupSkin.this.listView.getItems().get(newValue.intValue());
        		// A null oldValue gives no direction to move in, so the disabled entry stays
        		// selected.
        		if (null != newSuggestion && 1 == newSuggestion.kind && null != oldValue) {
        			if (newValue.intValue() == 0) {
        				// Index 0 has no entry before it, so it always moves forward. The move is
        				// deferred with runLater so the selection is not changed while its own
        				// change is still being notified. If the next entry is also kind 1, the
        				// listener fires again and moves on.
        				Platform.runLater(() -> AutoCompletePopupSkin.this.listView.getSelectionModel().selectNext());
        			
        			} else if (oldValue.intValue() < newValue.intValue()) {
        				Platform.runLater(() -> AutoCompletePopupSkin.this.listView.getSelectionModel().selectNext());
        				
        			} else if (oldValue.intValue() > newValue.intValue()) {
        				Platform.runLater(() -> AutoCompletePopupSkin.this.listView.getSelectionModel().selectPrevious());
        			}
        		}
        	}
        };
        listView.getSelectionModel().selectedIndexProperty().addListener(selectionListener);

        listView.setCellFactory(new Callback<ListView<AutoCompleteTextField.Entry>, ListCell<AutoCompleteTextField.Entry>>() {
            @Override
            public ListCell<AutoCompleteTextField.Entry> call(ListView<AutoCompleteTextField.Entry> param) {
                return new ListCell<AutoCompleteTextField.Entry>() {
                    @Override
                    protected void updateItem(AutoCompleteTextField.Entry item, boolean empty) {
                        super.updateItem(item, empty);

                        if(item != null && !empty) {

                            final String text = item.toString();
                            setText(text);

                            // Cells are reused for other items, so the old style classes and the
                            // disabled flag are cleared before one kind is applied.
                            getStyleClass().removeAll(normalStyleClass, disabledStyleClass, highlightStyleClass);
                            setDisable(false);
                            if (item.kind == 1) {
                                setDisable(true);
                                getStyleClass().add(disabledStyleClass);
                                
                            } else if (item.kind == 2) {
                                getStyleClass().add(highlightStyleClass);
                                
                            } else {
                                getStyleClass().add(normalStyleClass);
                            }
                        }

                        else {
                            setText(null);
                        }
                    }
                };
            }
        });
    }

    private void installEventHandlers() {
        listView.setOnMouseClicked(me -> {
            if(me.getButton() == MouseButton.PRIMARY) {
                // A click with nothing selected passes null, which fireSuggestion ignores.
                fireSuggestion(listView.getSelectionModel().getSelectedItem());
            }
        });

        listView.setOnKeyPressed(ke -> {
            switch(ke.getCode()) {
                case ENTER:
                    fireSuggestion(listView.getSelectionModel().getSelectedItem());
                    break;
                case ESCAPE:
                    // Escape closes the popup only when the control allows it. Otherwise the key
                    // does nothing here.
                    if(control.isHideOnEscape()) {
                        control.hide();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    private void fireSuggestion(final AutoCompleteTextField.Entry suggestion) {
        if(suggestion != null) {
            // The event is fired on the control, not on the list, so handlers registered on the
            // control receive the chosen entry.
            Event.fireEvent(control, new AutoCompletePopup.SuggestionEvent<>(suggestion));
        }
    }

    @Override
    public Node getNode() {
        return listView;
    }

    public AutoCompletePopup<T> getControl() {
        // Unchecked cast: the field's type argument is Entry, and nothing here checks that it
        // matches T.
        return (AutoCompletePopup<T>) control;
    }

    @Override
    public void dispose() {
        // NO-OP
    }

    @Override
    public AutoCompletePopup<T> getSkinnable() {
    	// Returns the same control object as getControl.
    	return getControl();
    }
}
