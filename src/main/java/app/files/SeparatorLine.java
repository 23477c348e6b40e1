/*
 * A 1-pixel-high pane filled with LINE_COLOR, used as a horizontal rule when anchored on both
 * sides.
 */
package app.files;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class SeparatorLine extends Pane {
	static Color LINE_COLOR = Color.web("#f2f2f2");

	public SeparatorLine() {
		setBackground(new Background(new BackgroundFill(LINE_COLOR, null, null)));
		setPrefHeight(1);
	}
}
