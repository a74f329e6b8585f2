// Stand-in for Level of microlog4android (com.google.code.microlog4android), which no registry
// serves: only the level the app logs at.
package com.google.code.microlog4android;

public enum Level {
    DEBUG
}
