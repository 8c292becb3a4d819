package com.ixbetec.tacsundayschool.apis;

/**
 * One row of a lesson list: the lesson's id, number, title in the list's language and date.
 */
public class LessonItem {
    public int id;
    public String lessonNo;
    public String title;
    public String date;

    public LessonItem(int id, String lessonNo, String title, String date) {
        this.id = id;
        this.lessonNo = lessonNo;
        this.title = title;
        this.date = date;
    }
}
