package app.accountsetup;

/**
 * An item that can stay listed after it was deleted (a mail or attachment removed on the
 * server); the views show it with a trash badge and filter it by this flag.
 */
public interface DeletableItem {

	boolean isDeleted();
}
