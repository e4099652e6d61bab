/*
 * Holds one answer choice's text, key, code, index and correctness flag.
 */
package book.model;

public class Answer {
    public boolean correct;
    public String answerText;
    public String answerKey;
    public String answerCode;
    public int answerIndex;
}
