/*
 * Stand-in for the native library `mmocr`, which com.github.fenbelix.OtherUtils loads with
 * System.loadLibrary. Nothing calls into it, so the library is empty: it only has to exist.
 */
