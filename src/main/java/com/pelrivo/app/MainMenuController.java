package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import app.files.AboutController;
import app.files.AppWindowManager;
import app.files.TagDialogController;
import app.ui.itemview.FavoritesFolder;
import app.ui.itemview.SearchQueryFolder;
import app.ui.itemview.TagsFolder;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import app.toolkit.AppLogger;

public class MainMenuController extends BaseController {

	@FXML
	protected MenuBar menuBar;

	protected MenuItem minimizeItem;

	protected MenuItem exportItem;
	protected MenuItem importItem;

	protected MenuItem settingsItem;

	// Menus
	protected Menu fileMenu;
	protected Menu editMenu;
	protected Menu viewMenu;
	protected Menu toolsMenu;

	@FXML
	protected Menu helpMenu;

	protected MenuItem aboutItem;

	public Stage stage;

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	private void createMenus() {
		fileMenu = new Menu(DP.getLabel(131));
		editMenu = new Menu(DP.getLabel(132));
		viewMenu = new Menu(DP.getLabel(133));
		toolsMenu = new Menu(DP.getLabel(134));

		minimizeItem = new MenuItem(DP.getLabel(12));

		exportItem = new MenuItem(DP.getLabel(118));
		importItem = new MenuItem(DP.getLabel(127));

		settingsItem = new MenuItem(DP.getLabel(329));

		aboutItem = new MenuItem(DP.getLabel(126));

		menuBar.getMenus().add(0, toolsMenu);

		menuBar.getMenus().add(0, viewMenu);
		menuBar.getMenus().add(0, editMenu);
		menuBar.getMenus().add(0, fileMenu);

		FeatureSet appFeatures = DP.getInstance().getWindowController();
		if (appFeatures.isFeatureEnabled(1)) {
			toolsMenu.getItems().add(exportItem);
			toolsMenu.getItems().add(importItem);
			toolsMenu.getItems().add(settingsItem);
		}

		if (Env.isMac()) {
			menuBar.useSystemMenuBarProperty().set(true);
		}

		EventHandler<ActionEvent> eventHandler = new EventHandler<ActionEvent>() {

			public void handle(ActionEvent e) {
				if (e.getSource() != null) {
					if (e.getSource() == importItem) {
						AppWindowManager.getInstance()
								.openAppWindow(AppWindowManager.AppWindowInitials.forResults(new TagsFolder()));
					} else if (e.getSource() == exportItem) {
						AppWindowManager.getInstance()
								.openAppWindow(AppWindowManager.AppWindowInitials.forResults(new FavoritesFolder()));
					} else if (e.getSource() == settingsItem) {
						AppWindowManager.getInstance().openAppWindow(
								AppWindowManager.AppWindowInitials.forResults(new SearchQueryFolder()));
					} else if (e.getSource() == aboutItem) {
						showAboutDialog();
					} else if (e.getSource() == minimizeItem) {
						if (stage != null) {
							stage.setIconified(true);
						}
					}
				}
			}
		};

		exportItem.setOnAction(eventHandler);
		importItem.setOnAction(eventHandler);
		settingsItem.setOnAction(eventHandler);
		aboutItem.setOnAction(eventHandler);
		minimizeItem.setOnAction(eventHandler);
	}

	@FXML
	protected void initialize() {
		createMenus();

		Scene scene = menuBar.getScene();
		if (scene != null && scene.getWindow() != null) {
			setStage((Stage) scene.getWindow());
		}
	}

	protected void onShown() {
	}

	protected void onHidden() {
	}

	protected void showAboutDialog() {
		try {
			AboutController aboutController = new AboutController();
			AppWindow.loadWindowWithOwner(DP.getString(62), DP.getLabel(126), aboutController, false,
					null, AppWindow.unusedStyles);
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	public void showNewTagDialog(String tagName) {
		try {
			TagDialogController createNewTagController = new TagDialogController(tagName);
			AppWindow.loadWindowWithOwner(DP.getString(63), DP.getLabel(128),
					createNewTagController, false, null, null);
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}


	@Override
	public void dispose() {
		fileMenu.getItems().clear();
		toolsMenu.getItems().clear();
		helpMenu.getItems().clear();

		menuBar.getMenus().clear();

		exportItem.setOnAction(null);
		importItem.setOnAction(null);
		settingsItem.setOnAction(null);
		aboutItem.setOnAction(null);
		minimizeItem.setOnAction(null);

		stage = null;

		super.dispose();
	}

}
