/*
 * Runs file copy and move jobs from a progress window, each job shown as a row whose controller is
 * an inner CopyFileNode holding its state. startCopyFilesWithWindow checks the target, loads a
 * row, starts the job through CopyFileNode.startCopy and then works through the sources on a
 * background thread. The copy engine reports back through reportCopyProgress, keyed by the job's
 * copyId, so the row must already be in copyItemsParent when the thread starts. Pause, stop and
 * the choice buttons set flags on the row and interrupt whichever thread is sleeping on them;
 * askUserOnError is where a worker blocks for an answer. When the last row is removed,
 * updateOverallProgress hides the window.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.fxmls.FXMLLoad;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils2;
import app.accountsetup.AppProfile;
import app.accountsetup.EmailAttachmentsProfile;

import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;

public class CopyManager {
	/**
	 * Created on first use by getInstance; worker threads and progress callbacks reach rows and
	 * overall progress through this field.
	 */
	private static CopyManager instance = null;
	
	// actions
	public static final int ACTION_COPY = 0;
	/**
	 * Move tries a rename first and falls back to copy plus delete; moves between different
	 * profiles are turned into copies by copyFileItems.
	 */
	public static final int ACTION_MOVE = 1;
	
	// stages of copy
	public static final int STAGE_START = 0;
	/**
	 * Stage codes compared against the stage argument of reportCopyProgress; only STAGE_FILE,
	 * STAGE_ERROR and STAGE_PROGRESS change behaviour there.
	 */
	public static final int STAGE_FILE = 1;
	public static final int STAGE_DONE = 2;
	public static final int STAGE_ERROR = 3;
	public static final int STAGE_PROGRESS = 4;
	public static final int STAGE_ABORT = 5;
	
	// what to copy?
	public static final int WHAT_FILE = 1;
	/**
	 * What codes compared against the what argument of reportCopyProgress.
	 */
	public static final int WHAT_ERROR = 2;
	public static final int WHAT_CANCEL = 3;
	public static final int WHAT_PROGRESS = 4;

	// user responses
	public static final int RESULT_CONTINUE = 0;
	/**
	 * RESULT_CONTINUE, RESULT_SKIP and RESULT_QUIT are the values returned to the copy engine;
	 * resolveCopyError folds RESULT_REPLACE into RESULT_CONTINUE before returning.
	 */
	public static final int RESULT_SKIP = 1;	// skip this file
	public static final int RESULT_QUIT = 2;
	public static final int RESULT_REPLACE = 100;	// back up the existing file and replace it
	public static final int RESULT_KEEP_BOTH = 101;	// keep both files by copying to a free name
	
	// user response different types:
	public static final int TYPE_CONTINUE = 0;	// continue, skip, quit
	/**
	 * The TYPE codes choose which buttons askUserOnError shows, and a remembered choice is reused
	 * only for the same type.
	 */
	public static final int TYPE_REPLACE = 1;	// replace, skip, quit
	public static final int TYPE_KEEP_BOTH = 2;	// keep both, replace, skip, quit

	/**
	 * Holds one row per running job, each row carrying its CopyFileNode as user data; access is
	 * synchronized on the child list because worker threads and the FX thread both read it.
	 */
	@FXML
	VBox copyItemsParent;
	
	public Stage stage;

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	public static CopyManager getInstance()
	{
		if (instance == null) {
			instance = new CopyManager();
		}
		
		return instance;
	}
	
	/**
	 * Building the manager loads its window at once, passing itself to AppWindow.createWindow; a
	 * failure is only logged, so later calls can find stage or copyItemsParent unset.
	 */
	public CopyManager()
	{
		loadWindow();
	}
	
    private void loadWindow() {
    	try {
        	AppWindow.createWindow(DP.getString(238), DP.getLabel(192), this, false, null);
    	} catch(Exception e) {
    		AppLogger.logException(e);
    	}
    }

    @FXML
    protected void initialize() {
    };	
	
    /**
     * Loads one job row from FXML with a fresh CopyFileNode as its controller and stores that
     * controller as the node's user data, which findCopyItemNode, removeCopyItemNode and
     * updateOverallProgress cast back; returns null if loading fails.
     */
    public Node createCopyItemNode() {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(DP.getString(240)));
			CopyFileNode copyFileNode = new CopyFileNode();
			fxmlLoader.setController(copyFileNode);
			Parent node = (Parent) fxmlLoader.load();
			
			node.setUserData(copyFileNode);
			
			return node;
		}catch(Exception e) {
			AppLogger.logException(e);
		}
		return null;
    }
    
    /**
     * Finds an unused name by adding a counter from 2 upward: if "report.pdf" exists it tries
     * "report (2).pdf", then "report (3).pdf"; a name with no extension becomes "notes (2)".
     * Returns the file unchanged when it does not exist.
     */
    private static File nextFreeFileName(File file) {   
        String base = FilenameUtils.getBaseName(file.getName());
        String extension = FilenameUtils.getExtension(file.getName());    	
    	
        int count = 1;
        while(file.exists()){
            count++;
            String newname = base + " (" + count + ")";
            if(!AppWindow.isBlank(extension)) {
                newname += "."+extension;
            }
            file=new File(file.getParent(), newname);
        }
        return file;
    }
    
    /**
     * Picks a free name for keeping an existing file aside: for "a.txt" it first tries the base
     * plus the suffix string plus ".txt", then the same with "(1)", "(2)" and so on before the
     * extension. Only the name is chosen; the caller does the rename.
     */
    private static File backupExistingFile(File file) {   
    	
    	String oldext = DP.passThrough("_omxold");
    	
        String base = FilenameUtils.getBaseName(file.getName());
        String extension = FilenameUtils.getExtension(file.getName());    	
    	
        int count = 0;
        while(file.exists()) {
            String newname = base + oldext + (count>0?("("+count+")"):"");
            if(!AppWindow.isBlank(extension)) {
                newname += "."+extension;
            }
            
            file = new File(file.getParent(), newname);
            count ++;
        }
        
        return file;
    }
    
    /**
     * Rejects a job whose target is a source itself or lies inside a source folder, comparing
     * lower-cased absolute paths. Copying "C:\Work\A" into "C:\Work\A\Sub" fails, while
     * "C:\Work\AB" passes because the prefix test requires a separator after the source path.
     * Shows an error alert for the first match.
     */
    private boolean validateNotIntoSelf(File[] fromFiles, File toFolder) {
    	
    	File tFolder = toFolder;
    	String toFolderPath = tFolder.getAbsolutePath().toLowerCase();
    	
    	for(File fromFile : fromFiles) {
    		String fromFilePath = fromFile.getAbsolutePath().toLowerCase();
    		
    		if(toFolderPath.equals(fromFilePath) || toFolderPath.startsWith(fromFilePath+File.separator)) {
    			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), 
        				String.format(DP.getLabel(58), fromFile.getName()), 
        				String.format(DP.getLabel(59), fromFile.getName()), null);
        		
    			return false;
    		}    		
    	}

    	return true;
    }
    
    /**
     * Counts regular files across all sources, walking folders recursively; missing sources add
     * nothing and a folder whose walk throws adds nothing either. Runs on the worker thread before
     * copying so the "n of total" text has a denominator.
     */
    protected void computeTotalFiles(CopyFileNode copyFileNode) {
    	long fileCount = 0L;
    	
    	for(File f : copyFileNode.sourceFiles) {
    		if(f.exists()) {
    			if(f.isFile()) {
    				fileCount ++;
    			} else {
    				try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
    					long c = walk.parallel().filter(Files::isRegularFile).count();
    					fileCount += c;
    				} catch(Exception e) {
    					AppLogger.logException(e);
    				}
    			}
    		}
    	}
    	
    	copyFileNode.totalFileCount = fileCount;
    }
        
	public boolean startCopyFiles(File[] fromFiles, File toFolder, int actionType) {
		return startCopyFilesWithWindow(fromFiles, toFolder, false, actionType);
	}
	
	/**
	 * Returns false without starting anything when the target is inside a source, the row cannot
	 * be loaded or startCopy rejects the arguments; otherwise returns true as soon as the
	 * background thread is started.
	 */
	public boolean startCopyFilesWithWindow(File[] fromFiles, File toFolder, boolean showWindow, int actionType) {

		boolean doVerifyCopy = validateNotIntoSelf(fromFiles, toFolder);
		if(!doVerifyCopy) return false;
		
		Node node = createCopyItemNode();
		if(node == null || node.getUserData() == null) {
			return false;
		}
		final CopyFileNode copyFileNode = (CopyFileNode) node.getUserData();
		
		// startCopy gives the row its copyId, which the engine's callbacks use to find this row.
		boolean success = copyFileNode.startCopy(fromFiles, toFolder, actionType);
		if(success) {
			if(showWindow) {
				showWindow();
			}
			// The row is added before the worker starts so findCopyItemNode can already resolve
			// its copyId when the first progress callback arrives.
			ObservableList<Node> nodes = copyItemsParent.getChildren();
			synchronized (nodes) {
				nodes.add(node);
			}
			
			final File descFolder = toFolder;
			final int copyAction = actionType;
			
			// Worker thread: processes each source in order, may block in askUserOnError for a
			// user choice, and at the end removes the row on the FX thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					
					boolean somethingHappened = false;
					
					// Counting happens here rather than on the caller's thread because walking
					// large folders can take time.
					computeTotalFiles(copyFileNode);
					copyFileNode.updateProgressLabel();
					
					File[] files = copyFileNode.sourceFiles;
					String descFolderPath = descFolder.getAbsolutePath().toLowerCase();
					
			    	for(File file : files) {
			    		// stopped is set by the stop and quit buttons; a file already being copied
			    		// is ended through reportCopyProgress returning RESULT_QUIT.
			    		if(copyFileNode.stopped) {
			    			break;
			    		}
			    		if(file.exists()) {
			    			
			    			File toFile = null;
			    			File oldFile = null;
			    			
			    	    	String fileName = file.getName();
			    	    	// Source and target folders are compared case-insensitively, matching
			    	    	// validateNotIntoSelf.
			    	    	String fileParent = file.getParentFile().getAbsolutePath().toLowerCase();
			    	    	
			    	    	toFile = new File(descFolder, fileName);
			    	    	
			    	    	// Dropping a file into the folder it already lives in: a copy gets a
			    	    	// numbered name such as "a (2).txt", while a move has nothing to do
			    	    	// and is skipped.
			    	    	if(descFolderPath.equals(fileParent)) {
			    	    		// same folder as desc folder.
			    	    		if(copyAction == ACTION_COPY) {
			    	        		// for copy, we create the same file name with a number in it
			        	    		toFile = nextFreeFileName(toFile);
			    	    		} 
			    	    		
			    	    		if(copyAction != ACTION_COPY) {
				    	    		// anything else into the same folder is skipped
			    	    			continue;
			    	    		}
			    	    		
			    	    	} else if(toFile.exists()) {
			    	    		// file to copy to already exists. ask user what to do
			    	    		
			    	    		String errstr = DP.getLabel(60);
			    	    		String errstr2 = String.format(DP.getLabel(61), toFile.getName());
			    	    		
			    	    		// Asks with keep-both, replace, skip and quit choices; a
			    	    		// remembered apply-to-all answer for this type is returned without
			    	    		// asking again.
			    	    		int res = resolveCopyError(copyFileNode, TYPE_KEEP_BOTH, file.getAbsolutePath(), toFile.getAbsolutePath(), 0, errstr, errstr2);

			    	    		// Replace moves the existing target aside to a backup name, so the
			    	    		// copy never overwrites it directly; the backup is only cleared
			    	    		// after a copy that returns 0.
			    	    		if(res == RESULT_CONTINUE || res == RESULT_REPLACE) {
			    	    			// rename to-file to a backup name 
			    	    		
		    	        			oldFile = backupExistingFile(toFile);
		    	        			boolean oldFileDone = DP.getInstance().getPlatform().renameFile(toFile, oldFile);
		    	        			
		    	        			try {
		    	    					Thread.sleep(1000);
		    	    				} catch (InterruptedException e) {
		    	    					e.printStackTrace();
		    	    				}
		    	        			
		    	        			// When the rename fails, oldFile is cleared so the cleanup
		    	        			// step after the copy leaves the original target alone.
		    	        			if(!oldFileDone) {
		    	        				oldFile = null;
		    	        			}
			    	    		} else if(res == RESULT_KEEP_BOTH) {
			    	    			// keep both
			    	    			toFile = nextFreeFileName(toFile);
			    	    		} else if(res == RESULT_QUIT) {
			    	    			// quit: stop processing the remaining files
			    	    			break;
			    	    		} else {
			    	    			// skip: this file is skipped
			    	    			continue;
			    	    		}
			    	    	}
			    	    	
		    	    		// user has chosen to do an action for the given file.
			    	    	copyFileNode.workerThread = null;
		    	    		
		    	    		// result keeps 0 for a successful rename, so the backup cleanup and
		    	    		// metadata step below also run for plain moves.
		    	    		int result = 0;
		    	    		// Metadata is captured before the copy or rename, because with a move
		    	    		// the source may be gone afterwards; it is applied to the target after
		    	    		// a copy that returns 0.
		    	    		Object[] metaObjs = DP.getInstance().getPlatform().captureFileMetadata(file, toFile);
			    	    	
			    	    	if(copyAction == ACTION_MOVE) {
		    	        		boolean renameToDone = DP.getInstance().getPlatform().renameFile(file, toFile);
		    	        		if(!renameToDone) {
		    	        			// move failed. copy over instead, then delete the source unless the copy was stopped
		    	        			result = DP.getInstance().copyFile(copyFileNode.copyId, file.getAbsolutePath(), toFile.getAbsolutePath());
		    	        			// The source is deleted only when the fallback copy returned 0
		    	        			// and the user has not stopped the job, so a stopped move
		    	        			// leaves the source in place.
		    	        			if(result == 0 && !copyFileNode.stopped) {
		    	        				FileUtils2.deleteFiles(new File[] {file}, false);
		    	        			}
		    	        			somethingHappened = true;
		    	        		} else {
		    	        			// moved
		    	        			somethingHappened = true;
		    	        		}
			    	    	} else {
		    	        		// copy over
		    	        		result = DP.getInstance().copyFile(copyFileNode.copyId, file.getAbsolutePath(), toFile.getAbsolutePath());
		    	    			somethingHappened = true;
		    	        	}

			    	    	// Only a result of 0 is treated as success; on any other value the
			    	    	// backup, if one exists, is left as it is.
			    	    	if(result == 0) {
			    	    		// file was copied over. now cleanup the old-file that was backed up.
			    	    		if(oldFile != null && oldFile.exists()) {
		    	        			try {
		    	    					Thread.sleep(1000);
		    	    				} catch (InterruptedException e) {
		    	    					e.printStackTrace();
		    	    				}
		    	    				
		    	    				// mark the old file for deletion
		    						if(Env.isMac()) {
		    		    				DP.getInstance().getPlatform().removeFiles(new String[] {oldFile.getAbsolutePath()});
		    						} else if(Env.isWindows()) {
		    		    				DP.getInstance().getPlatform().updateEntry(0L, false, new String[] {oldFile.getAbsolutePath()});
		    						}	    	    				
			    	    		}
			    	    		
			    	    		// Applies the metadata captured before this file's transfer to the
			    	    		// new target.
			    	    		DP.getInstance().getPlatform().moveFileMetadata(file, toFile, metaObjs);
			    	    	}
			    		}
			    	}
			    	
		    		// Setting filesStarted one past the total makes updateProgressLabel show every
		    		// file as done, e.g. total 10 gives filesStarted 11 and progress 10/10.
		    		copyFileNode.filesStarted = copyFileNode.totalFileCount + 1L;
					copyFileNode.updateProgressLabel();
					
					// Row removal and the overall refresh run on the FX thread; once the last row
					// is gone, updateOverallProgress hides the window.
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							instance.removeCopyItemNode(copyFileNode.copyId);
							instance.updateOverallProgress();
						}
					});
		    		
					// The sound plays only when at least one copy or move was tried; a job where
					// every file was skipped stays silent.
					if(somethingHappened) {
						DP.getInstance().playSound(DP.getString(243));
					}
					
				}
			}).start();
		}
		
		return success;
	}
	
	/**
	 * Clipboard state 0 means copy and 1 means move; any other state is treated as copy. The
	 * target must be an existing folder, and after a move the clipboard is emptied even when
	 * nothing was pasted.
	 */
	public void pasteClipboard(Clipboard2.ClipboardContent2 content, FileItem copyToFileItem)
	{
    	List<FileItem> fileItems = content.getFileItems();
		String copyTo = copyToFileItem.getLocation();

		if(fileItems.size() > 0 && !AppWindow.isBlank(copyTo)) {
			File copyToFile = new File(copyTo);
			
			if(copyToFile.exists() && copyToFile.isDirectory()) {
		    	// copy folder should exist and be a valid folder
				
				int actionType = ACTION_COPY;
				if(content.state == 0) {
					actionType = ACTION_COPY;
				} else if(content.state == 1) {
					actionType = ACTION_MOVE;
				} 

	    		showWindow();
				
	    		copyFileItems(fileItems.toArray(new FileItem[0]), copyToFileItem, actionType);
			}
		}
		
		if(content.state == 1) {
			Clipboard2.getInstance().setContent(null);
		}
	}
	
	/**
	 * Groups the items by the profile that owns them and starts one job per profile, returning
	 * true if any job started. Profiles that allow name edits contribute the item's existing local
	 * file; profiles that allow downloads contribute the attachment files from
	 * EmailAttachmentsProfile; other items add nothing.
	 */
	public boolean copyFileItems(FileItem[] fileItems, FileItem copyToFileItem, int actionType) {
		
		DatabaseManager2 d = DatabaseManager2.getInstance();
		AppProfile profileDest = d.getProfileForFile(copyToFileItem);
		
		Map<AppProfile, ArrayList<File>> profileFiles = new HashMap<>();
		for(FileItem f : fileItems) {
			AppProfile profile = d.getProfileForFile(f);
			ArrayList<File> files = profileFiles.get(profile);
			if(files == null) {
				files = new ArrayList<>();
				profileFiles.put(profile, files);
			}
			
			if(profile.canEditNames()) {
				String fileLoc = f.getLocation();
				if(!AppWindow.isBlank(fileLoc) && new File(fileLoc).exists()) {
					files.add(new File(fileLoc));
				}
			} else if(profile.canDownload()) {
				// The cast assumes that every profile reporting canDownload is an
				// EmailAttachmentsProfile.
				EmailAttachmentsProfile ep = (EmailAttachmentsProfile) profile;
				List<File> f2 = ep.getAttachmentFiles(f);
				files.addAll(f2);
			}
		}

		// We now have a list of profile vs local file list. Do local copy on each profile
		if(profileFiles.size() > 0) {
			boolean copied = false;
			File f = new File(copyToFileItem.getLocation());
			
			Set<Map.Entry<AppProfile, ArrayList<File>>> profileSet = profileFiles.entrySet();
			for(Map.Entry<AppProfile, ArrayList<File>> p : profileSet) {
				AppProfile profile = p.getKey();
				ArrayList<File> files = p.getValue();
				// A move stays a move only when source and destination profiles are the same
				// object; otherwise it is copied, so files in other profiles are left in place.
				int action2 = actionType;
				
				// we only do a move operation if we are doing a copy/move within the same profile.
				// If source profile is different from destination profile, we always do a copy
				if(profileDest != profile && actionType == ACTION_MOVE) {
					action2 = ACTION_COPY;
				}
				
				// startCopyFilesWithWindow is called first so every profile group is started even
				// after one has already succeeded.
				copied = startCopyFilesWithWindow(files.toArray(new File[0]), f, false, action2) || copied;
			}
			
			return copied;
		}
		
		return false;
		
	}
	
	/**
	 * Called back with a job's copyId; the value returned tells the engine to continue (0), skip
	 * or quit. An unknown copyId is ignored and gets 0. Calls can block the calling thread while
	 * paused or while waiting for the user.
	 */
	public int reportCopyProgress(int copyId, int what, int stage, String fromPath, String toPath, double bytesCopiedProgress, String bytesCopiedProgressString, int errnum, String errstr) {
	
		CopyFileNode copyFileNode = findCopyItemNode(copyId);
		if(copyFileNode != null) {

			// The worker clears workerThread before each file, so the first callback of each file
			// records the calling thread, which play and stop interrupt, and refreshes the from
			// and to labels.
			if(copyFileNode.workerThread == null) {
				// first time calling. store certain things that are needed for event handlers.
				copyFileNode.workerThread = Thread.currentThread();
				
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
			    	    File from = new File(fromPath);
			    	    File to = new File(toPath);
			
			    	    copyFileNode.fromLabel.setText(from.getName());
			    	    copyFileNode.toLabel.setText(to.getName());
			    	    copyFileNode.fromLabel.setTooltip(new Tooltip(fromPath));
			    	    copyFileNode.toLabel.setTooltip(new Tooltip(toPath));
					}
				});
			}
			
			if(copyFileNode.stopped) {
				// stopped: tell the copy to quit
				return RESULT_QUIT;
			}
			
			// Sleeps until the play or stop handler clears paused and interrupts this thread;
			// paused is checked again after each wake-up, since an interrupt alone does not resume
			// the copy.
			while(copyFileNode.paused) {
				
				// paused: wait until an interrupt resumes
				try {
					Thread.sleep(1000000);
				} catch (InterruptedException e1) {
				}
			}
			
			switch(stage) {
			default:
				break;

			// Error reports are handled before the what switch, so an error stage with errnum
			// above 0 and a message prompts for continue, skip or quit whatever the what code is.
			case STAGE_ERROR:
				if(errnum > 0 && errstr != null) {
					// error happened. Ask user for next action
		    		String errstr2 = DP.getLabel(67) + fromPath;
		    		
	    	    	return resolveCopyError(copyFileNode, TYPE_CONTINUE, fromPath, toPath, errnum, errstr, errstr2);
				}
				break;
			}
			
			switch(what) {
			case WHAT_FILE:
				switch(stage) {
				case STAGE_START:
					break;
					
				// filesStarted is the 1-based index of the file now starting, as
				// updateProgressLabel expects.
				case STAGE_FILE:
					copyFileNode.filesStarted ++;
					copyFileNode.updateProgressLabel();
					
	    	    	File to = new File(toPath);
	    	    	Platform.runLater(new Runnable() {
	    				
	    				@Override
	    				public void run() {
			    	    	copyFileNode.currentFileLabel.setText(DP.getLabel(62)+to.getName());
			    	    	copyFileNode.currentFileProgressBar.setProgress(0);
			    	    	copyFileNode.currentFileProgressLabel.setText("");
	    				}
	    			});
	    	    	
					// A target that exists at this point prompts with replace, skip and quit; a
					// replace answer is returned as 0 by resolveCopyError.
					if(new File(toPath).exists()) {
						// file to copy to already exists. ask user what to do
						
			    		errstr = DP.getLabel(63);
			    		String errstr2 = String.format(DP.getLabel(61), to.getName());
			    		
	    	    		return resolveCopyError(copyFileNode, CopyManager.TYPE_REPLACE, fromPath, toPath, errnum, errstr, errstr2);
					}
					break;
					
				case STAGE_DONE:
					break;
				}
				break;
				
			case WHAT_ERROR:
				switch(stage) {
				case STAGE_START:
					break;
					
				case STAGE_FILE:
					// Same counting and existing-target prompt as WHAT_FILE, with different label
					// texts.
					copyFileNode.filesStarted ++;
					copyFileNode.updateProgressLabel();
					
					File to = new File(toPath);
	    	    	Platform.runLater(new Runnable() {
	    				@Override
	    				public void run() {
	    					copyFileNode.currentFileLabel.setText(DP.getLabel(64)+to.getName());
	    					copyFileNode.currentFileProgressBar.setProgress(0);
	    					copyFileNode.currentFileProgressLabel.setText("");
	    				}
	    			});
					
					if(new File(toPath).exists()) {
						// file to copy to already exists. ask user what to do
						
			    		errstr = DP.getLabel(65);
			    		String errstr2 = String.format(DP.getLabel(61), to.getName());
			    		
	    	    		return resolveCopyError(copyFileNode, CopyManager.TYPE_REPLACE, fromPath, toPath, errnum, errstr, errstr2);
					}
					break;
					
				case STAGE_DONE:
					break;
				}
				break;
				
			case WHAT_PROGRESS:
				switch(stage) {
				case STAGE_START:
					break;
					
				case STAGE_PROGRESS:
					if(bytesCopiedProgressString != null) {
		    	    	Platform.runLater(new Runnable() {
		    				@Override
		    				public void run() {
		    					copyFileNode.currentFileProgressBar.setProgress(bytesCopiedProgress);
		    					copyFileNode.currentFileProgressLabel.setText(bytesCopiedProgressString);
		    				}
		    			});
		    	    	
		    	    	// Progress is reduced to tenths so the overall bar is refreshed about ten
		    	    	// times per file: 0.37 gives 3 and 0.41 gives 4, so the refresh runs only
		    	    	// at the second value.
		    	    	int currentFileProgressInt = (int)(bytesCopiedProgress * 10.0);
		    	    	if(currentFileProgressInt != copyFileNode.lastProgressInt) {
		    	    		copyFileNode.lastProgressInt = currentFileProgressInt;
		    	    		instance.updateOverallProgress();
		    	    	} else {
		    	    		copyFileNode.lastProgressInt = currentFileProgressInt;
		    	    	}
					}
					break;
				}
				break;
				
			case WHAT_CANCEL:
				switch(stage) {
				case STAGE_START:
					break;
					
				case STAGE_ABORT:
					break;
				}
				break;
				
			}
		}
		
		// continue
		return 0;
	}

	/**
	 * Returns RESULT_CONTINUE in place of RESULT_REPLACE, while the remembered userChoice keeps
	 * RESULT_REPLACE, which the worker loop also accepts.
	 */
	private int resolveCopyError(CopyFileNode copyFileNode, int optionType, String fromPath, String toPath, int errnum, String errstr1, String errstr2) {
		int res = askUserOnError(copyFileNode, optionType, fromPath, toPath, errnum, errstr1, errstr2);
		if(res == RESULT_REPLACE) {
			res = RESULT_CONTINUE;
		}
		return res;
	}
	
	/**
	 * Blocks the calling thread until a choice button answers, so it must run off the FX
	 * application thread, where the runLater setup below happens. A choice remembered with
	 * apply-to-all is returned at once when the option type matches.
	 */
	private int askUserOnError(CopyFileNode copyFileNode, int actionType, String fromPath, String toPath, int errnum, String errstr1, String errstr2) {
		
		if(copyFileNode.userChoice != -1 && copyFileNode.userChoiceType == actionType) {
			// a choice already exists
			
			return copyFileNode.userChoice;
		}
		
		// Stored so the button handlers can interrupt this thread out of its long sleep.
		copyFileNode.errorThread = Thread.currentThread();
		copyFileNode.waitingForUser = true;
		
    	Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				
				// Only the replace and keep-both prompts offer apply-to-all; continue prompts hide
				// the checkbox.
				if(actionType == CopyManager.TYPE_CONTINUE) {
					copyFileNode.errorButtons.getChildren().clear();
					copyFileNode.errorButtons.getChildren().addAll(copyFileNode.continueAction, copyFileNode.skipAction, copyFileNode.quitAction);
					copyFileNode.applyToAllCheckBox.setVisible(false);
				} else if(actionType == CopyManager.TYPE_REPLACE) {
					copyFileNode.errorButtons.getChildren().clear();
					copyFileNode.errorButtons.getChildren().addAll(copyFileNode.replaceAction, copyFileNode.skipAction, copyFileNode.quitAction);
					copyFileNode.applyToAllCheckBox.setVisible(true);
				} else if(actionType == CopyManager.TYPE_KEEP_BOTH) {
					copyFileNode.errorButtons.getChildren().clear();
					copyFileNode.errorButtons.getChildren().addAll(copyFileNode.keepBothAction, copyFileNode.replaceAction, copyFileNode.skipAction, copyFileNode.quitAction);
					copyFileNode.applyToAllCheckBox.setVisible(true);
				} else {
					copyFileNode.errorButtons.getChildren().clear();
					copyFileNode.errorButtons.getChildren().addAll(copyFileNode.continueAction, copyFileNode.skipAction, copyFileNode.quitAction);
					copyFileNode.applyToAllCheckBox.setVisible(false);
				}
				
				copyFileNode.errorPane.setVisible(true);
				
				
		    	copyFileNode.errorLabel1.setText(errstr1);
				copyFileNode.errorLabel2.setText(errstr2);

				showWindow();
				
				Toolkit.getDefaultToolkit().beep();	// at least one error. beep
			}
		});
    	
		// A button handler sets waitingForUser to false before interrupting, so the loop exits on
		// that wake-up and not on any other interrupt.
		while(copyFileNode.waitingForUser) {
			try {
				Thread.sleep(1000000);
			} catch (InterruptedException e) {
			}
		}
		
		int res = copyFileNode.userChoice;
		
		// With apply-to-all ticked the choice is remembered for this option type; otherwise it is
		// reset to -1 so the next conflict asks again.
		if(copyFileNode.applyToAllCheckBox.isSelected()) {
			// user has asked that they do not want to be asked again
			copyFileNode.userChoice = res;
			copyFileNode.userChoiceType = actionType;
		} else {
			copyFileNode.userChoice = -1;
			copyFileNode.userChoiceType = -1;
		}
		
		return res;
	}
	
	/**
	 * Linear search of the rows for a copyId; returns null once the row has been removed.
	 */
	private CopyFileNode findCopyItemNode(int copyId)
	{
		ObservableList<Node> nodes = copyItemsParent.getChildren();
		synchronized (nodes) {
			for(Node node : nodes) {
				CopyFileNode copyFileNode = (CopyFileNode)node.getUserData();
				if(copyFileNode.copyId == copyId) {
					return copyFileNode;
				}
			}
		}
		
		return null;
	}

    /**
     * Removes the first row with a matching copyId, if any; package-private and called through
     * runLater from the worker thread.
     */
    void removeCopyItemNode(int copyId)
	{
		ObservableList<Node> nodes = copyItemsParent.getChildren();
    	
		synchronized (nodes) {	
			Node n = null;
	    	for(Node node : nodes) {
				CopyFileNode copyFileNode = (CopyFileNode)node.getUserData();
				
				if(copyFileNode.copyId == copyId) {
					n = node;
					break;
				}
	    	}
	    	
	    	if(n != null) {
	    		nodes.remove(n);
	    	}
		}
	}
    
    public static class CopyFileNode {

    	/**
    	 * Shared by all rows; incremented before use, so ids start at 1 and follow the order in
    	 * which jobs start.
    	 */
    	private static int nextCopyId = 0;

    	/**
    	 * The thread that last entered reportCopyProgress; the play and stop handlers interrupt it
    	 * to wake it from a pause.
    	 */
    	Thread workerThread = null;
    	/**
    	 * The thread waiting in askUserOnError; the choice handlers interrupt it.
    	 */
    	Thread errorThread = null;
    	
    	/**
    	 * totalFileCount comes from computeTotalFiles; filesStarted is the 1-based index of the
    	 * current file and is set one past the total when the job finishes.
    	 */
    	long totalFileCount, filesStarted;
    	int copyId;
    	File[] sourceFiles;
    	File destFolder;
    	int copyAction;
    	/**
    	 * Set by the buttons on the FX thread and read by the worker and the copy callbacks.
    	 */
    	boolean paused, stopped;
    	
    	boolean waitingForUser;
    	/**
    	 * -1 means no remembered choice; otherwise it holds a RESULT value and userChoiceType
    	 * holds the TYPE it was given for.
    	 */
    	int userChoice = -1;
    	int userChoiceType = -1;
    	
    	/**
    	 * Current file progress in tenths, 0 to 10, summed by updateOverallProgress.
    	 */
    	int lastProgressInt;
    	
        @FXML
        AnchorPane copyPane;
        
        @FXML
        Label fromLabel;
        
        @FXML
        Label toLabel;
        
        @FXML
        ProgressBar overallProgressBar;
        
        @FXML
        Label overallProgressLabel;
        
        @FXML
        ProgressBar currentFileProgressBar;
        
        @FXML
        Label currentFileProgressLabel;
        
        @FXML
        Label currentFileLabel;

        @FXML
        Button pauseButton;
        
        @FXML
        Button playButton;
        
        @FXML
        Button stopButton;
        
        @FXML
        AnchorPane errorPane;
        
        @FXML
        Label errorLabel1;
        
        @FXML
        Label errorLabel2;
        
        @FXML
        CheckBox applyToAllCheckBox;
        
        @FXML
        HBox errorButtons;
        
        @FXML
        Button keepBothAction;
        
        @FXML
        Button replaceAction;

        @FXML
        Button continueAction;
        
        @FXML
        Button skipAction;
        
        @FXML
        Button quitAction;
        

    	/**
    	 * Returns false for a missing or empty source list or a target that is not an existing
    	 * folder; otherwise it takes the next id, resets the row's display and wires all buttons.
    	 * Must run on the FX thread, since it changes controls directly.
    	 */
    	public boolean startCopy(File[] fromFiles, File toFolder, int copyAction)
    	{
    		if(fromFiles == null || toFolder == null || fromFiles.length <=0 || !toFolder.exists() || !toFolder.isDirectory()) {
    			return false;
    		}
    		
    		sourceFiles = fromFiles;
    		destFolder = toFolder;
    		this.copyAction = copyAction;
    		
    		nextCopyId ++;
    		copyId = nextCopyId;
    	    
    		errorPane.setVisible(false);
    		
    	    fromLabel.setText(fromFiles[0].getName());
    	    toLabel.setText(toFolder.getName());
    	    fromLabel.setTooltip(new Tooltip(fromLabel.getText()));
    	    toLabel.setTooltip(new Tooltip(toLabel.getText()));
    	    
    	    // A negative value puts the bar in indeterminate mode until the first count is known.
    	    overallProgressBar.setProgress(-1);
    	    overallProgressLabel.setText(DP.getLabel(66)
    	    		+(copyAction == CopyManager.ACTION_MOVE?DP.passThrough("move"):DP.passThrough("copy"))+"...");
    	    
    	    pauseButton.setVisible(true);
    	    playButton.setVisible(false);
    	    
    	    // Pause only sets the flag; the copy thread waits on it at its next reportCopyProgress
    	    // call.
    	    pauseButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
    	    	@Override
    	    	public void handle(MouseEvent event) {
    	    		paused = true;
					pauseButton.setVisible(false);
					playButton.setVisible(true);
    	    	}
    	    });
    	    
    	    playButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
    	    	@Override
    	    	public void handle(MouseEvent event) {
    	    		paused = false;
					pauseButton.setVisible(true);
					playButton.setVisible(false);
					
			    	// If no callback has run yet there is no thread to wake; the next callback
			    	// sees paused already false.
			    	if(workerThread != null) {
			    		Platform.runLater(new Runnable() {
							
							@Override
							public void run() {
								try {
									workerThread.interrupt();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
			    	}
    	    	}
    	    });
    	    
    	    stopButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
    	    	@Override
    	    	public void handle(MouseEvent event) {
					stopped = true;
					
					// A paused job has to be woken so its callback can see stopped and return
					// RESULT_QUIT.
					if(paused) {
						paused = false;
				    	if(workerThread != null) {
				    		Platform.runLater(new Runnable() {
								
								@Override
								public void run() {
									try {
										workerThread.interrupt();
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							});
				    	}
					}
    	    	}
    	    });
    	    
    	    // Each choice handler stores its result, ends the wait in askUserOnError, hides the
    	    // prompt and interrupts the waiting thread, in that order.
    	    keepBothAction.setOnAction(new EventHandler<ActionEvent>() {
    	    	@Override
    	    	public void handle(ActionEvent event) {
    	    		userChoice = RESULT_KEEP_BOTH;
    	    		waitingForUser = false;
					errorPane.setVisible(false);
					
					try {
						errorThread.interrupt();
					}catch(Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    });

    	    replaceAction.setOnAction(new EventHandler<ActionEvent>() {
    	    	@Override
    	    	public void handle(ActionEvent event) {
    	    		userChoice = RESULT_REPLACE;
    	    		waitingForUser = false;
					errorPane.setVisible(false);
					
					try {
						errorThread.interrupt();
					}catch(Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    });

    	    continueAction.setOnAction(new EventHandler<ActionEvent>() {
    	    	@Override
    	    	public void handle(ActionEvent event) {
    	    		userChoice = RESULT_CONTINUE;
    	    		waitingForUser = false;
					errorPane.setVisible(false);
					
					try {
						errorThread.interrupt();
					}catch(Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    });

    	    skipAction.setOnAction(new EventHandler<ActionEvent>() {
    	    	@Override
    	    	public void handle(ActionEvent event) {
    	    		userChoice = RESULT_SKIP;
    	    		waitingForUser = false;
					errorPane.setVisible(false);
					
					try {
						errorThread.interrupt();
					}catch(Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    });

    	    // Besides answering the current prompt, quit also ends the job loop at the next file.
    	    quitAction.setOnAction(new EventHandler<ActionEvent>() {
    	    	@Override
    	    	public void handle(ActionEvent event) {
    	    		userChoice = RESULT_QUIT;
    	    		// quit stops the remaining files too, as the stop button does
    	    		stopped = true;
    	    		waitingForUser = false;
					errorPane.setVisible(false);
					
					try {
						errorThread.interrupt();
					}catch(Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    });

    	    return true;
    	}
    	
    	/**
    	 * Shows "n of total" for the job: with filesStarted 3 and 10 files, 2 are done, the bar
    	 * reads 0.2 and the label shows 3 of 10. Nothing changes on this row until the count and
    	 * the first file are known, but the overall bar is refreshed every time.
    	 */
    	public void updateProgressLabel() {
    		if(totalFileCount > 0 && filesStarted > 0) {

    			long filesDone = filesStarted - 1;
    			double progress = (double)filesDone / totalFileCount;

    			String text = DP.getLabel(64)+(filesDone+1)+" of "+totalFileCount;
    			
    	    	Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
		    			overallProgressBar.setProgress(progress);
		    			overallProgressLabel.setText(text);
					}
				});
    		}
			
    		instance.updateOverallProgress();
    	}
    }
    
	/**
	 * Combines all rows into one fraction, counting each file as ten tenths. Two jobs with totals
	 * 10 and 5, filesStarted 3 and 1 and tenths 5 and 0 give filesDone 4 - 1 = 3 and progress (30
	 * + 5) / 150, about 0.23.
	 */
	private void updateOverallProgress() {		
		ObservableList<Node> nodes = copyItemsParent.getChildren();
		
		int fileProgress = 0;
		int copyCount = 0;
		long totalFileCount = 0;
		long filesInProgressIndex = 0;

		synchronized (nodes) {

			for(Node node : nodes) {
				CopyFileNode copyFileNode = (CopyFileNode)node.getUserData();
				
				fileProgress += copyFileNode.lastProgressInt;
				totalFileCount += copyFileNode.totalFileCount;
				filesInProgressIndex += copyFileNode.filesStarted;
			}
			
			copyCount = nodes.size();
		}
		
		// With no rows left the window is hidden and the overall progress reset.
		if(copyCount > 0) {
			if(totalFileCount > 0 && filesInProgressIndex > 0) {
				long filesDone = filesInProgressIndex - 1;
				double progress = (double)(filesDone*10L + fileProgress)/(totalFileCount*10L);
				final String progressText = DP.getLabel(64)+(filesDone+1)+" of "+totalFileCount;
					
				setOverallProgress(progress, progressText);
			} else {
				setOverallProgress(0, null);
			}
		} else {
			// no copies left
			hideWindow();
			
			setOverallProgress(0, null);
		}
	}
	
	//progress will be between 0 and 1
	private void setOverallProgress(final double progress, final String progressText) {
		// Calls the window manager directly on the FX thread and through runLater from any other
		// thread, so it is usable from both workers and callbacks.
		if(Platform.isFxApplicationThread()) {
			AppWindowManager.getInstance().updateProgress(progress, progressText);
		} else {
			Platform.runLater(new Runnable() {
	
				@Override
				public void run() {
					AppWindowManager.getInstance().updateProgress(progress, progressText);
				}
			});
		}
	}
	
	/**
	 * Safe to call from any thread; off the FX thread the show and bring-to-front are queued with
	 * runLater.
	 */
	public void showWindow() {
		if(Platform.isFxApplicationThread()) {
	    	getStage().show();
	    	getStage().toFront();
		} else {
	    	Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
			    	getStage().show();
			    	getStage().toFront();
				}
			});
		}
	}
	
	public void hideWindow() {
		if(Platform.isFxApplicationThread()) {
	    	getStage().hide();
		} else {
	    	Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
			    	getStage().hide();
				}
			});
		}
	}

	/**
	 * True while any row is present; rows are removed only after a worker has finished all its
	 * files.
	 */
	public boolean hasActiveCopies() {
		ObservableList<Node> nodes = copyItemsParent.getChildren();
		synchronized (nodes) {
			return nodes.size() > 0;
		}
	}
}
