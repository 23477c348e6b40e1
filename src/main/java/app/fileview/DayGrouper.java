/*
 * Builds a day-by-day timeline of file items. createActions turns each item into action records,
 * groupActionsByDay buckets those records by day, and groupItemsByDay merges the buckets of all
 * items into one map of TimelineGroup lists. Both maps are TreeMaps ordered by
 * DateTimeDay.dayDescendingComparator, so key lookup and key order both go through that comparator
 * rather than equals.
 */
package app.fileview;

import app.files.FileItem;
import com.pelrivo.app.DateTimeDay;
import com.pelrivo.app.DateValue;
import com.pelrivo.dp.AppWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DayGrouper {
    
    /**
     * Each item adds at most one TimelineGroup per day, holding only that day's actions, and
     * groups within a day keep the input array order. Example: if A and B were created on the same
     * day and C has no creation date, the result has one key holding the groups for A and then B,
     * and C appears nowhere.
     */
    public static TreeMap<DateTimeDay, List<TimelineGroup>> groupItemsByDay(FileItem[] fileItems) {
        
        TreeMap<DateTimeDay, List<TimelineGroup>> retmap = new TreeMap<DateTimeDay, List<TimelineGroup>>(DateTimeDay.dayDescendingComparator());

        for (FileItem fileItem : fileItems) {

            List<ActionRecord> actions = createActions(fileItem);
                    
            TreeMap<DateTimeDay, List<ActionRecord>> sortedActionsMap = groupActionsByDay(actions);
            
            Set<Map.Entry<DateTimeDay, List<ActionRecord>>> entrySet = sortedActionsMap.entrySet();
            
            for (Map.Entry<DateTimeDay, List<ActionRecord>> entry : entrySet) {
            
                DateTimeDay dateTimeDay = entry.getKey();
                List<ActionRecord> actionsAtDayList = entry.getValue();
                
                if (!retmap.containsKey(dateTimeDay)) {
                    retmap.put(dateTimeDay, new ArrayList<TimelineGroup>());
                }
                
                List<TimelineGroup> actionsFileItems = retmap.get(dateTimeDay);
                TimelineGroup actionsFileItem = new TimelineGroup(fileItem, actionsAtDayList);
                
                actionsFileItems.add(actionsFileItem);
            }
        }

        return retmap;    
    }
    
    
    public static List<ActionRecord> createActions(FileItem fileItem) {
        
        List<ActionRecord> actions = new ArrayList<ActionRecord>();
        
        DateValue createdAt = fileItem.getCreatedAt();
        if (createdAt != null) {
            // Only the creation date yields an action, of kind 1 with no further data, so the list
            // holds zero or one records.
            ActionRecord action = new ActionRecord(1, createdAt, null, null);
            actions.add(action);
        }

        // The returned value is not used.
        AppWindow.randomDigit();
        
        return actions;
    }
    
    public static TreeMap<DateTimeDay, List<ActionRecord>> groupActionsByDay(List<ActionRecord> actions) {
        
        TreeMap<DateTimeDay, List<ActionRecord>> treeMap = new TreeMap<DateTimeDay, List<ActionRecord>>(DateTimeDay.dayDescendingComparator());
        
        for (ActionRecord action : actions) {
 
            // A new DateTimeDay is built for each record, but the map's comparator still puts
            // records from the same day into one shared list.
            DateTimeDay dateTimeDay = new DateTimeDay(action.getWhen());

            if (!treeMap.containsKey(dateTimeDay)) {
                treeMap.put(dateTimeDay, new ArrayList<ActionRecord>());
            }
            
            List<ActionRecord> actionList = treeMap.get(dateTimeDay);
            actionList.add(action);
        }
        
        return treeMap;
    }
    
}
