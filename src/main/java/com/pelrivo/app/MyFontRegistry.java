/*
 * Registers the FontAwesome glyph font from a TTF resource next to this class at size 14 on class
 * load and exposes it statically.
 */
package com.pelrivo.app;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

@KeepClass
public class MyFontRegistry {
	
	public static GlyphFont fontAwesome;
	
	static {
		
		GlyphFontRegistry.register("FontAwesome", MyFontRegistry.class.getResourceAsStream("fontawesome-webfont.ttf"), 14);
		fontAwesome = GlyphFontRegistry.font("FontAwesome");
	}

}
