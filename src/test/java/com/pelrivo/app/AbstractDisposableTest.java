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
		disposable.addDisposeCallback(() -> calls.add("first"));
		disposable.addDisposeCallback(() -> calls.add("second"));
		disposable.dispose();
		disposable.dispose();
		assertEquals(List.of("first", "second"), calls);

		disposable.addDisposeCallback(() -> calls.add("third"));
		disposable.dispose();
		assertEquals(List.of("first", "second", "third"), calls);
	}
}
