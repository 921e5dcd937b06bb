// Stand-in for the platform's text search: the members this project calls.
package dev.dorbetro.kineticcore.api.client.search;

import java.util.Locale;

/** Case-insensitive matching of search queries against prepared text. */
public final class KineticSearch {
    private KineticSearch() {
    }

    /** Prepares text to be matched. */
    public static PreparedText prepare(String text) {
        return new PreparedText(text.toLowerCase(Locale.ROOT));
    }

    /** Text ready for matching. */
    public static final class PreparedText {
        private final String text;

        private PreparedText(String text) {
            this.text = text;
        }

        /** Whether every whitespace-separated word of the query occurs in the text; a blank query matches. */
        public boolean matches(String query) {
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!text.contains(word)) return false;
            }
            return true;
        }
    }
}
