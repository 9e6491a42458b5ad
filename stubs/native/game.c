/* Stand-in for the native game library (Cocos2d-x engine and the game's Lua scripts), which is not
 * part of this project: MainActivity's System.loadLibrary("game") loads this empty library. */
