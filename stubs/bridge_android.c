/*
 * Stand-in for the native GUI library libbridge_android, which is not in this repository. It holds
 * no code: it only lets BridgeActivity's System.loadLibrary succeed under Robolectric.
 */
