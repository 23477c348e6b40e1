/*
 * Turns a text area into an inline editor. Enter passes the current text to the rename mapper, and
 * Escape calls the escape mapper with null.
 */
package app.ui;

import app.action.Mapper;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class EditableTextArea extends TextArea
{	
	private Mapper<String, String>	onEscRequest;
	private Mapper<String, String>	onRenameRequest;
	
	public EditableTextArea( String name )
	{
		super( name );
		
		focusedProperty().addListener( new ChangeListener<Boolean>() 
		{
			@Override public void changed( ObservableValue<? extends Boolean> observable, 
					Boolean oldValue, 
					Boolean newValue ) 
			{
				if ( newValue != null ) 
				{
					// Losing focus acts like Escape, but only when both mappers are set; with just
					// one set, focus loss does nothing.
					if ( !newValue && onRenameRequest != null && onEscRequest != null ) 
					{
						onEscRequest.apply( null );
					}
				}
			}
		});
		
		this.setOnKeyPressed( new EventHandler<KeyEvent>() 
		{
			@Override
			public void handle( KeyEvent ke ) 
			{
				final KeyCode keyCode = ke.getCode();
				if ( keyCode.equals( KeyCode.ENTER ) ) 
				{
					if ( onRenameRequest != null ) 
					{
						onRenameRequest.apply( getText() );
					}
					// Consumed even when no mapper is set, so Enter never inserts a newline and
					// Escape never reaches the text area's own handling.
					ke.consume();
				} 
				else if ( keyCode.equals( KeyCode.ESCAPE ) ) 
				{
					if ( onEscRequest != null ) 
					{
						onEscRequest.apply( null );
					}
					ke.consume();
				}
			}
		});
	}
	
	public void setOnEscRequest( Mapper<String, String> onEscRequest )
	{
		this.onEscRequest = onEscRequest;
	}
	
	public void setOnRenameRequest( Mapper<String, String> onRenameRequest )
	{
		this.onRenameRequest = onRenameRequest;
	}
}
