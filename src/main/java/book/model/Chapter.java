/*
 * Serializable record of one chapter's texts, paging and progress, so it can be passed or stored
 * through Java serialization.
 */
package book.model;

import java.io.Serializable;

public class Chapter implements Serializable {
    public String id;
    public String chapterTitle;
    public String subtitle;
    public String number;
    public int order;
    public String chapterPath;
    public String content;
    public String summary;
    public int pageStart;
    public String notes;
    public String alias;
    public int pages;
    public int score;
    public String state;
    public boolean finished = false;
    /**
     * progress and position start at -1 and stamp at the string "-1", so a fresh chapter holds
     * none of these values.
     */
    public int progress = -1;
    public String stamp = "-1";
    public int position = -1;
    public String title;
    public boolean locked = false;
}
