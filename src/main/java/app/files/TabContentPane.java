/*
 * Builds one entry of a tab list as a BorderPane. The constructor stores its arguments and lays
 * the entry out by type. Item types show a dimmed glyph label, while navigation, list, settings
 * and report types create a PaneController subclass whose content fills the center. createTab
 * later loads an FXML view bound to that controller to make a JavaFX Tab, and dispose detaches
 * everything so getTab and getController return null.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.MyFontRegistry;
import com.pelrivo.dp.res.fxmls.FXMLLoad;
import app.toolkit.AppLogger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;

public class TabContentPane extends BorderPane {

	/**
	 * Black at 70% opacity, applied to item glyphs and title text.
	 */
	public static Color DIM_COLOR = Color.web("#000000", 0.7);
	public static Color HIGHLIGHT_COLOR = Color.LIMEGREEN;

	/**
	 * Type codes given to the constructor. They choose the layout in buildLayout and, for settings
	 * and report, the FXML view in createTab.
	 */
	public static final int TYPE_HEADER = -1;
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_ITEM_SEPARATED = 1;
	public static final int TYPE_REPORT = 2;
	public static final int TYPE_SETTINGS = 3;
	public static final int TYPE_NAVIGATION = 4;
	public static final int TYPE_LIST = 5;

	AppWindowController appWindow;
	PaneController controller;
	public static final GlyphFont iconFont = MyFontRegistry.fontAwesome;

	String title = "";
	private FontAwesome.Glyph glyph;
	private Tab tab;
	private Label titleLabel;
	int tabType;
	boolean enabled = true;

	Object extraData;

	public TabContentPane() {
	}

	public TabContentPane(AppWindowController window, int type, String text, FontAwesome.Glyph glyph, Object data) {
		super();
		this.appWindow = window;
		this.title = text;

		this.glyph = glyph;
		this.tabType = type;
		this.extraData = data;
		buildLayout();
	}

	private void buildLayout() {
		setPrefWidth(250);

		// Every defined type sets enabled to false, so only a type value outside these constants
		// keeps it true.
		if (tabType == TYPE_HEADER || tabType == TYPE_ITEM || tabType == TYPE_ITEM_SEPARATED
				|| tabType == TYPE_NAVIGATION || tabType == TYPE_LIST || tabType == TYPE_SETTINGS
				|| tabType == TYPE_REPORT) {
			enabled = false;
		}

		if (tabType == TYPE_HEADER) {
			setPrefHeight(20);

		}

		if (tabType == TYPE_ITEM || tabType == TYPE_ITEM_SEPARATED) {

			setPrefHeight(30);

			// Item types need a non-null glyph; its character is drawn at size 20 in the dim
			// color.
			Glyph image = iconFont.create(glyph.getChar()).color(DIM_COLOR).size(20);

			titleLabel = new Label(title);
			titleLabel.setGraphic(image);
			titleLabel.setGraphicTextGap(20);
			setLeft(titleLabel);
			titleLabel.setTextFill(DIM_COLOR);

		}

		Node content = null;
		try {
			if (tabType != TYPE_HEADER) {

				// Relies on titleLabel having been created above for item types; the bold font
				// keeps the existing family and size.
				if (tabType == TYPE_ITEM_SEPARATED) {
					titleLabel.setFont(Font.font(titleLabel.getFont().getFamily(), FontWeight.BOLD,
							titleLabel.getFont().getSize()));

					Separator separator = new Separator();
					setBottom(separator);

				} else if (tabType == TYPE_NAVIGATION) {
					// If a controller constructor throws, the exception is only logged and
					// controller stays null. If createContent throws, the controller is kept but
					// the center stays empty.
					controller = new TagPanel(appWindow, this);
					content = controller.createContent();
					setCenter(content);

				} else if (tabType == TYPE_LIST) {
					controller = new FavoritesPanel(appWindow, this);
					content = controller.createContent();
					setCenter(content);

				} else if (tabType == TYPE_SETTINGS) {
					controller = new MainView(appWindow, this);
					content = controller.createContent();
					setCenter(content);

				} else if (tabType == TYPE_REPORT) {
					controller = new DashboardController(appWindow, this);
					content = controller.createContent();
					setCenter(content);
				}
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public Tab createTab() {

		if (controller != null) {
			if (controller.isReady()) {
				String fxml = null;

				if (tabType == TYPE_SETTINGS) {
					fxml = DP.getString(96);
				} else if (tabType == TYPE_REPORT) {
					fxml = DP.getString(97);
				}

				if (fxml != null) {
					try {
						FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(fxml));
						fxmlLoader.setController(controller);
						Parent root = fxmlLoader.load();

						if (root != null) {
							tab = new Tab(title, root);
						}
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}

			}
		}

		return tab;
	}

	/**
	 * Only item types have a title label, so this does nothing for other types.
	 */
	public void setTooltipText(String text) {
		if (titleLabel != null) {
			titleLabel.setTooltip(new Tooltip(text));
		}

	}

	public Tab getTab() {
		return tab;
	}

	public PaneController getController() {
		return controller;
	}

	/**
	 * The tab's fields are cleared before the controller is disposed. Exceptions from the
	 * controller's dispose are printed and swallowed, so the layout and reference cleanup after it
	 * always runs.
	 */
	public void dispose() {
		if (tab != null) {
			tab.setUserData(null);
			tab.setText(null);
			tab.setContent(null);
		}

		if (controller != null) {
			try {
				controller.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.setLeft(null);
		this.setRight(null);
		this.setCenter(null);
		this.setTop(null);
		this.setBottom(null);

		tab = null;
		appWindow = null;
		controller = null;

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
