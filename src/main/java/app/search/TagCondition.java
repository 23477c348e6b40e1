/*
 * Filters file items by whether their tag string holds or lacks one tag, and turns that condition
 * into a JSON record and a platform search string. The tag string is searched as plain text, so
 * the tag id is wrapped in separators on both sides before the substring test.
 */
package app.search;

import app.accountsetup.FileSystemProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.Tag;
import app.files.TagConstants;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import app.toolkit.AppLogger;

import org.json.JSONObject;

public class TagCondition extends SearchQuery {
	/**
	 * Any mode value other than these two makes matches return false whenever the item has tags,
	 * and toString shows it the same way as an excluding condition.
	 */
	public static final int CONTAINS=0, EXCLUDES=1;
	private int mode;
	private Tag tag;
	
	public TagCondition() {
		setType(TYPE_TAG);
	}
	
	public TagCondition(int opType, Tag tag) {
		this();
		this.mode = opType;
		this.tag=tag;
	}
	
	@Override
	public String toString() {
		return DP.getString(516)+(mode==CONTAINS?DP.getString(498):DP.getString(515))+" '"+tag.toString()+"'";
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int opType) {
		this.mode = opType;
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}
	
	@Override
	public boolean matches(FileItem fileItem) {
		// This is the answer when the item has no tag string at all: an excluding condition passes
		// and a containing condition fails.
		boolean res = (mode == EXCLUDES);
		
		if(fileItem.getTags() != null) {
			// The separators on both sides stop id 1 from matching inside id 12. With separator s,
			// the tag string s3s12s does not contain s1s.
			String containStr = TagConstants.commaSeparator+tag.getId()+TagConstants.commaSeparator;
			
			if(mode == CONTAINS) {
				res = fileItem.getTags().contains(containStr);
			} else if(mode == EXCLUDES) {
				res = !fileItem.getTags().contains(containStr);
			}
		}
		
		return res;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			writeBaseJson(jsonObject);

			jsonObject.put(DP.getString(501), mode);
			// Only the tag id is written, and fromJson resolves it back to a Tag through the
			// database.
			jsonObject.put(DP.getString(517), tag.getId());
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
			readBaseJson(jsonObject);

			// A missing key leaves the current mode or tag unchanged. An exception is logged, and
			// whatever was set before it stays in place.
			if(jsonObject.has(DP.getString(501)))
				setMode(jsonObject.getInt(DP.getString(501)));
			if(jsonObject.has(DP.getString(517))) {
				Tag tag = DatabaseManager2.getInstance().getTag(jsonObject.getInt(DP.getString(517)));
				setTag(tag);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	public String buildSearchString() {
		if(Env.isMac()) {
			if(mode == CONTAINS) {
				// On Mac, wildcards on both sides let the separator-wrapped id sit anywhere in the
				// tag-ids attribute value.
				String searchStr = "*"+TagConstants.commaSeparator+tag.getStringId()+TagConstants.commaSeparator+"*";
				return FileSystemProfile.AttributeKeys.tagIdsAttribute+"=="+searchStr;
			}
		} else if(Env.isWindows()) {
			if(mode == CONTAINS) {
				String quer = DP.passThrough("System.StructuredQuery.CustomProperty.String")+
						DP.passThrough(":~=")+DP.passThrough("{{{")+
						DP.passThrough("BitQueues.OrganizerMaX.")+FileSystemProfile.AttributeKeys.tagIdsAttribute+DP.passThrough("}}}")+tag.getStringId();
				
				return quer;
			}
		}
		// Excluding conditions, and platforms other than Mac and Windows, produce null here, so
		// they add no search string.
		return null;
	}

	@Override
	public String getDbQuery() {
		if(mode == CONTAINS) {

		}
		return null;
	}
}
