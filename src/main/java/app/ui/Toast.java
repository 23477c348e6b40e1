package app.ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public final class Toast
{
	public static final int TYPE_SUCCESS		= 0;
	public static final int TYPE_ERROR			= 1;
	
	public static void show( String toastMsg )
	{
		show( ( Stage )null, toastMsg, TYPE_SUCCESS );
	}

	public static void show( String toastMsg, int type )
	{
		show( ( Stage )null, toastMsg, type );
	}
	
	/**
	 * Shows a toast notification with the default timings near the bottom center of the primary screen as a single line of text.
	 * 
	 * @param toastMsg
	 * 			Text in the toast.
	 */
	public static void show( Stage ownerStage, String toastMsg, int type )
	{		
		int toastMsgTime                = 700; 
		int fadeInTime                  = 500; 
		int fadeOutTime                 = 500; 
		
		showTimed( ownerStage, toastMsg, type, toastMsgTime, fadeInTime, fadeOutTime );
	}

	/**
	 * Shows a toast notification for a timed duration near the bottom center of the primary screen as a single line of text.
	 * 
	 * @param toastMsg
	 * 			Text in the toast.
	 * @param type
	 * 			The toast look. For example, if Toast.TYPE_ERROR we would show a red special toast. Other values include values such 
	 * 			as Toast.TYPE_SUCCESS.
	 * @param toastDelay
	 * 			Time in milliseconds the message stays fully shown before it fades out.
	 * @param fadeInDelay
	 * 			Fade in time in milliseconds.
	 * @param fadeOutDelay
	 * 			Fade out time in milliseconds.
	 */
	public static void showTimed( Stage ownerStage, String toastMsg, int type, int toastDelay, int fadeInDelay, int fadeOutDelay )
	{	
		Stage toastStage = new Stage();
		
		if ( ownerStage != null )
		{
			toastStage.initOwner( ownerStage );
		}
		
		toastStage.setResizable( false );
		toastStage.initStyle( StageStyle.TRANSPARENT);

		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		
		toastStage.setX( primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() / 2f - 100 );
		toastStage.setY( primaryScreenBounds.getMaxY() - 200 );

		Text text = new Text( toastMsg );
		text.setFont( Font.font( "Verdana", 11f ));

		StackPane root = new StackPane( text );
		
		if ( type == TYPE_ERROR )
		{
			root.setStyle( "-fx-background-radius: 3; -fx-background-color: rgba(250, 50, 50, 0.2); -fx-padding: 5px;");
			text.setFill( Color.DARKRED );
		}
		else
		{
			root.setStyle( "-fx-background-radius: 3; -fx-background-color: rgba(50, 250, 50, 0.2); -fx-padding: 5px;");
			text.setFill( Color.DARKGREEN );
		}
			
		root.setOpacity( 0 );

		Scene scene = new Scene( root );
		scene.setFill( Color.TRANSPARENT );
		toastStage.setScene( scene );
		toastStage.show();


		Timeline fadeInTimeline = new Timeline();
		KeyFrame fadeInKey1 = new KeyFrame( Duration.millis( fadeInDelay ), new KeyValue( toastStage.getScene().getRoot().opacityProperty(), 1 ));
		fadeInTimeline.getKeyFrames().add( fadeInKey1 );
		fadeInTimeline.setOnFinished(( finishedEvent ) -> 
		{
			new Thread(() -> 
			{
				try 
				{
					Thread.sleep( toastDelay );
				} 
				catch ( InterruptedException e ) 
				{
					e.printStackTrace();
				}
				
				// the fade-out runs on the application thread, as every animation must
				Platform.runLater(() -> 
				{
					Timeline fadeOutTimeline = new Timeline();
					KeyFrame fadeOutKey1 = new KeyFrame( Duration.millis( fadeOutDelay ), new KeyValue( toastStage.getScene().getRoot().opacityProperty(), 0 ));
					fadeOutTimeline.getKeyFrames().add( fadeOutKey1 );   
					fadeOutTimeline.setOnFinished(( fadeOutFinishedEvent ) -> toastStage.close());
					fadeOutTimeline.play();
				});
			}).start();
		});
		fadeInTimeline.play();
	}
}
