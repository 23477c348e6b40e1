/*
 * Shows one page of a profile's emails, as file items, around a reference email, reading toward
 * older or newer mail. Newer and Older buttons open a fresh view anchored on the page's edge
 * email. After loading, it registers an observable list with the profile and adds arriving items
 * that fall in the shown time window. It stops adding once the count reaches a limit. The host
 * must be set before load(), and dispose() hands the list back to the profile and detaches the
 * listener.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.accountsetup.AppProfile;
import app.accountsetup.DatedName;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.EmailItem;
import app.files.AppWindowController;
import app.files.DriveItemPane;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.IconImages;
import app.files.MainView;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class EmailAttachmentsView extends BaseItemView {

	/**
	 * Scale returned by getIconScale for every item.
	 */
	public static final double SCALE = .9;

	/**
	 * Emails requested per page from the profile.
	 */
	public static final int PAGE_SIZE = 50;

	/**
	 * Count of shown items, page plus arrivals, at which the listener stops adding and enables
	 * Older.
	 */
	public static final int BATCH_LIMIT = 100;

	EmailAttachmentsProfile profile;
	
	/**
	 * Both may be rewritten by the fallback in loadEmailItems, and copy() reuses the rewritten
	 * values.
	 */
	EmailItem refItem;
	boolean moveToOldest;
	
	Object searchHandle;
	ObservableList<DatedName> recentItems;
	ListChangeListener<DatedName> recentListener;
	
	Button newerButton;
	Button olderButton;
	
	/**
	 * Set only when the batch limit is reached; Older then continues from this item instead of the
	 * page's last one.
	 */
	EmailItem lastSeenItem;
	/**
	 * Zero means unset; together these bound the received times that the listener accepts.
	 */
	long newestTime;
	long oldestTime;
	
	int addedCount;
	
	/**
	 * Shared static array returned by getPairIds for every instance.
	 */
	static int[] pairCodes = new int[] {102, 1};
	
	/**
	 * Shared by all overlay buttons; each button carries its EmailItem in userData, so one handler
	 * can open any of them.
	 */
	private EventHandler<ActionEvent> emailClickHandler = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {
			if(event.getSource() != null && event.getSource() instanceof Button) {
				Button button = (Button)event.getSource();
				Object userData = button.getUserData();
				if(userData != null && userData instanceof EmailItem) {
					EmailItem eaEmailItem = (EmailItem)button.getUserData();
					getFileItemsView().getFileCollectionController().openFileItem(eaEmailItem);
				}
			}
		}
	};
	
	public EmailAttachmentsView(EmailAttachmentsProfile emailAttachmentsProfile, EmailItem refEmailItem,
			boolean moveToOldest) {
		super(TYPE_8);

		this.profile = emailAttachmentsProfile;
		this.refItem = refEmailItem;
		this.moveToOldest = moveToOldest;
		
		newerButton = new Button(DP.passThrough(" Newer "));
		olderButton = new Button(DP.passThrough(" Older "));
		
		newerButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		olderButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		
		newerButton.setContentDisplay(ContentDisplay.TOP);
		olderButton.setContentDisplay(ContentDisplay.TOP);
		
		newerButton.setGraphicTextGap(0);
		olderButton.setGraphicTextGap(0);

		newerButton.setGraphic(new ImageView(IconImages.arrowPreviousIcon));
		olderButton.setGraphic(new ImageView(IconImages.arrowNextIcon));
		
		HBox.setHgrow(newerButton, Priority.NEVER);
		HBox.setHgrow(olderButton, Priority.NEVER);
		
		// Both stay disabled until loadEmailItems decides which directions are available.
		newerButton.setDisable(true);
		olderButton.setDisable(true);
	}

	public EmailItem[] loadEmailItems() {
		
		super.load();
		
		// Throws NullPointerException if setFileItemsView was not called first.
		AppWindowController appWindow = getFileItemsView().getDisplaySettings();

		boolean alsoIncludeDeleted = appWindow.isExtraInfoShown();
		boolean includeThisMail = false;
		
		// Element 0 is the email array and element 1 a Boolean telling whether more exist in that
		// direction.
		Object[] rets = profile.getNearbyEmails(refItem, PAGE_SIZE, includeThisMail, moveToOldest, alsoIncludeDeleted);

		//the emails, and whether more of them exist
		EmailItem[] emailItems = (EmailItem [])rets[0];
		boolean moreItemsExists = (Boolean)rets[1];
		
		//Go to the beginning or the end
		if(!moveToOldest && emailItems.length < PAGE_SIZE) {
			refItem = null;
			moveToOldest = true;
			
			rets = profile.getNearbyEmails(refItem, PAGE_SIZE, false, moveToOldest, alsoIncludeDeleted);
			emailItems = (EmailItem [])rets[0];
			moreItemsExists = (Boolean)rets[1];
		}
		
		recentItems = FXCollections.observableArrayList();
		
		recentListener 
		= new ListChangeListener<DatedName>() {
			@Override
			public void onChanged(Change<? extends DatedName> change) {
				
				// Reads the field once; after dispose() it is null, and the listener does nothing.
				ObservableList<DatedName> items = recentItems;
				if(items == null) {
					return;
				}
				
				synchronized (items) {
					if(items.size() > 0) {
						for(DatedName dated:items) {
							//skip items outside the shown time range
							if(dated.getTime() > newestTime 
									|| dated.getTime() < oldestTime) {
								continue;
							}
							//check currently showing
							if(!getFileItemsView().isShowing(getShowingID())) {
								continue;
							}
							String uniqueId = dated.getItem();
							// Items that the profile cannot resolve are skipped and do not count
							// toward the limit.
							FileItem item = profile.getFileItemByPath(uniqueId, 286331153);
							if(item == null) {
								continue;
							}
							
							getFileItemsView().addItems(getShowingID(), new FileItem[] {item});
							
							addedCount++;
							
							// Example: a full page sets addedCount to 50, so the 50th accepted
							// arrival reaches 100 and ends the loop.
							if((addedCount == BATCH_LIMIT)) {
								profile.restoreRecentItem(searchHandle, items);
								
								if(item instanceof EmailItem) {
									lastSeenItem = (EmailItem)item;
								}
								
								//FX Thread
								Platform.runLater(new Runnable() {
								@Override
								public void run() {
									olderButton.setDisable(false);
								}});
								break;
							}
						}
						// Clears the list after every pass, so items skipped by the window check
						// or left after the break are dropped.
						items.clear();
					}
				}
				
			}};
		
		recentItems.addListener(recentListener);
		
		// The returned handle is what restoreRecentItem needs later to give this list back.
		searchHandle = profile.takeRecentItem(recentItems);
		
		// the newest emails are shown: accept any new arrival
		if(refItem == null || (!moveToOldest && !moreItemsExists)) {
			// 1000L keeps the sum in long: 1000*3600*24*100 is 8,640,000,000 ms, or 100 days,
			// beyond int range, so any arrival passes the upper bound.
			newestTime = System.currentTimeMillis() + (1000L * 3600 * 24 * 100);
		}
		
		//Setting the new timeboundary
		if(emailItems.length>0) {
			if(newestTime == 0) {
				newestTime = emailItems[0].getReceivedTime().getTimeMillis();
			}
			
			// The lower bound is set only for a full page; a shorter page reaches the oldest mail,
			// so it stays 0.
			if(emailItems.length >= PAGE_SIZE && oldestTime == 0) {
				oldestTime = emailItems[emailItems.length-1].getReceivedTime().getTimeMillis();
			}
		}
		
		if(newestTime == 0) {
			newestTime = System.currentTimeMillis() + (1000L * 3600 * 24 * 100);
		}
		
		// Counts the page itself toward BATCH_LIMIT.
		addedCount = emailItems.length;
		
		// Reading older: Older is enabled when more exist, and Newer unless the page is anchored
		// at the newest end. Reading newer: Older is always enabled, and Newer when more exist.
		if(moveToOldest) {
			if(moreItemsExists) {
				olderButton.setDisable(false);
			}else{
				olderButton.setDisable(true);
			}
			
			if(refItem == null) {
				newerButton.setDisable(true);
			}else{
				newerButton.setDisable(false);
			}
		}else {
			olderButton.setDisable(false);
			if(moreItemsExists) {
				newerButton.setDisable(false);
			}else{
				newerButton.setDisable(true);
			}
		}
		
		final EmailItem[] emailItemsFinal = emailItems;
		
		newerButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				//the newest shown email becomes the reference of the next page
				EmailItem emailItem = null;
				// An empty page leaves the button without effect.
				if(emailItemsFinal.length > 0) {
					emailItem = emailItemsFinal[0];
					EmailAttachmentsView collectionResultsProvider = new EmailAttachmentsView(profile, emailItem, false);
					getFileItemsView().getFileCollectionController().openResults(collectionResultsProvider);
				}
			}
		});
		
		olderButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				EmailItem emailItem = null;
				// If both sources are empty, the new view gets a null reference and, per
				// loadEmailItems, starts from the newest end.
				if(lastSeenItem != null) {
					emailItem = lastSeenItem;
				}else
				if(emailItemsFinal.length > 0) {
					emailItem = emailItemsFinal[emailItemsFinal.length-1];
				}
				
				EmailAttachmentsView collectionResultsProvider = new EmailAttachmentsView(profile, emailItem, true);
				getFileItemsView().getFileCollectionController().openResults(collectionResultsProvider);
			}
		});
		
		return emailItems;
	}
	
	@Override
	public String getTitle() {
		return DP.getLabel(73)+" - "+profile.getProfileKey();
	}

	@Override
	public boolean isFileBased() {
		return true;
	}
	
	public int getLayoutType() {
		return TYPE_4;
	}

	public Node[] getRightNodes() {
		return new Node[] {newerButton, olderButton};
	}
	
	public boolean canSelectAll() {
		return false;
	}

	public boolean canDelete() {
		return false;
	}

	public boolean canRename() {
		// These permissions depend only on the app ID from the configuration; every other ID
		// refuses them.
		if(DP.getInstance().getAppConfig().getAppId() == 3) {
			return true;
		}
		return false;
	}

	public boolean canCopy() {
		if(DP.getInstance().getAppConfig().getAppId() == 3) {
			return true;
		}
		return false;
	}

	public boolean canEdit() {
		return false;
	}
	
	public boolean canPaste() {
		return false;
	}

	public boolean canDrag() {
		if(DP.getInstance().getAppConfig().getAppId() == 3) {
			return true;
		}
		return false;
	}
	
	public String getTooltip() {
		return DP.getLabel(229);
	}

	public String getSubtitle() {
		return DP.getLabel(73)+" - "+profile.getEmailAddress();
	}
	
	public DriveItemPane findDriveItem(MainView fileCollectionController) {
		
		DriveItemPane[] leftPaneDriveItems = fileCollectionController.getDriveItems();
		for(DriveItemPane leftPaneDriveItem:leftPaneDriveItems) {
			// Compares by identity: only the pane whose userData is this exact profile object
			// matches.
			if(leftPaneDriveItem.getUserData() == profile) {
				return leftPaneDriveItem;
			}
		}
		
		return null;
	}

	@Override
	public BaseItemView copy() {
		// After the fallback this copies refItem as null and moveToOldest as true, so the copy
		// reloads from the newest end.
		return new EmailAttachmentsView(profile, refItem, moveToOldest);
	}
	
	public List<Integer> getAllowedIds() {
		return EXTENDED_IDS;
	}
	
	public int[] getPairIds() {
		return pairCodes;
	}
	
	public Image getBadgeIcon(FileItem fileItem) {
		// Every item given here must be an EmailItem, or the cast throws ClassCastException.
		EmailItem eaEmailItem = (EmailItem)fileItem;
		return eaEmailItem.isDeleted() ? FileTypeIcons.TRASH_EMAIL_ICON_32 : FileTypeIcons.EMAIL_ATTACHMENT_ICON_32;
	}
	
	public double getIconScale(FileItem fileItem) {
		return SCALE;
	}
	
	public Node createOverlayNode(FileItem fileItem) {
		EmailItem eaEmailItem = (EmailItem)fileItem;
		// Example: 3 attachments give "+2" with label 210, 2 give "+1" with label 230, and 1 or
		// fewer give no overlay.
		int more = eaEmailItem.getAttachmentsCount() - 1/*don't count the email*/;
		if(more > 0) {
			Button button;
			if(more == 1) {
				button = new Button("+"+more+DP.getLabel(230));
			}else {
				button = new Button("+"+more+DP.getLabel(210));
			}
			button.setPadding(new Insets(1.2, 3.2, 1.2, 3.2));
			button.setStyle("-fx-base: #F8DB98; -fx-font-size: 11;");
			button.setUserData(eaEmailItem);
			button.setOnAction(emailClickHandler);
			StackPane.setAlignment(button, Pos.TOP_RIGHT);
			StackPane.setMargin(button, new Insets(10));
			return button;
		}
		return null;
	}
	
	public AppProfile getProfile() {
		return profile;
	}

	@Override
	public boolean isTree() {
		return false;
	}

	@Override
	public void dispose() {
		if(isFinished()) {
			return;
		}
		
		markFinished();
		
		// Null when load never ran, so there is then nothing to give back or detach.
		if(recentItems != null) {
			profile.restoreRecentItem(searchHandle, recentItems);
			
			recentItems.removeListener(recentListener);
			recentListener = null;
			
			synchronized (recentItems) {
				recentItems.clear();
			}
			
			recentItems = null;
			searchHandle = null;
		}
		
	}

	@Override
	public FileItem[] load() {
		return loadEmailItems();
	}
}
