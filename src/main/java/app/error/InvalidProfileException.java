package app.error;

//invalid profile, also removed from database

public class InvalidProfileException extends Exception {
	public InvalidProfileException() {
		super("Invalid Profile And Delete From DB");
	}
}
