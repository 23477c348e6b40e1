/*
 * Converts between tag arrays and the comma-wrapped id strings kept on file items, such as
 * ",3,7,", and tests, names and ranks the ids in those strings. hasTagId relies on the commas at
 * both ends to match whole ids only. tagsToStrings and tagsFromStrings carry tags as three
 * parallel arrays, and missing tags are recreated through LibraryManager. loadPreview fetches a
 * preview image by different paths on Mac and on Windows.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import app.toolkit.AppLogger;
import app.toolkit.CountUtils;
import app.ui.TaggedImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICODecoder;

public class TagUtils {

	/**
	 * Ids 3 and 7 give ",3,7,". A null or empty array leaves just the one comma, which is then
	 * replaced by the empty string.
	 */
	public static String tagIdsString(Tag[] tags) {
		String resStr = TagConstants.commaSeparator;
		if(tags !=null) {
			for(Tag tag : tags) {
				resStr += tag.getId();
				resStr += TagConstants.commaSeparator;
			}
		}
		if(resStr.equals(TagConstants.commaSeparator)) {
			resStr = "";
		}
		return resStr;
	}
	/**
	 * Uses the same format from raw ids. A null element throws when it is unboxed into int.
	 */
	public static String idsString(Integer[] tags) {
		String resStr = TagConstants.commaSeparator;
		if(tags !=null) {
			for(int tag : tags) {
				resStr += tag;
				resStr += TagConstants.commaSeparator;
			}
		}
		if(resStr.equals(TagConstants.commaSeparator)) {
			resStr = "";
		}
		return resStr;
	}
	/**
	 * ",3,7," splits into "", "3" and "7"; the blank piece is skipped, giving [3, 7]. A piece that
	 * is not an integer is printed and skipped, and blank input gives an empty array.
	 */
	public static Integer[] parseTagIds(String tagsStr) {
		ArrayList<Integer> tags = new ArrayList<Integer>();
		if(!AppWindow.isBlank(tagsStr)) {
			String[] tagsStrSplit = tagsStr.split(TagConstants.commaSeparator);
			for(String tagStr : tagsStrSplit) {
				if(!AppWindow.isBlank(tagStr)) {
					int id;
					try {
						id = Integer.parseInt(tagStr);
						tags.add(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return tags.toArray(new Integer[0]);
	}
	/**
	 * Looks up each id and keeps only user tags, so ",3,7," for tags named work and home gives
	 * "work, home". Unknown ids, system tags and bad pieces are left out, and the final ", " is
	 * trimmed.
	 */
	public static String tagNamesOf(String tagsStr) {
		String tagsNames="";
		if(!AppWindow.isBlank(tagsStr)) {
    		DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
			String[] tagsStrSplit = tagsStr.split(TagConstants.commaSeparator);
			for(int i=0; i < tagsStrSplit.length;i++) {
				String tagStr = tagsStrSplit[i];
				if(!AppWindow.isBlank(tagStr)) {
					int id;
					try {
						id = Integer.parseInt(tagStr);
						Tag tag =appDatabase.getTag(id);
						if(tag!=null && tag.getType()==Tag.TYPE_USER) {
							tagsNames += tag.getName()+", ";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(tagsNames.endsWith(", ")) {
			tagsNames = tagsNames.substring(0, tagsNames.length()-2);
		}
		return tagsNames;
	}

    /**
     * Expects rows [string ids, unique ids, names] of equal length, as tagsToStrings builds them.
     * A stored tag is reused only when its name matches ignoring case; otherwise createTag makes
     * one, and a null result is dropped. Any exception is logged and ends the loop, and the tags
     * gathered so far are returned.
     */
    public static Tag[] tagsFromStrings(String[][] allStrings) {
		ArrayList<Tag> arrayList = new ArrayList<Tag>();
		try {
			String ts[] = allStrings[0];
			if(ts.length > 0) {
				
				String tIds[] = allStrings[1];
				String tNames[] = allStrings[2];
				DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
				for (int i = 0; i < ts.length; i++) {
					String tagStringId = ts[i];
					String tagUniqueId = tIds[i];
					String tagName = tNames[i];
					
					Tag tag = appDatabase.getTagByStringId(tagStringId);
					if(tag!=null 
							&& tag.getName().equalsIgnoreCase(tagName)
							) {
						arrayList.add(tag);
					}else {
						LibraryManager appService = LibraryManager.getInstance();
						// create new tag
						tag = appService.createTag(tagName, tagStringId, tagUniqueId );
						if(tag!=null)
							arrayList.add(tag);
					}
				}
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return arrayList.toArray(new Tag[0]);
	}
	/**
	 * tags must not be null, because its length is read before the null check. An empty array
	 * gives three empty rows.
	 */
	public static String[][] tagsToStrings(Tag[] tags) {
		String tagsStringIds[] = new String[tags.length];
		String tagsUniqueIds[] = new String[tags.length];
		String tagsNames[] = new String[tags.length];

		if(tags!= null && tags.length > 0) {
			for (int i = 0; i < tags.length; i++) {
				Tag tag = tags[i];
				tagsStringIds[i] = tag.getStringId();
				tagsUniqueIds[i] = tag.getUniqueId();
				tagsNames[i] = tag.getName();
			}
		}
		return new String[][] {tagsStringIds, tagsUniqueIds, tagsNames};
	}
	
	/**
	 * Counts the items that carry each id: ",1,2," and ",2," give {1=1, 2=2}. The ids come back in
	 * the iteration order of the map that CountUtils.sortByValue returns.
	 */
	public static Integer[] popularTagIds(FileItem[] fileItems) {
		HashMap<Integer, Integer> tagsVsCounts = new HashMap<Integer, Integer>();
		for(FileItem fileItem: fileItems) {
			Integer tagIds[] = TagUtils.parseTagIds(fileItem.getTags());
			for(Integer tagId: tagIds) {
				if(!tagsVsCounts.containsKey(tagId)) {
					tagsVsCounts.put(tagId, 0);
				}
				int count = tagsVsCounts.get(tagId);
				count++;
				tagsVsCounts.put(tagId, count);
			}
		}
    	Map<Integer, Integer> tagsmap = CountUtils.sortByValue(tagsVsCounts);
    	// prepare tag list
    	return tagsmap.keySet().toArray(new Integer[0]);
	}

	/**
	 * Tag does not override equals or hashCode, so each Tag object is its own key, and two objects
	 * with the same id stay separate.
	 */
	public static Tag[] popularTags(Tag[] tags) {
		HashMap<Tag, Integer> tagsVsCounts = new HashMap<Tag, Integer>();
		for(Tag tag: tags) {
			tagsVsCounts.put(tag, tag.getUsedCount());
		}
    	Map<Tag, Integer> tagsmap = CountUtils.sortByValue(tagsVsCounts);
    	// prepare tag list
    	return tagsmap.keySet().toArray(new Tag[0]);
	}

	public static boolean hasRootTag(FileItem fileItem) {
		return hasTagId(fileItem, 0);
	}
	public static boolean hasTag(FileItem fileItem, Tag tag) {
		return hasTagId(fileItem,  tag.getId());
	}
	/**
	 * ",12," matches inside ",3,12,", but ",2," does not match inside ",12,".
	 */
	public static boolean hasTagId(FileItem fileItem, int tagId) {
		// tag ids are kept as a comma-wrapped list such as ",1,2,"
		String containstr = TagConstants.commaSeparator+tagId+TagConstants.commaSeparator;
		return (fileItem.getTags().contains(containstr)) ;
	}
	/**
	 * Gives each saved preview a distinct number to use as its file name in the data directory,
	 * counting from 0 on each run.
	 */
	static AtomicInteger fileCounter = new AtomicInteger(0);

	/**
	 * Returns null on platforms other than Mac and Windows, when no preview comes back, or when
	 * decoding fails. Any Throwable is logged and also gives null.
	 */
	public static Image loadPreview(File file, int sizeWidth
			, int sizeHeight, int ifIconCreateSizeWidth, int ifIconCreateSizeHeight, boolean asIcon, boolean imageSave) {
		try {
			String imageSavePath = null;
			
			if(imageSave) {
				synchronized (fileCounter) {
					int pfid = fileCounter.incrementAndGet();
					imageSavePath  = DP.getInstance().getAppConfig().getDataDir()+File.separator+pfid;
				}
			}
			if(Env.isMac()) {

				String imgBase64EncOrSaveImagePath = DP.getInstance().getPreview(file.getAbsolutePath(), sizeWidth, sizeHeight, ifIconCreateSizeWidth, ifIconCreateSizeHeight, asIcon, imageSavePath);
				// When a save path was given, the image is read from that file's URL; otherwise
				// the returned string is decoded as Base64 bytes.
				if(!AppWindow.isBlank( imgBase64EncOrSaveImagePath)) {
					if(!AppWindow.isBlank(imageSavePath)) {
						final String url = new File(imageSavePath).toURI().toString();
		
						TaggedImage image = new TaggedImage(file.getAbsolutePath(), url);
						return image;
					}else {
						Base64.Decoder decoder = Base64.getDecoder();
						byte bytes[] = decoder.decode(imgBase64EncOrSaveImagePath);
						final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
						final TaggedImage image = new TaggedImage(file.getAbsolutePath(), is);
						return image;
					}
				}else {
					return null;
				}
			}else if(Env.isWindows()){
				// The Windows branch always needs a save path, so one ending in .png is made here
				// if none exists.
				if(imageSavePath == null) {
					synchronized (fileCounter) {
						int pfid = fileCounter.incrementAndGet();
						imageSavePath  = DP.getInstance().getAppConfig().getDataDir()+File.separator+pfid+".png";
					}
				}
				String icoPath = DP.getInstance().getPreview(file.getAbsolutePath(), sizeWidth, sizeHeight, ifIconCreateSizeWidth, ifIconCreateSizeHeight, asIcon, imageSavePath);
				if(AppWindow.isBlank(icoPath))
				{
					return null;
				}
				File f = new File(icoPath);
				if(!f.exists()) {
					return null;
				}
				// The returned file's extension picks the decoder: .ico uses the first image, .bmp
				// goes through BMPDecoder, and any other file is loaded by URL.
				if(f.getName().endsWith(".ico")){
					
					// icon file: decode its first image
					try {
						List<BufferedImage> images = ICODecoder.read(f);
						if(images != null && images.size()>0) {
							BufferedImage bufferedImage = images.get(0);
							if(bufferedImage !=null) {
								final Image image = SwingFXUtils.toFXImage(bufferedImage, null);
					
								return image;
							}
						}
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
				else if(!f.getName().endsWith(".bmp")){				
				
					// neither icon nor bitmap: load from the file url
					final String url = f.toURI().toString();

					TaggedImage image = new TaggedImage(file.getAbsolutePath(), url);

					f.delete();
					return image;
				}
				else {

						try {
							BufferedImage bufferedImage = BMPDecoder.read(f);
							
							if(bufferedImage != null){
								final Image image = SwingFXUtils.toFXImage(bufferedImage, null);
							
								return image;
							}
						} catch (Exception e) {
							AppLogger.logException(e);
						}
					}
			}
			return null;
		}catch (Throwable e) {
			AppLogger.logException(e);
		}
		return null;
	}
}
