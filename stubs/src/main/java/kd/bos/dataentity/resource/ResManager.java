package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: there are no language packs, so the text is given
 * back as written, formatted with the arguments when there are any.
 */
public class ResManager {

    /**
     * Key and project are ignored here; the platform looks the text up by them for the user's
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
