/*
 * Combines a text field and a small clear button in one region, with the button drawn over the
 * field. The button is visible only while the field holds text; pressing it empties the field,
 * returns focus to it and then runs the optional clear callback.
 */
package app.ui;

import com.pelrivo.app.DP;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.util.Callback;

public class ClearableTextField extends Region
{
	private TextField	textField;
	private Button		clearButton;
	
	Callback<Void, Void>	onClearCallback;
		
	/**
	 * A text field and clear button combination for easily clearing the entered
	 * text field text. Specify the height ClearableTextField to set the box and the
	 * internal TextField heights.
	 */
	public ClearableTextField()
	{
		super();
		
		this.setId( DP.getString( 525 ));
		this.getStyleClass().add( DP.getString( 526 ));
		this.setMinHeight( 24 );
		this.setPrefSize( 200, 24 );
		// Max size is pinned to the preferred size, so parent layouts never stretch it past 200 by
		// 24 unless the preferred size is changed.
		this.setMaxSize( USE_PREF_SIZE, USE_PREF_SIZE );
		
		textField = new TextField();
		textField.setPromptText( DP.getLabel( 232 ));
		
		clearButton = new Button();
		clearButton.setVisible( false );
		
		this.getChildren().addAll( textField, clearButton );
		
		clearButton.setOnAction(( action ) ->
		{
			textField.setText( "" );
			textField.requestFocus();
			
			if ( onClearCallback != null )
			{
				onClearCallback.call( null );
			}
		});
		
		textField.textProperty().addListener(( observable, oldValue, newValue ) ->
		{	
			clearButton.setVisible( textField.getText().length() != 0 );
		});
		
		this.getStylesheets().add( DP.getString( 11 ));
	}
	
	@Override
	protected void layoutChildren()
	{
		textField.resize( this.getWidth(), this.getHeight() );
		// Places the button 18 px in from the right edge and 6 px down, sized 12 by 13; at width
		// 200 it spans x 182 to 194.
		clearButton.resizeRelocate( this.getWidth() - 18, 6, 12, 13 );
	}
	
	public TextField getTextField()
	{
		return textField;
	}
	
	public void setOnClearCallback( Callback<Void, Void> onClearCallback )
	{
		this.onClearCallback = onClearCallback;
	}
}
