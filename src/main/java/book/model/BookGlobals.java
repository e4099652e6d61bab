/*
 * Process-wide static state that any screen can read and overwrite; nothing here synchronizes
 * access or resets values, so values persist for the life of the process. The list fields lessons,
 * recentLessons, pathHistory, bookmarks, volumes, history, chapters and selectedWords start null,
 * so code must assign a list before adding to one. The int fields without an initializer, such as
 * pageCount, itemCount and currentPage, start at 0.
 */
package book.model;

import java.util.ArrayList;
import java.util.HashMap;

public class BookGlobals {
    /**
     * Starts at -1 so that no entry is selected; lessonIndex and volumeIndex start the same way.
     */
    public static int selectedIndex = -1;
    public static String bookPath = "";
    public static ArrayList<Lesson> lessons;
    /**
     * Ids and types are held as strings here, with "0" as the starting value for selectedId,
     * selectedType and currentId.
     */
    public static String selectedId = "0";
    public static String selectedType = "0";
    public static String bookTitle2 = "";
    public static String mainUserToken = "";
    public static ArrayList<Lesson> recentLessons;
    public static int mainUserId;
    public static String currentTitle = "";
    /**
     * Starts at -100, the same value as defaultPage, so the two compare equal until one of them is
     * changed.
     */
    public static int globalPage = -100;
    public static ArrayList<HashMap<String, Object>> pathHistory;
    public static int pageCount;
    public static String currentPath = "";
    public static ArrayList<Lesson> bookmarks;
    public static ArrayList<Bookmark> volumes;
    public static String currentKey = "";
    public static String currentId = "0";
    public static int itemCount;
    public static int lessonCount;
    public static int volumeCount;
    public static int bookmarkCount;
    public static int currentPage;
    public static int lessonIndex = -1;
    public static String currentName = "";
    public static int volumeIndex = -1;
    public static int lastIndex;
    public static int defaultPage = -100;
    public static int retries;
    public static int limit;
    public static int level;
    public static int offset;
    public static int minCount;
    public static int maxCount;
    public static int currentIndex;
    public static int step;
    public static String searchText = "";
    public static String keyword = "";
    public static String title = "";
    public static String status = "";
    public static String mode = "";
    public static String tag = "";
    public static String message = "";
    public static ArrayList<HashMap<String, Object>> history;
    public static ArrayList<Lesson> chapters;
    public static ArrayList<Volume> selectedWords;
}
