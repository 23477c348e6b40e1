package database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallbackLogTest {

	@TempDir
	Path dir;

	@Test
	void onlyErrorLevelMessagesReachTheCallback() {
		CallbackLog log = new CallbackLog(new File(dir.toFile(), "app.log").getPath(), 1, false);
		List<String> seen = new ArrayList<>();
		log.setErrorCallback(message -> {
			seen.add(message);
			return null;
		});
		log.logContext(2, "info message");
		log.logContext(1, "error message");
		log.logContext(new RuntimeException("boom"), "error with throwable", 1);
		log.logContext(new RuntimeException("quiet"), "warning with throwable", 2);
		assertEquals(List.of("error message", "error with throwable"), seen);

		log.setErrorCallback(null);
		log.logContext(1, "after reset");
		assertEquals(2, seen.size());
		log.close();
	}
}
