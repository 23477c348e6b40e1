/*
 * Stand-in for the second native library that com.pelrivo.dp.AppWindow loads under the name
 * DP.getString(16) gives: with the native stand-in that name is the placeholder "mm16", so the
 * build makes this empty library as libmm16.so, only so that the class loads. It holds nothing.
 */
typedef int empty_library;
