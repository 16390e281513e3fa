/*
 * Maps the Parse "Report" class, in which the current user flags a ledge, and optionally a user of
 * it, with a type such as violate_tos or scam and a comment. getBaseReport fills the shared fields
 * and the access list. doReportLedge and doReportUser add the targets and save in the background.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

@ParseClassName("Report")
public class Report extends ParseObject {
  /**
   * Values for the reportedType column, passed in as typeReport.
   */
  public static final String REPORTED_TYPE_VIOLATE_TOS = "violate_tos";
  public static final String REPORTED_TYPE_SCAM = "scam";
  
  public static final String REPORTER = "reporter";
  public static final String REPORTED_LEDGE = "reportedLedge";
  public static final String REPORTED_USER = "reportedUser";
  public static final String REPORTED_TYPE = "reportedType";
  public static final String REPORTED_COMMENT = "comment";
  
  public Report() {}
  
  public Ledge getReportedLedge() {
    return (Ledge) getParseObject(REPORTED_LEDGE);
  }
  
  public static void doReportLedge(Ledge mLedge, String typeReport, String comment,SaveCallback callback) {
	  Report report =  getBaseReport(typeReport, comment);
      report.setLedgeRelate(mLedge);
      report.saveInBackground(callback);
  }
  /**
   * Stores both the reported user and the ledge the report came from, then saves.
   */
  public static void doReportUser(ParseUser mUser,Ledge mLedge, String typeReport, String comment,SaveCallback callback) {
	  Report report =  getBaseReport(typeReport, comment);
      report.setUserRepored(mUser);
      report.setLedgeRelate(mLedge);
      report.saveInBackground(callback);
  }
  
  /**
   * Everyone may read the report but public write is off. The reporter is read from
   * ParseUser.getCurrentUser when the report is built.
   */
  public static Report getBaseReport(String typeReport, String comment){
	  Report report = new Report();
      // getACL gives a copy of the default ACL, which the save sends only once it is set back
      ParseACL acl = report.getACL();
      acl.setPublicReadAccess(true);
      acl.setPublicWriteAccess(false);
      report.setACL(acl);
      report.setReporter(ParseUser.getCurrentUser());
      report.setReportType(typeReport);
      report.setComment(comment);
      return report;
  }
  public void setReporter(ParseUser mUser) {
	    put(REPORTER, mUser);
	  }
  public void setLedgeRelate(Ledge mLedger){
	  put(REPORTED_LEDGE,mLedger);
  }
  public void setUserRepored(ParseUser user){
	  put(REPORTED_USER,user);
  }
  public void setReportType(String typeReport){
	  put(REPORTED_TYPE, typeReport);
  }
  public void setComment(String commennt){
	  put(REPORTED_COMMENT, commennt);
  }

  public ParseUser getReportedUser() {
    return (ParseUser) getParseObject(REPORTED_USER);
  }

  public String getComment() {
    return getString(REPORTED_COMMENT);
  }
  
  public String getType() {
    return getString(REPORTED_TYPE);
  }
}
