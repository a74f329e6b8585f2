// Stand-in for PatternFormatter of microlog4android (com.google.code.microlog4android), which no
// registry serves: formats a line by its pattern, where %m is the message and %T the throwable
// (empty without one); other characters are copied as they are.
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

public class PatternFormatter {
    private String pattern = "%m";

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String format(String clientName, String message, long timestamp, Level level,
                         Object data, Throwable throwable) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char conversion = pattern.charAt(++i);
                if (conversion == 'm')
                    line.append(message);
                else if (conversion == 'T') {
                    if (throwable != null)
                        line.append(throwable);
                } else
                    line.append(c).append(conversion);
            } else
                line.append(c);
        }
        return line.toString();
    }
}
