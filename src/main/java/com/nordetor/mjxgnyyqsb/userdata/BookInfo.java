package com.nordetor.mjxgnyyqsb.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordetor.mjxgnyyqsb.columns.Dictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import book.model.BookConfig;
import book.model.Chapter;
import book.model.Note;
import book.model.Reader;
import book.model.Score;
import book.model.Lesson;

/**
 * Holds the current textbook's settings, progress counters and unit list, plus four built-in units
 * that are not read from the book.
 */
public class BookInfo {
	public int curBookIndex =0;
	public int pageSize;
	public int pageIndex;
	public int unitTotal;
	public String selectHint = "请点击选择您的课本";
	public String emptyHint = "您尚未选择课本";
	public int studyIndex = 0;
	public int selectedUnitId;
	public int sortMode;

	public ArrayList<BookInfo.UnitInfo> units;

	/**
	 * Each built-in unit gets a fixed negative _id (-100 to -400) and a userType from 103 to 106.
	 * Only the find-song unit starts with freecount 1.
	 */
	public BookInfo() {
		wordBookUnit = new BookInfo.UnitInfo();
		wordBookUnit._id = -100;
		wordBookUnit.unitname = "WordBook";
		wordBookUnit.namecn = "单词本";
		wordBookUnit.fullName = "单词本";
		wordBookUnit.userType = 103;
		favoriteUnit = new BookInfo.UnitInfo();
		favoriteUnit._id = -200;
		favoriteUnit.unitname = "FavoriteSong";
		favoriteUnit.namecn = "收藏夹";
		favoriteUnit.fullName = "收藏夹";
		favoriteUnit.userType = 104;
		findSongUnit = new BookInfo.UnitInfo();
		findSongUnit._id = -300;
		findSongUnit.unitname = "FindSong";
		findSongUnit.namecn = "查找歌曲";
		findSongUnit.fullName = "查找歌曲";
		findSongUnit.userType = 105;
		findSongUnit.freecount = 1;
		exerciseUnit = new BookInfo.UnitInfo();
		exerciseUnit._id = -400;
		exerciseUnit.unitname = "ExercisesBook";
		exerciseUnit.namecn = "错题本";
		exerciseUnit.fullName = "错题本";
		exerciseUnit.userType = 106;
		gameLoaded = false;
	}

	/**保存当前的课本索引*/
	@SuppressLint("ApplySharedPref")
	static public void saveCurrentBook(Context context, int bookIndex) {
		// Uses the application context so no Activity is kept alive. commit() writes before
		// returning, which is why the lint warning is suppressed. Readers must use the same file
		// name "YSMJFiles" and key "CurBook".
		SharedPreferences.Editor editor = context.getApplicationContext()
				.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
		editor.putInt("CurBook", bookIndex);
		editor.commit();
	}

	/**
	 * Runs only when the garbage collector gets to it, so there is no timing guarantee. A null
	 * units list skips the per-unit clearing.
	 */
	@Override
	public void finalize() {
		if (units != null) {
			for (UnitInfo unit : units) {
				unit.clearData();
			}
			units.clear();
			units = null;
		}
		wordBookUnit.clearData();
		favoriteUnit.clearData();
		findSongUnit.clearData();
	}

	public int studyState = 0;
	public int reviewCount = 0;
	public int ErrCount = 0;
	public int CorrectCount = 0;
	public int WrongCount = 0;
	public int MasteredCount = 0;
	public int dailyGoal = 3;
	public String bookCode = "";
	public boolean isLoaded = false;
	public int bookVersion = 0;
	public int bookGrade = 0;
	public int bookSemester = 0;
	public int dictionaryId = 0;
	public int errorCount =0;
	public int correctCount =0;
	public int wrongCount =0;
	public int listenCount;
	public int test;
	public int masteredCount;
	public int lastSyncTime;
	public int videoCount;
	public int recordCount;
	public int lessonCount;
	public int exerciseCount;
	public String facePath = "";
	public ArrayList<UnitInfo> unitCache = null;
	public BookInfo.UnitInfo selectedUnit =null;
	/**
	 * -1 pairs with a null selectedUnit, meaning nothing is selected yet.
	 */
	public int selectedIndex =-1;
	public boolean showHints = true;
	public boolean autoPlay = true;
	public boolean enableSound = true;
	public Dictionary.WordEntry dictionary =null;

	public BookInfo.UnitInfo wordBookUnit; //单词本
	public BookInfo.UnitInfo favoriteUnit; //收藏夹
	public BookInfo.UnitInfo findSongUnit; //查找歌曲
	public BookInfo.UnitInfo exerciseUnit; //错题本

	public boolean gameLoaded;

	public static class UnitInfo {
		public int _id = 0;
		public String unitname = "";
		public String unittitle = "";
		public String namecn = "";
		public String unittext = "";
		public String photo = "";
		public String photourl = "";
		public int wordcount = 0;
		public int videocount = 0;
		public String firstclassname = "";
		public int freecount = 0;
		public int page_start = -1;
		public int page_end = -1;
		public int hassection = 0;
		public int is_word = 0;
		public int is_word2= 0;
		public int is_text= 0;
		public int is_exercise= 0;
		public int is_diandu = 0;
		public int is_diandu2 = 0;
		public int is_pz = 0;
		public int is_notes = 0;
		public int is_lesson = 0;
		public int is_video = 0;
		public int is_hb = 0;
		public int is_song = 0;
		public int is_pattern = 0;
		public int unittype = 0;
		public int donecount = 0;
		public int readscore = 0;
		public int writescore = 0;
		public int usescore = 0;
		public int level1word= 0;
		public int level2word= 0;
		public int level3word= 0;
		public String fullName = "";
		public int userType = 0;
		public ArrayList<HashMap<String, Object>> m_videolist;
		public boolean ischecked;
		public ArrayList<Lesson> m_wordlist = null;
		public ArrayList<SectionData> m_sectionlist = null;
		public int m_wordtype;

		/**
		 * Empties and then nulls only the video, word and section lists; the other lists keep
		 * their contents. Can be called repeatedly, since null lists are skipped.
		 */
		public void clearData() {
			if (m_videolist != null) {
				m_videolist.clear();
				m_videolist.trimToSize();
			}
			m_videolist = null;
			if (m_wordlist != null) {
				m_wordlist.clear();
				m_wordlist.trimToSize();
			}
			m_wordlist = null;
			if (m_sectionlist != null) {
				m_sectionlist.clear();
				m_sectionlist.trimToSize();
			}
			m_sectionlist = null;
		}
		public int _index;
		public int StudyingPage = 1;
		/**
		 * StudyingIndex starts at -1 and StudyingPage at 1, so a fresh unit has a page but no item
		 * chosen.
		 */
		public int StudyingIndex = -1;
		public int m_questionCount = 0;
		public String wordrightrate = "0.0%";
		public int wordwrongcount = 0;
		public int exerlastscore = -1;
		public String exerrightrate = "0.0%";
		public int m_Exerstate;
		public Date m_ExerStarttime;
		public ArrayList<HashMap<String, Object>> m_songlist;
		public ArrayList<HashMap<String, Object>> m_noteslist;
		public ArrayList<HashMap<String, Object>> m_classlist;
		public ArrayList<BookConfig> m_textlist;
		public ArrayList<Score> m_dttextlist;
		public ArrayList<Reader> m_dtwordlist;
		public ArrayList<Note> m_patternlist;
		public ArrayList<Chapter> m_exerlist;
		public int m_exerCount;
		public boolean dataupdated = false;
		public SectionData m_cursection;
	}
}
