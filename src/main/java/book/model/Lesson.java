/*
 * Wide mutable record reused for several kinds of rows: a lesson with its steps and chapters, a
 * word entry, and a phonetic lesson, each using its own group of fields. Most text fields start as
 * "", so reading them never yields null; steps, chapterList, lessonTitle, lessonSubtitle, lessonId
 * and lessonDate have no initializer and start null. Numeric fields start at 0 or -1, depending on
 * the field.
 */
package book.model;

import java.util.ArrayList;

public class Lesson {
    /**
     * Starts null, as does chapterList; create each list before adding to it.
     */
    public ArrayList<ChapterItem> steps;
    public ArrayList<Chapter> chapterList;
    public String lessonTitle;
    public String lessonSubtitle;
    public int lessonLevel;
    public String lessonId;
    public String lessonDate;
    /**
     * lessonTag, lessonFlag, lessonScore, lessonWeight and starCount start at 0, while the
     * position-like fields below start at -1.
     */
    public int lessonTag = 0;
    public int lessonFlag = 0;
    public int lessonScore = 0;
    public int lessonWeight = 0;
    public int starCount = 0;
    /**
     * lessonIndex, lessonStatus, lessonOrder and lessonPage start at -1, as do lessonStartPage,
     * lessonEndPage and lessonType, so 0 is not the unset value for these.
     */
    public int lessonIndex = -1;
    public int lessonStatus = -1;
    public int lessonOrder = -1;
    public int lessonPage = -1;
    public String lessonNote = "";
    public String lessonDesc = "";
    public String lessonPath = "";
    public String lessonKey = "";
    public String lessonBody = "";
    public String lessonSummary = "";
    public String lessonCategory = "";
    public String lessonGrade = "";
    public String lessonIcon = "";
    public String lessonToken = "";
    public String lessonAuthor = "";
    public String lessonTime = "";
    public String lessonDuration = "";
    public String lessonHint = "";
    public String lessonExtra = "";
    /**
     * Held as text, like lessonVersion, so any numeric use needs parsing first.
     */
    public String lessonSize = "";
    public String lessonPublisher = "";
    public String lessonRemark = "";
    public String lessonCode = "";
    public String lessonExtension = "";
    public String lessonMimeType = "";
    public String lessonHost = "";
    public String lessonRegion = "";
    public int lessonStartPage = -1;
    public int lessonEndPage = -1;
    public String lessonVersion = "";
    public String lessonUrl = "";
    public String lessonName = "";
    public String lessonCover = "";
    public String lessonTarget = "";
    public int lessonType = -1;
    /**
     * The word record of the word screens (wordlist3 rows, word book rows). Its texts start "" and
     * its ids 0; chapterIndex is the chapter the word's exercise screen shows.
     */
    public String word = "";
    public String meaning = "";
    public String phonetic = "";
    public String audioName = "";
    public String exampleAudio = "";
    public String videoFile = "";
    public String videoUrl = "";
    public String imageFile = "";
    public String imageUrl = "";
    public String audioNames = "";
    public String sampleAudioNames = "";
    public String exampleText = "";
    public String translations = "";
    public String antonym = "";
    public String similarText = "";
    public String collocation = "";
    public String spelling = "";
    public String forms = "";
    public String note = "";
    public String differ = "";
    public String wordGroups = "";
    public String derived = "";
    public String wordFunction = "";
    public String wordRoot = "";
    public String prefix = "";
    public String suffix = "";
    public String sourceBook = "";
    /**
     * similarId, groupId and chapterIndex have no initializer, so they start at 0.
     */
    public int similarId;
    public int groupId;
    public int chapterIndex;
    /**
     * The phonetic lesson (oneword rows): the symbol's or example word's texts, sound file and URL.
     */
    public String lessonExample = "";
    public String lessonSound = "";
    public String lessonColor = "";
    public String lessonBadge = "";
    public String lessonSource = "";
}
