/*
 * Records a progress value and done count over a start and end page.
 */
package book.model;

public class Progress {
    public int doneCount;
    public String progressTitle;
    public int startPage;
    public String progressText;
    public int endPage;
    public String progressNote;
    public int progressValue;
}
