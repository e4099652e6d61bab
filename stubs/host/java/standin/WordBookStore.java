/*
 * Stand-in server (see StandInServer): the users' word books, kept for the run. wordbook/addword adds and removes
 * words, wordbook/getwordbook lists them (WordApi).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WordBookStore {

    /** A word of a word book: its kind (0 a textbook word, 1 a dictionary word), its id, the book it came from. */
    public static final class Entry {
        public final int wordType;
        public final int wordId;
        public final int bookId;

        Entry(int wordType, int wordId, int bookId) {
            this.wordType = wordType;
            this.wordId = wordId;
            this.bookId = bookId;
        }
    }

    private static final Map<Integer, List<Entry>> BOOKS = new ConcurrentHashMap<>();

    private WordBookStore() {
    }

    /** Adds the word to the user's word book; false when it is there already. */
    public static synchronized boolean add(int userId, int wordType, int wordId, int bookId) {
        List<Entry> words = BOOKS.computeIfAbsent(userId, id -> new ArrayList<>());
        for (Entry entry : words) {
            if (entry.wordType == wordType && entry.wordId == wordId) {
                return false;
            }
        }
        return words.add(new Entry(wordType, wordId, bookId));
    }

    /** Removes the word (of either kind) from the user's word book; false when it is not there. */
    public static synchronized boolean remove(int userId, int wordId) {
        List<Entry> words = BOOKS.get(userId);
        return words != null && words.removeIf(entry -> entry.wordId == wordId);
    }

    static synchronized void clear() {
        BOOKS.clear();
    }

    /** The user's word book, in the order the words were added. */
    public static synchronized List<Entry> list(int userId) {
        return new ArrayList<>(BOOKS.getOrDefault(userId, new ArrayList<>()));
    }
}
