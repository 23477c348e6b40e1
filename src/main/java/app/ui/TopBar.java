package app.ui;

import app.files.MainView;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The bar across the top of a window's file view: a title (what the view shows or is searching
 * for) and the search bar.
 */
public class TopBar extends HBox {
	private final Label titleLabel;
	private final SearchBar searchBar;

	public TopBar(MainView mainView) {
		setSpacing(10);
		setAlignment(Pos.CENTER_RIGHT);

		titleLabel = new Label();
		searchBar = new SearchBar(mainView);
		searchBar.setPrefWidth(360);

		getChildren().addAll(titleLabel, searchBar);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public void dispose() {
		searchBar.reset();
	}
}
