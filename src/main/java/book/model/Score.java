/*
 * Holds a score and its maximum as doubles, with pass flag, rank and texts.
 */
package book.model;

public class Score {
    public double scoreValue;
    public double maxScore;
    public boolean passed;
    public String scoreLabel;
    public int scoreRank;
    public String scoreText;
    public String scoreNote;
}
