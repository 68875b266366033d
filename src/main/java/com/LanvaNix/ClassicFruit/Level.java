/*
 * Five log severities, whose ordinals 0 to 4 set the level codes.
 */
package com.LanvaNix.ClassicFruit;

enum Level {
	Verbose, Debug, Info, Warn, Error;
}
