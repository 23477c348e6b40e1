/*
 * A controller for a preview window that steps through file items given either as a FileItem array
 * or as an ItemProvider. The setters and the constructor must run before FXML calls initialize,
 * because initialize reads the title, the tag options, the callbacks and belowButtons. initialize
 * wires the buttons and then calls showCurrentItem. That method refreshes the labels and starts a
 * background thread that loads the size and the thumbnail. Results are posted back with
 * Platform.runLater and dropped if the user has moved on to another item. show opens the window
 * and returns selectedIndex.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.AppProfile;
import app.action.BiMapper;
import app.action.TriMapper;
import app.toolkit.FileUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class PreviewerController {
	public static final int INPUT_FILE_ARRAY = 0;
	public static final int INPUT_PROVIDER   = 1;
	
	public static final int PREVIEWER_SMALL = 0;
	public static final int PREVIEWER_LARGE = 1;
	
    /**
     * Not read by any code shown here.
     */
    int unusedFlag;
	AppWindowController appWindow;
	String title;
	/**
	 * Holds either a FileItem[] or an ItemProvider; inputItemsType decides which cast is used, and
	 * a mismatch throws ClassCastException.
	 */
	Object previewerItem;
	int inputItemsType;
	int previewerType;
	/**
	 * Stays 0 unless a below button carrying Integer user data is clicked; show returns it.
	 */
	int selectedIndex;
	/**
	 * Starts at 0, so the first item is shown first; the arrow handlers keep it within 0..count-1.
	 */
	int currentIndex;
	FileItem currentItem;

	Button revealButton;
	Button profileButton;
	
	public Stage stage;
	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		// Any previewerType other than PREVIEWER_LARGE gets the smaller 720x480 size.
		if (this.previewerType == PREVIEWER_LARGE) {
			this.stage.setWidth(840);
			this.stage.setHeight(600);
		}
		else {
			this.stage.setWidth(720);
			this.stage.setHeight(480);
		}
	}

	FileInfoPanel tagPanel;

	private TriMapper<Integer/*CurrentIndex*/, Tag/*Tag*/, Boolean/*applyToAll*/, Void> tagAddedCallback;
	private TriMapper<Integer/*CurrentIndex*/, Tag/*Tag*/, Boolean/*applyToAll*/, Void> tagRemovedCallback;
	private boolean showApplyTagToAll;
	private boolean applyTagToAllDefault;
	private Button[] belowButtons;
	
	public void setBelowButtons(Button[] buttons) {
		this.belowButtons=buttons;
	}

	public void setTagAddedCallback(TriMapper<Integer/*CurrentIndex*/, Tag/*Tag*/, Boolean/*applyToAll*/, Void> tagAddedCallback) {
		this.tagAddedCallback = tagAddedCallback;
	}

	public void setTagRemovedCallback(TriMapper<Integer/*CurrentIndex*/, Tag/*Tag*/, Boolean/*applyToAll*/, Void> tagRemovedCallback) {
		this.tagRemovedCallback = tagRemovedCallback;
	}

	public void setTagOptions(boolean showOpApplyTagToAll, boolean applyTagToAllDefaultValue) {
		this.showApplyTagToAll = showOpApplyTagToAll;
		this.applyTagToAllDefault = applyTagToAllDefaultValue;
	}

	public PreviewerController(AppWindowController appWindow, String title, Object previewerItem, int previewerType, int inputItemsType) {
		this.appWindow       = appWindow;
		this.title           = title;
		this.previewerItem    = previewerItem;
		this.previewerType   = previewerType;
		this.inputItemsType  = inputItemsType;
	}
	
    @FXML
    private Button closeButton;

    @FXML
    private Label titleLabel;
    
    @FXML
    private ToolBar titleToolBar;
    
    @FXML
    private ImageView previewImageView;
    
    @FXML
    private StackPane previewStackPane;
    
    @FXML
    private StackPane previewParentStackPane;
    
    @FXML
    private Pane arrowsPane;
    
    @FXML
    private Button leftArrowButton;

    @FXML
    private Button rightArrowButton;
    
    @FXML
    private Pane previewProgressPane;
    
    @FXML
    private Label fileNameLabel;
    
    @FXML
    private Label sizeLabel;
    
    @FXML
    private Label lastModifiedLabel;
    
    @FXML
    private StackPane rightStackPane;
    
    @FXML
    private AnchorPane belowAnchorPane;
    
    
    @FXML
    protected void initialize() {
    	// A blank title keeps the label text that comes from the FXML.
    	if (!AppWindow.isBlank(this.title))
    		this.titleLabel.setText(this.title);
    	
    	this.closeButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				Node  source = (Node)  event.getSource(); 
				Stage stage  = (Stage) source.getScene().getWindow();
				stage.close();
			}	
    	});
    	
    	// Emptied here and again in showCurrentItem, which adds the reveal and profile buttons for
    	// each item.
    	titleToolBar.getItems().clear();
    	
    	// With zero or one item the arrows stay hidden and their handlers are never set.
    	if (hasMultipleItems()) {
    		arrowsPane.setVisible(true);
    		leftArrowButton.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event) {
					int newIndex=currentIndex - 1;
					if (newIndex>=0) {
						currentIndex=newIndex;
						showCurrentItem();
					}
				}
			});
    		rightArrowButton.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event) {
					int newIndex=currentIndex + 1;
					if (newIndex < getItemCount()) {
						currentIndex=newIndex;
						showCurrentItem();
					}
				}
			});
    		
    	}
    	else
    		arrowsPane.setVisible(false);
    	
    	
    	// On Windows the label is a fixed string, elsewhere it comes from label 107.
    	this.revealButton = new Button(Env.isWindows()?DP.passThrough("Reveal In Explorer"): DP.getLabel(107));
    	this.revealButton.getStyleClass().add("MyFont11");
    	this.revealButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				if (currentItem!=null)
				    DP.revealFile(currentItem.getLocation());
			}
		});

    	this.profileButton = new Button(DP.getLabel(106));
    	this.profileButton.getStyleClass().add("MyFont11");
    	this.profileButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				// The profile that owns the file does the editing, so different items may open
				// different editors.
				if (currentItem!=null) {
					AppProfile appProfile = DatabaseManager2.getInstance().getProfileForFile(currentItem);
					appProfile.editFileItem(currentItem);
				}
			}
		});
    	
    	// Only the large previewer gets the tag panel, so tagPanel stays null in small mode.
    	if (this.previewerType == PREVIEWER_LARGE) {
        	this.tagPanel=new FileInfoPanel(this.appWindow,this);
        	this.rightStackPane.getChildren().add(this.tagPanel);
        	StackPane.setMargin(this.tagPanel, new Insets(10, 0, 0, 10));
        	this.tagPanel.setApplyToAllOptions(this.showApplyTagToAll, this.applyTagToAllDefault);
        	// Adapts the panel's two-argument callback into the caller's three-argument one,
        	// adding currentIndex as read when the tag changes; a callback left unset is skipped.
        	this.tagPanel.setTagAddedCallback(new BiMapper<Tag,Boolean,Void>(){
				@Override
				public Void apply(Tag tag, Boolean applyTagToAll) {
					if (tagAddedCallback!=null) 
					    tagAddedCallback.apply(currentIndex,tag,applyTagToAll); 
					return null;
				}	
        	});
        	this.tagPanel.setTagRemovedCallback(new BiMapper<Tag,Boolean,Void>(){
				@Override
				public Void apply(Tag tag, Boolean applyTagToAll) {
					if (tagRemovedCallback!=null) 
						tagRemovedCallback.apply(currentIndex,tag,applyTagToAll); 
					return null;
				}	
        	});
    	}

    	 
    	
    	if (this.belowButtons!=null && this.belowButtons.length > 0) {
    		// A clicked button's Integer user data becomes the result of show()
    		final EventHandler<ActionEvent> onBelowButtonClicked=new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event) {
					// Any button without Integer user data still closes the window but leaves
					// selectedIndex unchanged.
					if (event.getSource()!=null && event.getSource() instanceof Button) {
						Button button = (Button)event.getSource();
						Object userData=button.getUserData();
						if (userData!=null && userData instanceof Integer)
							selectedIndex=(int)userData;
						getStage().close();
					}
				}
    		};
    		
    		// The buttons go into a transparent toolbar anchored to the bottom-right corner, and
    		// all of them share the one handler.
    		final ToolBar toolBar=new ToolBar(this.belowButtons);
    		toolBar.setStyle("-fx-background-color: TRANSPARENT;");
    		toolBar.setPadding(new Insets(10,0,0,0));
			for (Button button:this.belowButtons) {
				button.getStyleClass().add("MyFont11");
				button.setStyle("-fx-base: #d8d9da;");
				button.setOnAction(onBelowButtonClicked);
			}
			belowAnchorPane.getChildren().add(toolBar);
			AnchorPane.setBottomAnchor(toolBar, 0.0);
			AnchorPane.setRightAnchor(toolBar, 0.0);
    	}
    	    	
    	// Shows the item at currentIndex, which is 0 at this point.
    	showCurrentItem();
    	
    }
    
    

	private void updatePreviewImage(Image image) {
        if (image!=null) {
        	// A bound property cannot be set, so the bindings from an earlier image are removed
        	// before the sizes are set directly.
        	previewImageView.fitWidthProperty().unbind();
        	previewImageView.fitHeightProperty().unbind();
        	
        	double imgWidth  = image.getWidth();
        	double imgHeight = image.getHeight();
        	
        	// Fit into the parent pane minus a margin, never scaling above the image size
        	double fitWidth  = 0;
        	double fitHeight = 0;
        	// With the pane 610 wide and the image 1000 wide, fitWidth is 600; with the pane 2000
        	// wide, fitWidth stays 1000.
        	if (previewParentStackPane.getWidth()-10 <= imgWidth)
        		fitWidth=previewParentStackPane.getWidth()-10;
        	else fitWidth=imgWidth;
        		
        	if (previewParentStackPane.getHeight()-10 <= imgHeight)
        		fitHeight=previewParentStackPane.getHeight()-10;
        	else fitHeight=imgHeight;
        		
        	previewImageView.setFitWidth(fitWidth);
        	previewImageView.setFitHeight(fitHeight);
        	// The bindings repeat the same rule so the fit follows later resizes of the pane.
        	previewImageView.fitWidthProperty().bind(Bindings.when(previewParentStackPane.widthProperty().subtract(10).lessThanOrEqualTo(imgWidth)).then(previewParentStackPane.widthProperty().subtract(10)).otherwise(imgWidth));
        	previewImageView.fitHeightProperty().bind(Bindings.when(previewParentStackPane.heightProperty().subtract(10).lessThanOrEqualTo(imgHeight)).then(previewParentStackPane.heightProperty().subtract(10)).otherwise(imgHeight));
        	previewImageView.setImage(image);
    	}
	}


	boolean hasMultipleItems() {
		int count=getItemCount();
		if (count>1) return true;
		return false;
	}

	int itemCount=-1;
	// Computed once and cached
	int getItemCount() {
		// -1 marks the count as not yet computed; a provider's size is read only once, so later
		// changes to it are not seen. An unknown input type gives 0.
		if (itemCount==-1) {
			itemCount=0;
			if (this.inputItemsType==INPUT_FILE_ARRAY) {
				FileItem[] fileItems=(FileItem[])previewerItem;
				itemCount=fileItems.length;
			}
			else if (this.inputItemsType==INPUT_PROVIDER) {
				ItemProvider customPreviewerItemProvider=(ItemProvider)previewerItem;
				itemCount=customPreviewerItemProvider.size();
			}
		}
		return itemCount;
	}
	
	/**
	 * An unknown input type returns null; an out-of-range index on an array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	FileItem getItem(int index) {
		if (this.inputItemsType==INPUT_FILE_ARRAY) {
			FileItem[] fileItems=(FileItem[])previewerItem;
			return fileItems[index];
		}
		else if (this.inputItemsType==INPUT_PROVIDER) {
			ItemProvider customPreviewerItemProvider=(ItemProvider)previewerItem;
			return customPreviewerItemProvider.get(index);
		}
		return null;
	}
	
	void showCurrentItem() {
		// Captured once so the whole refresh uses a single index, even if an arrow click changes
		// currentIndex before the thread runs.
		final int index = this.currentIndex;
		leftArrowButton.setVisible(index > 0);
    	rightArrowButton.setVisible(index<getItemCount()-1);
    	titleToolBar.getItems().clear();
		
		this.currentItem=getItem(index);
		
		// Hidden first; it becomes visible only when the owning profile reports that it can delete
		// the file.
		this.revealButton.setVisible(false);
		if (this.currentItem!=null) {
			final FileItem fileItem=this.currentItem;
			AppProfile appProfile = DatabaseManager2.getInstance().getProfileForFile(fileItem);
			if (appProfile.canDelete(fileItem))
				this.revealButton.setVisible(true);;
			
			// Reveal goes in the toolbar only when the item has a location, while profile goes in
			// for every item.
			if (!AppWindow.isBlank(fileItem.getLocation()))
			    titleToolBar.getItems().add(this.revealButton);
			titleToolBar.getItems().add(this.profileButton);
			
			
			if (hasMultipleItems()) {
				// Label 222 is formatted with a 1-based position, so index 2 of 5 items gives 3
				// and 5.
				fileNameLabel.setText(fileItem.getName()+" "+String.format(DP.getLabel(222), (index+1),getItemCount()));
			}
	    	else {
	    		fileNameLabel.setText(fileItem.getName());
	    	}
				
			lastModifiedLabel.setText(DP.getLabel(224)+fileItem.getModifiedAt().toString());
			// Label 223 stays as a placeholder until the background thread posts the real size.
			sizeLabel.setText(DP.getLabel(223));
			
			previewProgressPane.setVisible(true);
			// Size and thumbnail are loaded off the FX thread
			new Thread(new Runnable() {
				public void run() {
					try {
						// Files, or items with a positive size, show their formatted byte count;
						// other items show a count taken from their location.
						if (fileItem.isFile() || fileItem.getSize()>0) {
							final String byteCountStr=FileUtils.formatSize(fileItem.getSize(),false);
							Platform.runLater(()->sizeLabel.setText(byteCountStr));
						}
						else {
							if (!AppWindow.isBlank(fileItem.getLocation())) {
								long totalFiles = FileUtils.countFiles(new File(fileItem.getLocation()));
								// One is subtracted from countFiles, and only a positive remainder
								// is shown; otherwise the label is cleared.
								final long insideFiles=totalFiles-1;
								if (insideFiles>0) {
									Platform.runLater(()->{
										sizeLabel.setText(insideFiles + DP.getString(299));
									});
								}
								else {
									Platform.runLater(()->{
										sizeLabel.setText("");
									});
								
								}
							}
							else {
								Platform.runLater(()->{
									sizeLabel.setText("");
								});
							}
						}
						
	            		AppProfile appProfile=DatabaseManager2.getInstance().getProfileForFile(fileItem);
	            		appProfile.loadThumbnail(
	            				fileItem, 
	            				null,
	            				900,
	            				900,
	            				256,
	            				256,
	            				false,
	            				true,
	            				new Callback<Image,Void>(){
									@Override	
									public Void call(Image image) {
										if (image!=null) {
											Platform.runLater(new Runnable() {
												@Override
												public void run() {
													// Comparing identity with currentItem drops a
													// thumbnail that arrives after the user has moved to
													// another item.
													if (currentItem==fileItem)
														updatePreviewImage(image);
												}});
										}
										return null;
									}
	            				});
					} catch (Throwable e) {
						e.printStackTrace();
						
					}
					
					Platform.runLater(new Runnable() {
						public void run() {
							// Only the thread of the item still on screen hides the progress pane;
							// the newer item's own thread hides it later.
							if (currentItem==fileItem)
								previewProgressPane.setVisible(false);
						}});
					
				}}).start();
			
			if(this.tagPanel!=null)
				tagPanel.showFileItems(null,new FileItem[]{fileItem});
		}		
	}
	

	public static PreviewerController create(AppWindowController appWindow, String title, Object previewerItem, int previewerType, int inputItemsType) {
		PreviewerController previewerController=new PreviewerController(appWindow,title,previewerItem,previewerType,inputItemsType);
		return previewerController;
	}
	
	public static int show(PreviewerController previewerController) {
		try {
			// selectedIndex is read as soon as openDraggableWindow returns; if opening throws, the
			// trace is printed and 0 is returned.
			AppWindow.openDraggableWindow(DP.getString(300), previewerController,previewerController.appWindow.getStage(), true, DP.getString(301), null);
			return previewerController.selectedIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Lets callers supply items by index without building an array; size is read once and cached
	 * by getItemCount.
	 */
	public interface ItemProvider {
        public int size();
		public FileItem get(int index);
	}

}
