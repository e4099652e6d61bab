package com.nordetor.mjxgnyyqsb.userdata;

import com.nordetor.mjxgnyyqsb.columns.diandu.DianduMain;

import java.util.ArrayList;

/**
 * One section of a unit, as kept in UnitInfo.m_sectionlist. dialogdatalist starts null.
 */
public class SectionData {
	public int _id;
	public String sectionname;
	public String sectioncn;
	public int page_start;
	public int page_end;
	public String photo;
	public String photourl;
	public ArrayList<DianduMain.SpeechItem> dialogdatalist = null;
}
