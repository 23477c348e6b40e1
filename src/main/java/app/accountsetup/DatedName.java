package app.accountsetup;

/**
 * A recently arrived item as put into a recent-items queue: the item's path or unique id and the
 * time it arrived (epoch milliseconds).
 */
public class DatedName {

	private final String item;
	private final long time;

	public DatedName(String item, long time) {
		this.item = item;
		this.time = time;
	}

	public String getItem() {
		return item;
	}

	public long getTime() {
		return time;
	}
}
