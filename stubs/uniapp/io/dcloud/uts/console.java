// Stand-in for the uni-app runtime, which can't be had: the UTS console, printing its arguments.
package io.dcloud.uts;

import java.util.Arrays;
import java.util.stream.Collectors;

public class console {
    public static void log(Object... args) {
        System.out.println(Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")));
    }
}
