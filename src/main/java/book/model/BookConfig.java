/*
 * Mutable record of a book's descriptive and numeric settings, made only of public fields with no
 * methods. Most strings default to "" and most numbers to 0, so those fields read as empty or zero
 * rather than null; title, subtitle, coverUrl, publisher, isbn and category have no initializer
 * and start null, and level starts at 0.
 */
package book.model;

public class BookConfig {
    public String title;
    public String subtitle;
    public String coverUrl;
    public String publisher;
    public String isbn;
    public int level;
    public String category;
    /**
     * Starts true, unlike flagged, so a new config is enabled until something clears it.
     */
    public boolean enabled = true;
    public int count = 0;
    public boolean flagged = false;
    /**
     * Starts at -1 rather than 0, so a fresh config never points at the first entry.
     */
    public int index = -1;
    public String tag = "";
    public String remark = "";
    public int pageCount = 0;
    public int lastPage = 0;
    public String hint = "";
    public String note = "";
    public String summary = "";
    public String description = "";
    public String caption = "";
    public double rating = 0;
    public double weight = 0;
    public double amount = 0;
    public double ratio = 0;
    public String label = "";
    public String author = "";
    public String editor = "";
    public int grade = 0;
    public String color = "";
    public String path = "";
    public String url = "";
    public String name = "";
    public String token = "";
    public String date = "";
    public String time = "";
    public String duration = "";
    public int size = 0;
    public String key = "";
    public String extension = "";
    public String mimeType = "";
    public String host = "";
    public String region = "";
    public int version = 0;
    public String source = "";
    public String target = "";
    public String extra = "";
    public String ownerId = "";
    public String ownerName = "";
    public int total = 0;
}
