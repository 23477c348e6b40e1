package app.ui;

import java.util.Timer;
import java.util.TimerTask;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

/**
 * A class designed to listen on handle key events but will listen for when the user stops typing and issue a single event of the current state. 
 * For example, if users types text typically very fast then stop, we will issue a small, single queried key event rather than issuing several queried
 * events with each character addition or deletion.
 * 
 *     <p>Here's an example:</p>
 *     <pre>
 *
 *     // Wait up to 2100 millis since the last keypress. If exceeded, will call the handler
 *     private DebouncedKeyHandler handler = new DebouncedKeyHandler( handlerCallback, 2100 );
 *   
 *     // Call handle on every key press. 
 *     mTextField.setOnKeyReleased( handler );
 *   
 *     </pre>
 * 
 */
public class DebouncedKeyHandler implements EventHandler<KeyEvent>
{
	// The timer that would call the handler or null if we call immediately 
	Timer				timer;
	
	// A pending TimerTask
	TimerTask 			pendingTask;
	
	// The function to call
	private Callback<KeyEvent, Void>	handler;
	
	// The delayed number of total milliseconds to wait. If 0, we just call the function directly.
	private int 		delayMillis;
	
	// Previous text of the text field. If the current text equals it (ignoring case), the handler is not called.
	private String 		lastText = "";
	
	public DebouncedKeyHandler( Callback<KeyEvent, Void> handler )
	{
		this.handler = handler;
	}
	
	/**
	 * Listens for when the user stops typing and calls the handler with this text field as
	 * its source
	 * 
	 * @param handler
	 * 			The function to call after the delay has been exceeded.
	 * @param nextKeyWaitMaxTime
	 * 			The maximum number of milliseconds to exceed at which point the handler will be
	 * 			queried. This number must be greater than 0
	 */
	public DebouncedKeyHandler( Callback<KeyEvent, Void> handler, int nextKeyWaitMaxTime )
	{
		this( handler );
		this.delayMillis = nextKeyWaitMaxTime;
		timer = new Timer();
	}
	
	// Queries the handler with the key event
	public void process( KeyEvent event )
	{
		TextField textField = ( TextField )event.getSource();
		String text = textField.getText();
		
		if ( delayMillis > 0 )
		{
			if ( !text.equalsIgnoreCase( lastText ))
			{
				if ( pendingTask != null )
				{
					pendingTask.cancel();
				}
				
				pendingTask = new TimerTask() 
				{
		            @Override public void run() 
		            {  
		            	handler.call( event );
		            }
		        };
		        
				if ( timer == null )
				{
					timer = new Timer();
				}
				timer.schedule( pendingTask, delayMillis );

				lastText = text;
			}
		}
		else
		{
			if ( !text.equalsIgnoreCase( lastText ))
			{
				handler.call( event );
				lastText = text;
			}
		}
	}
	
	public void cancelPending()
	{
		if ( timer != null )
		{
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public void handle( KeyEvent event )
	{
		process( event );
	}
}
