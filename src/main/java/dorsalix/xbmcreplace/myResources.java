/*
 * Holds the static flag that update reads to decide unzipping is finished.
 */
package dorsalix.xbmcreplace;

public class myResources {
    public static boolean isComplete = false;
}
