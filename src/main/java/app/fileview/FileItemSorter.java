/*
 * Orders and groups file items for the file view. createComparator maps an arrange mode to a
 * comparator shared by sortFileItems and findInsertIndex, so a list sorted by one matches the
 * insert positions found by the other. groupFileItems and getGroupName bucket items by file type
 * or content type with the same naming rules. getSpanCount gives the column span for a view type
 * and arrange mode.
 */
package app.fileview;

import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.files.FileItem;
import app.files.FileTypeIcons;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class FileItemSorter {
    
    public static final int viewList = 1;
    public static final int viewGrid = 2;
    public static final int arrangeNone = 0;
    public static final int arrangeByName = 1;
    public static final int arrangeBySize = 2;
    public static final int arrangeByCreated = 3;
    public static final int arrangeByModified = 4;
    public static final int arrangeByFileType = 5;
    public static final int arrangeByContentType = 6;

    /**
     * Only the name, size, created and modified modes get a comparator. Any other mode, including
     * the two grouping modes, returns null, and callers take null to mean the order is left alone.
     * Descending order comes from multiplying each comparison result by -1.
     */
    private static Comparator<FileItem> createComparator(int arrangeType, boolean ascending) {
        Comparator<FileItem> comparator = null;
        
        if (arrangeType == arrangeByName) {
            
            final int multiplier = ascending ? 1 : -1;
            comparator = new Comparator() {
                public int compareItems(FileItem fileItem1, FileItem fileItem2) {
                    return multiplier * fileItem1.getName().compareTo(fileItem2.getName());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareItems((FileItem) o1, (FileItem) o2);
                }
            };        
    
        } else if (arrangeType == arrangeBySize) {
            
            final int multiplier = ascending ? 1 : -1;
            comparator = new Comparator() {
                public int compareItems(FileItem fileItem1, FileItem fileItem2) {
                    return multiplier * Long.compare(fileItem1.getSize(), fileItem2.getSize());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareItems((FileItem) o1, (FileItem) o2);
                }
            };        
                
        } else if (arrangeType == arrangeByCreated) {
            
            final int multiplier = ascending ? 1 : -1;
            comparator = new Comparator() {
                public int compareItems(FileItem fileItem1, FileItem fileItem2) {
                    return multiplier * Long.compare(fileItem1.getCreatedAt().getTimeMillis(), fileItem2.getCreatedAt().getTimeMillis());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareItems((FileItem) o1, (FileItem) o2);
                }
            };        
                
        } else if (arrangeType == arrangeByModified) {
            
            final int multiplier = ascending ? 1 : -1;
            comparator = new Comparator() {
                public int compareItems(FileItem fileItem1, FileItem fileItem2) {
                    return multiplier * Long.compare(fileItem1.getModifiedAt().getTimeMillis(), fileItem2.getModifiedAt().getTimeMillis());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareItems((FileItem) o1, (FileItem) o2);
                }
            };        
                        
        }
        
        return comparator;
    }
    
    /**
     * Sorts the given array in place and returns that same array. When the mode has no comparator,
     * the array comes back unchanged.
     */
    public static FileItem[] sortFileItems(FileItem[] fileItems, int arrangeType, boolean ascending) {
        
        Comparator<FileItem> comparator = createComparator(arrangeType, ascending);
        
        if (comparator != null) {
            Arrays.sort(fileItems, comparator);
        }
        
        return fileItems;
    }

    /**
     * Returns the position of the first existing item that does not sort before the new one, so a
     * new item goes ahead of any items equal to it. Example: ascending by size over sizes 10, 20,
     * 30, a new item of size 20 gives 1 and one of size 40 gives -1. So -1 means append at the
     * end, but it is also returned when the mode has no comparator.
     */
    public static int findInsertIndex(FileItem fileItem, List<FileItem> sortedFileItems, int arrangeType, boolean ascending) {
        
        Comparator<FileItem> comparator = createComparator(arrangeType, ascending);
        
        if (comparator != null) {
            int index = 0;
            for (FileItem sortedFileItem : sortedFileItems) {
                // The existing item is passed first, so the test asks whether it sorts at or after
                // the new item in the chosen direction.
                if (comparator.compare(sortedFileItem, fileItem) >= 0)
                    return index;
                
                index++;
            }
            
            return -1;
        }
        
        return -1;
    }
    
    /**
     * Only the file type and content type modes fill the map, and any other mode returns it empty.
     * The LinkedHashMap keeps groups in the order in which their first member appears, so a sorted
     * input gives its groups in that sorted order.
     */
    public static LinkedHashMap<String, List<FileItem>> groupFileItems(FileItem[] fileItems, int arrangeType) {
        
        LinkedHashMap<String, List<FileItem>> linkedHashMap = new LinkedHashMap<String, List<FileItem>>();
        
        if (arrangeType == arrangeByFileType) {
            
            for (FileItem fileItem : fileItems) {
            
                String fileTypeName;

                // Items that are neither files nor file packages share one group named by label
                // 251 instead of a type label.
                if (!fileItem.isFile() && !fileItem.isFilePackage())
                    fileTypeName = DP.getLabel(251);
                else {
                    int fileType = fileItem.getType();
                    fileTypeName = FileTypeIcons.getFileTypeLabel(fileType);
                }
                
                // Items whose type label is blank are left out of every group.
                if (AppWindow.isBlank(fileTypeName)) {
                    continue;
                }
                
                if (!linkedHashMap.containsKey(fileTypeName)) {
                    linkedHashMap.put(fileTypeName, new ArrayList<FileItem>());
                }

                List<FileItem> list = linkedHashMap.get(fileTypeName);
                list.add(fileItem);
            }  
            
            return linkedHashMap;
        }
           
        if (arrangeType == arrangeByContentType) {
       
            for (FileItem fileItem : fileItems) {

                ContentTypeInfo contentType = fileItem.getContentType();
                String contentTypeName = contentType.getDescription();
                
                // The unknown content type and any blank description both go to the group named by
                // label 252, so no item is dropped in this mode.
                if (contentType == ContentTypeRegistry.getInstance().getUnknownType()) 
                    contentTypeName = DP.getLabel(252);                
                
                if (AppWindow.isBlank(contentTypeName))
                    contentTypeName = DP.getLabel(252);                
                
                if (!linkedHashMap.containsKey(contentTypeName)) {
                    linkedHashMap.put(contentTypeName, new ArrayList<FileItem>());
                }

                List<FileItem> list = linkedHashMap.get(contentTypeName);
                list.add(fileItem);
            }  
            
            return linkedHashMap;
        }        
        
        return linkedHashMap;
    }
    
    /**
     * Gives the name of the group that groupFileItems would put the item in. It returns null where
     * that method would skip the item (a blank file type label) and for modes that do no grouping.
     */
    public static String getGroupName(FileItem fileItem, int arrangeType) {
        if (arrangeType == arrangeByFileType) {
            String fileTypeName;

            if (!fileItem.isFile() && !fileItem.isFilePackage())
                fileTypeName = DP.getLabel(251);
            else {
                int fileType = fileItem.getType();
                fileTypeName = FileTypeIcons.getFileTypeLabel(fileType);
            }

            if (AppWindow.isBlank(fileTypeName)) {
                return null;
            }

            return fileTypeName;
        }
           
        if (arrangeType == arrangeByContentType) {
            
            ContentTypeInfo contentType = fileItem.getContentType();
            String contentTypeName = contentType.getDescription();
                
            if (contentType == ContentTypeRegistry.getInstance().getUnknownType()) 
                contentTypeName = DP.getLabel(252);                
                
            if (AppWindow.isBlank(contentTypeName))
                contentTypeName = DP.getLabel(252);                
            
            return contentTypeName;
        }        
        
        return null;
    }
    
    /**
     * List view always spans 1. Grid view, or view value 3, spans 1 in the four sortable modes and
     * 2 in the two grouping modes. Every other combination, including arrangeNone in grid view,
     * gives 0.
     */
    public static int getSpanCount(int arrangeType, int viewType) {
        if (viewType == FileItemSorter.viewList) 
            return 1;
        
        if (viewType == FileItemSorter.viewGrid || viewType == 3) {
            if (arrangeType == FileItemSorter.arrangeByName || arrangeType == FileItemSorter.arrangeBySize 
                    || arrangeType == FileItemSorter.arrangeByCreated || arrangeType == FileItemSorter.arrangeByModified) {
                return 1;
                
            } 
            
            if (arrangeType == FileItemSorter.arrangeByFileType || arrangeType == FileItemSorter.arrangeByContentType) {
                return 2;    
            }   
        }
        
        return 0;
    }
     
}
