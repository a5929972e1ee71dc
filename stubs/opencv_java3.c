/*
 * Stand-in for OpenCV's native library libopencv_java3, for running the app on a desktop JVM
 * (Robolectric). MainActivity loads it with System.loadLibrary("opencv_java3"), but no Java code
 * of the app calls OpenCV, so the library holds nothing. The build compiles it with gcc into
 * target/native/libopencv_java3.so, which the tests' java.library.path names.
 */
