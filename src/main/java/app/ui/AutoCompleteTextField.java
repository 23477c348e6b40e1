package app.ui;

import java.util.List;

import impl.org.controlsfx.skin.AutoCompletePopup;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.util.Callback;

/**
 * Text field with a popup and a text change listener. When the text changes, it calls a
 * callback that should supply results. If there are no results, the popup is hidden. If
 * there are results, they are shown in the popup and the first one is selected.
 */
public class AutoCompleteTextField extends TextField
{
	private final AutoCompletePopup<Entry>					popup;
	private Callback<String, List<Entry>>			entriesProvider;

	public AutoCompleteTextField( Callback<String, List<Entry>> entriesCallback )
	{
		this.entriesProvider = entriesCallback;
		this.popup = new AutoCompletePopup<Entry>()
		{
			@Override
			protected Skin<?> createDefaultSkin()
			{
				return new AutoCompletePopupSkin<>( this );
			}
		};
		popup.setOnSuggestion(( EventHandler<AutoCompletePopup.SuggestionEvent<Entry>> ) sce ->
		{
			if(( sce.getSuggestion() != null ) && ( sce.getSuggestion().onSelect != null ))
			{
				sce.getSuggestion().onSelect.call( sce.getSuggestion() );
			}
			hidePopup();
		});

		// Add a text changed listener to the calling text field
		textProperty().addListener( new ChangeListener<String>()
		{
			@Override
			public void changed( ObservableValue<? extends String> observableValue, String oldValue, String newValue )
			{
				if ( AutoCompleteTextField.this.getText().length() == 0 )
				{
					hidePopup();
				}
				else
				{
					List<Entry> entries = entriesProvider.call( AutoCompleteTextField.this.getText().trim() );
					if (( entries != null ) && ( entries.size() > 0 ))
					{
						showResults( entries );
						if ( popup.isShowing() )
						{
							hidePopup();
						}
						showPopup();
					}
					else
					{
						hidePopup();
					}
				}
			}
		});
		
		// Whenever the focus of the text field changes, hide the popup.
		focusedProperty().addListener( new ChangeListener<Boolean>()
		{
			@Override
			public void changed( ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue )
			{
				hidePopup();
			}
		});
	}

	private void showResults( List<Entry> searchResult )
	{
		popup.getSuggestions().setAll( searchResult.toArray( new Entry[0] ));
	}

	// Show the popup and select the first item
	protected void showPopup()
	{
		popup.show( this );
		selectFirstItem( popup );
	}

	protected void hidePopup()
	{
		popup.hide();
	}

	/**
	 * Selects the first item in the popup list
	 */
	private void selectFirstItem( AutoCompletePopup<?> autoCompletionPopup )
	{
		Skin<?> skin = autoCompletionPopup.getSkin();
		if ( skin instanceof AutoCompletePopupSkin )
		{
			AutoCompletePopupSkin<?> skinBase = ( AutoCompletePopupSkin<?> ) skin;
			ListView<?> listView = ( ListView<?> ) skinBase.getNode();
			if (( listView.getItems() != null ) && ( !listView.getItems().isEmpty() ))
			{
				listView.getSelectionModel().select( 0 );
			}
		}
	}

	public void setPopupStyle( String style )
	{
		popup.setStyle( style );
	}
	
	public AutoCompletePopup<Entry> getPopup()
	{
		return popup;
	}
	
	public static class Entry 
	{
		public static final int KIND_ONE		= 0;
		public static final int KIND_TWO		= 1;
		public static final int KIND_THREE		= 2;
		
		public String						text;
		
		public Callback<Entry, String>		onSelect;
		public int							kind;
		public Object						userData;
		public Object						extraData;
		
		public Entry( String text )
		{
			this.text = text;
		}
		
		public String toString()
		{
			return text;
		}
	}
}
