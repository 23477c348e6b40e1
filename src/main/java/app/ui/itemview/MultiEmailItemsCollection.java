/*
 * Lists the emails of one attachments profile for a chosen time frame, given by a data load type,
 * month and year, and lets the user switch frames from a toolbar combo box. Each switch opens a
 * new collection through the controller, and loadEmailItems records the frame in the display
 * settings before listing, including deleted emails when the extra-info setting is on. For load
 * types 0 to 5 it also hands an observable list to the profile so emails that arrive later are
 * added to the view, and dispose gives that list back and detaches its listener. Emails with more
 * than one attachment get an overlay button that opens the email.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.DriveItemPane;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.AppWindowController;
import app.files.MainView;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import app.accountsetup.AppProfile;
import app.accountsetup.DatedName;
import app.accountsetup.EmailItem;
import app.accountsetup.EmailAttachmentsProfile;

public class MultiEmailItemsCollection extends BaseItemView {

	public static final double ITEM_SCALE = 0.90;
	/**
	 * Keys under which the last chosen time frame is stored in the display settings;
	 * loadEmailItems writes all three on every load.
	 */
	public static final String LAST_SEL_DATA_LOAD_TYPE_KEY = "EAMultiEmailItemsLastSelDataLoadType";
	public static final String LAST_SEL_MONTH_KEY ="EAMultiEmailItemsLastSelMonth";
	public static final String LAST_SEL_YEAR_KEY = "EAMultiEmailItemsLastSelYear";
	
	EmailAttachmentsProfile emailAttachmentsProfile;
	int dataLoadType;
	int month;
	int year;
	/**
	 * Opaque value from takeRecentItem that dispose passes back to restoreRecentItem.
	 */
	Object listHandle;
	/**
	 * Non-null only while a live-update registration exists; the listener and dispose both check
	 * it for null.
	 */
	ObservableList<DatedName> observedItems;
	ListChangeListener<DatedName> itemsChangeListener;
	/**
	 * A single static array shared by all instances and returned as is by getPairIds.
	 */
	static int supportedTypes[] = new int[] {
			102,
			1
	};
	
	public MultiEmailItemsCollection(EmailAttachmentsProfile emailAttachmentsProfile, int dataLoadType, int month, int year) {
		super(7);
		
		this.emailAttachmentsProfile = emailAttachmentsProfile;
		this.dataLoadType = dataLoadType;
		this.month = month;
		this.year = year;
	}
	
	public EmailItem[] loadEmailItems() {
		
		super.load();
				
		// Store the selected time frame
		AppWindowController appWindow = getFileItemsView().getDisplaySettings();
		// The frame is stored before listing, so it is kept even if listEmails throws.
		appWindow.setAttribute(LAST_SEL_DATA_LOAD_TYPE_KEY, Integer.valueOf(dataLoadType));
		appWindow.setAttribute(LAST_SEL_MONTH_KEY, Integer.valueOf(month));
		appWindow.setAttribute(LAST_SEL_YEAR_KEY, Integer.valueOf(year));
	
		boolean alsoIncludeDeleted = appWindow.isExtraInfoShown();
		EmailItem[] items = emailAttachmentsProfile.listEmails(dataLoadType, month, year, alsoIncludeDeleted);
		
		// Cater for email items that are added later
		if (dataLoadType >= 0 && 
				dataLoadType < 6) {
			// Only load types 0 to 5 get live updates; for any other type observedItems stays null
			// and dispose has nothing to release.
			observedItems = FXCollections.observableArrayList();
			itemsChangeListener = 
					new ListChangeListener<DatedName>() {
				
				@Override
				public void onChanged(Change<? extends DatedName> c) {
					// After dispose sets observedItems to null, late change events end here
					// without doing anything.
					if (observedItems == null) {
						return;
					}
					
					synchronized (observedItems) {
						
						// Clearing the list at the end fires another change event; this size check
						// turns that nested call into a no-op.
						if (observedItems.size()>0) {
	
							// Make sure that the item is part of the last load range
							long minMax[] = emailAttachmentsProfile.getLoadRange(dataLoadType);
							// An item is added only when both range bounds are positive and its
							// time lies inside them inclusively; e.g. a range of 100 to 200
							// accepts times 100 and 200 but not 201, and a zero bound drops every
							// pending item.
							if (minMax[0]>0 && minMax[1]>0) {
								for (DatedName recentItem : observedItems) {
									if (recentItem.getTime()>=minMax[0] && recentItem.getTime()<=minMax[1] &&
											getFileItemsView().isShowing(getShowingID())) {
										
										// An item whose path does not resolve is skipped, and the
										// rest of the batch is still added.
										FileItem fileItem = emailAttachmentsProfile.getFileItemByPath(recentItem.getItem(), 
												286331153);
										if (fileItem!=null) {
											getFileItemsView().addItems(getShowingID(), new FileItem[] { fileItem });
										}
									}
								}
							}
							
							// Pending items are cleared whether or not they were added, so each
							// arrival is handled only once.
							observedItems.clear();
						}
					}
				}
			};
			observedItems.addListener(itemsChangeListener);
			listHandle = emailAttachmentsProfile.takeRecentItem(observedItems);
		}
		return items;
	}
		
	@Override
	public String getTitle() {
		return DP.getLabel(73) + " - " +
			emailAttachmentsProfile.getProfileKey();
	}
	
	@Override
	public boolean isFileBased() {
			return true;
	}
	
	@Override
	public int getLayoutType() {
		return 4;
	}

	@Override
	public Node[] getLeftNodes() {
		
		Label timeFrameLabel = new Label("  "  + DP.getLabel(227));
		timeFrameLabel.setStyle("-fx-font-size: 11;");
		
		ComboBox<String> timeFrameCombo = new ComboBox<>();
		timeFrameCombo.setPromptText(DP.getLabel(228));
		timeFrameCombo.setStyle("-fx-font-size: 11; -fx-background-radius: 10;");		
		
		// Each option is an array of label, load type, month and year; the combo preselects the
		// option that matches this view's frame, falls back to the first when none matches, and
		// takes the last when several match.
		List<Object[]> optionsList = emailAttachmentsProfile.getDataLoadOptions();
		final ArrayList<String> optionLabels = new ArrayList<>();
		int pos = 0, currentPos = 0;
		for (Object[] option : optionsList) {
			String label = (String)option[0];
			optionLabels.add(label);
			if (((Integer)option[1])==dataLoadType && ((Integer)option[2])==month && ((Integer)option[3])==year) {
				currentPos = pos;
			}
			pos++;
		}
		timeFrameCombo.getItems().addAll(optionLabels);
		timeFrameCombo.getSelectionModel().select(currentPos);
		
		timeFrameCombo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				int selIndex = timeFrameCombo.getSelectionModel().getSelectedIndex();
				// The bounds check ignores an action with no selection, where the index is -1.
				if (selIndex>=0 && selIndex<optionsList.size()) {
					Object[] option = optionsList.get(selIndex);
					// The view is not reloaded in place; a new collection for the chosen frame is
					// opened through the controller.
					BaseItemView collectionResultsProvider = 
							new MultiEmailItemsCollection(emailAttachmentsProfile, (Integer)option[1], (Integer)option[2], (Integer)option[3]);
					getFileItemsView().getFileCollectionController().openResults(collectionResultsProvider);
				}			
			}
		});
		
		return new Node[] { timeFrameLabel, timeFrameCombo};
	}
	
	@Override
	public boolean canSelectAll() {
			return false;
	}
	@Override
	public boolean canDelete() {
			return false;
	}
	@Override
	public boolean canRename() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}
	@Override
	public boolean canCopy() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}
	@Override
	public boolean canEdit() {
			return false;
	}
	@Override
	public boolean canPaste() {
			return false;
	}
	@Override
	public boolean canDrag() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}

	@Override
	public String getTooltip() {
		return DP.getLabel(229);
	}

	@Override
	public String getSubtitle() {
		return DP.getLabel(73) + " - " +
			emailAttachmentsProfile.getEmailAddress();
	}
	
	// Return the drive item containing this control
	@Override
	public DriveItemPane findDriveItem(MainView fileCollectionController) {
		for (DriveItemPane item : fileCollectionController.getMailItems()) {
			if (item.getUserData()==emailAttachmentsProfile) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public BaseItemView copy() {
		return new MultiEmailItemsCollection(emailAttachmentsProfile, dataLoadType, month, year);
	}
	
	@Override
	public List<Integer> getAllowedIds() {
			return EXTENDED_IDS;
	}
	
	@Override
	public int[] getPairIds() {
		return supportedTypes;
	}

	@Override
	public javafx.scene.image.Image getBadgeIcon(FileItem fileItem) {
		EmailItem eaEmailItem = (EmailItem)fileItem;
		return eaEmailItem.isDeleted() ? FileTypeIcons.TRASH_EMAIL_ICON_32 : FileTypeIcons.EMAIL_ATTACHMENT_ICON_32;
	}
	
	@Override
	public double getIconScale(FileItem fileItem) {
		return ITEM_SCALE;
	}

	private EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			// Only buttons whose user data is an EmailItem, as set in createOverlayNode, open
			// anything.
			if (event.getSource() != null && event.getSource() instanceof Button) {
				Button button = (Button)event.getSource();
				Object dataObj = button.getUserData();
				if (dataObj!=null && dataObj instanceof EmailItem) {
					EmailItem emailItem = (EmailItem)button.getUserData();
					getFileItemsView().getFileCollectionController().openFileItem(emailItem);
				}
			}			
		}
	};
	
	
	
	@Override
	public Node createOverlayNode(FileItem fileItem) {
		EmailItem eaEmailItem = (EmailItem)fileItem;
		int attachmentsCount = eaEmailItem.getAttachmentsCount();
		// One is taken off the count, so the button shows the attachments beyond the first: 3
		// attachments give "+2" with the plural label, 2 give "+1" with the singular label, and 0
		// or 1 give no overlay (null).
		attachmentsCount--;
		if (attachmentsCount>0) {
			Button button;
			if (attachmentsCount==1) {
				button = new Button("+" + attachmentsCount + DP.getLabel(230));
			} else {
				button = new Button("+" + attachmentsCount + DP.getLabel(210));
			}
			button.setPadding(new Insets(1.2, 3.2, 1.2, 3.2)); 
			button.setStyle("-fx-base: #F8DB98; -fx-font-size: 11;");
			button.setUserData(eaEmailItem);
			button.setOnAction(actionHandler);
				
			StackPane.setAlignment(button, Pos.TOP_RIGHT);
			StackPane.setMargin(button, new Insets(10));
				
			return button;
		}		
		return null;
	}
	
	@Override
	public AppProfile getProfile() {
			return emailAttachmentsProfile;
	}
		
	@Override
	public boolean isTree() {
			return false;
	}
	
	@Override
	public void dispose() {
		if (isFinished()) {
			return;
		}		
		markFinished();
		
		if (observedItems!=null) {
			// The profile gets the list back through its handle before the listener is removed and
			// the list is cleared; the clear runs under the lock the listener uses.
			emailAttachmentsProfile.restoreRecentItem(listHandle, observedItems);

			observedItems.removeListener(itemsChangeListener);
			itemsChangeListener = null;
			
			synchronized (observedItems) {
				observedItems.clear();
			}
			observedItems = null;
			listHandle = null;
		}
	}

	@Override
	public FileItem[] load() {
			return loadEmailItems();
	}

}
