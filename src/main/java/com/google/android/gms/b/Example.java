package com.google.android.gms.b;

import java.lang.reflect.Field;

/**
 * Does the caller's part: builds one f, then takes its arguments in order. NAME=VALUE sets word
 * NAME of f to the decimal int VALUE; j and m run that round on the same f. At the end every word
 * of f is printed as NAME=VALUE, one line each.
 */
public final class Example {
    public static void main(String[] args) throws ReflectiveOperationException {
        f state = new f();
        for (String arg : args) {
            if (arg.equals("j")) {
                new j(state).ᐧˆ(new byte[0], new byte[0]);
            } else if (arg.equals("m")) {
                new m(state).ᐧˆ(new byte[0], new byte[0]);
            } else {
                int eq = arg.indexOf('=');
                f.class.getDeclaredField(arg.substring(0, eq)).setInt(state, Integer.parseInt(arg.substring(eq + 1)));
            }
        }
        for (Field word : f.class.getDeclaredFields()) {
            System.out.println(word.getName() + "=" + word.getInt(state));
        }
    }
}
