/*
 * Stand-in server (see StandInServer): the users' word books, kept for the run. 72 wordbook/addword adds and
 * removes words; the word book page's call (103 getwordbook) lists them.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WordBookStore {
    /** One word in a word book: wordType 0 a textbook word (its lessonTag), 1 a dictionary word (DictionaryApi). */
    static final class Entry {
        final int wordType;
        final int wordId;
        final int bookId;
        final int unitId;

        Entry(int wordType, int wordId, int bookId, int unitId) {
            this.wordType = wordType;
            this.wordId = wordId;
            this.bookId = bookId;
            this.unitId = unitId;
        }
    }

    private static final Map<Integer, List<Entry>> BOOKS = new ConcurrentHashMap<>();

    private WordBookStore() {
    }

    /** Adds the word to the user's word book (last added last); false when it is there already. */
    static synchronized boolean add(int userId, int wordType, int wordId, int bookId, int unitId) {
        List<Entry> words = BOOKS.computeIfAbsent(userId, id -> new ArrayList<>());
        if (indexOf(words, wordType, wordId) >= 0) {
            return false;
        }
        words.add(new Entry(wordType, wordId, bookId, unitId));
        return true;
    }

    /** Takes the word out of the user's word book; false when it was not there. */
    static synchronized boolean remove(int userId, int wordType, int wordId) {
        List<Entry> words = BOOKS.getOrDefault(userId, new ArrayList<>());
        int index = indexOf(words, wordType, wordId);
        if (index < 0) {
            return false;
        }
        words.remove(index);
        return true;
    }

    /** The user's word book, a copy in the order the words were added. */
    static synchronized List<Entry> list(int userId) {
        return new ArrayList<>(BOOKS.getOrDefault(userId, new ArrayList<>()));
    }

    static synchronized void clear() {
        BOOKS.clear();
    }

    private static int indexOf(List<Entry> words, int wordType, int wordId) {
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).wordType == wordType && words.get(i).wordId == wordId) {
                return i;
            }
        }
        return -1;
    }
}
