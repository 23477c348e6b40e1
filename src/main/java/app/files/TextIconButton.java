package app.files;

import javafx.scene.control.Button;

/**
 * A tool bar button showing a text with an icon (the icon is set as its graphic).
 */
public class TextIconButton extends Button {

	public TextIconButton(String text) {
		super(text);
	}
}
