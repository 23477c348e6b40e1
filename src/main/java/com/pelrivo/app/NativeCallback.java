package com.pelrivo.app;

// Marker annotation.
public @interface NativeCallback {

}
