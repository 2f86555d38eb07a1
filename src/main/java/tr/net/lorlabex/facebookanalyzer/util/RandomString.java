/*
 * Produces random strings of a fixed length drawn from 36 symbols: the digits and the lowercase
 * ASCII letters.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import java.util.Random;

public class RandomString {
    private static final char[] ALPHANUMERIC;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        ALPHANUMERIC = tmp.toString().toCharArray();
    }

    private final Random random = new Random();

    /**
     * One buffer is shared by every nextString call on an instance, so an instance should be used
     * from one thread at a time.
     */
    private final char[] buffer;

    public RandomString(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; ++i) {
            // Each position is chosen independently and uniformly, so length 8 gives 36^8 possible
            // strings.
            buffer[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        }
        return new String(buffer);
    }
}
