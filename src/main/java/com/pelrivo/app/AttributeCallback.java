package com.pelrivo.app;

public interface AttributeCallback {

	void apply(String filePath, String attribName, String attribValue);
}
