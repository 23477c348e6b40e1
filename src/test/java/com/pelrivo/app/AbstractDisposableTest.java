package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractDisposableTest {

	@Test
	void callbacksRunOnceInOrderAndANewListStartsAfterDispose() {
		List<String> calls = new ArrayList<>();
		AbstractDisposable disposable = new AbstractDisposable() {
		};
		disposable.dispose(); // nothing registered yet
		disposable.addProfile(() -> calls.add("first"));
		disposable.addProfile(() -> calls.add("second"));
		disposable.dispose();
		disposable.dispose();
		assertEquals(List.of("first", "second"), calls);

		disposable.addProfile(() -> calls.add("third"));
		disposable.dispose();
		assertEquals(List.of("first", "second", "third"), calls);
	}
}
