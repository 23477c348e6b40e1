/*
 * Gives access to file items through a single shared instance that forwards lookups to the
 * DatabaseManager2 singleton. It also offers a linear search by id over an array that is already
 * loaded. A helper turns a count of days into a start timestamp in the default time zone. The
 * instance is built lazily on the first getInstance call and reused from then on.
 */
package app.files;

import java.util.Calendar;
import java.util.Date;

public class FileItemRepository {
	
    DatabaseManager2 project;
    private static FileItemRepository instance;
    private FileItemRepository (DatabaseManager2 project)
	{
		this.project        = project;
	}
	
    public static FileItemRepository getInstance()
    {
      // The first call builds the instance and every later call returns that same object.
      if (instance == null)
      {
        instance = new FileItemRepository(DatabaseManager2.getInstance());
      }
      return instance;
    }
    
	public FileItem getFile(int profileId,long fileId) {
		// The third argument is passed through unchanged to the database manager.
		return this.project.getFileItem(profileId, fileId, 286331153);
	}
	
	public FileItem[] listChildren(int profileId,long parentFileId) {
		return null;
	}
	
	public FileItem[] listSubItems(int profileId,long parentFileId) {
		return null;
	}
	
	FileItem[] listProfileFiles(int profileId) {
		return null;
	}

	
	/**
	 * Returns the first item whose id matches, or null when none does; a null array throws
	 * NullPointerException as soon as the loop starts.
	 */
	public FileItem findById(FileItem[] fileItems,long id) {
		for(FileItem fileItem:fileItems) {
			if (fileItem.getId()==id)
				return fileItem;
		}
		return null;
	}
	
	public FileItem[] listRecursive(FileItem[] fileItems,long parentId,boolean recursive) {
		return null;
	}

    
    // Start of the day (lastdays - 1) days before today; the current time if lastdays <= 0
    long getLastDaysStartTime(int lastdays) {
        final Date maxDate=new Date();
        long maxTime=maxDate.getTime();
        long minTime=maxTime;
        if (lastdays>0) {
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(maxDate);
            // For one day the result is midnight of today: clear() zeroes all fields, and
            // set(year,month,day) puts back only the date.
            if (lastdays==1) {
                final int day=calendar.get(Calendar.DAY_OF_MONTH);
                final int month=calendar.get(Calendar.MONTH);
                final int year=calendar.get(Calendar.YEAR);
                minTime=calendar.getTimeInMillis();
                calendar.clear();
                calendar.set(year,month,day);
                minTime=calendar.getTimeInMillis();
            }
            else {
                // Steps back one day per pass and truncates on the last pass; lastdays=3 runs
                // i=1,2, so the result is midnight two days before today.
                for (int i=1;i<lastdays;i++) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    if (i==lastdays-1) {
                        final int day=calendar.get(Calendar.DAY_OF_MONTH);
                        final int month=calendar.get(Calendar.MONTH);
                        final int year=calendar.get(Calendar.YEAR);
                        minTime=calendar.getTimeInMillis();
                        calendar.clear();
                        calendar.set(year,month,day);
                        minTime=calendar.getTimeInMillis();
                    }
                }
            }
        }
        return minTime;
    }

}
