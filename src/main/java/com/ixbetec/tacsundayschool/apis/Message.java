/*
 * Plain holder for one chat message: sender id and name, text, date string and lesson number, all
 * public fields.
 */
package com.ixbetec.tacsundayschool.apis;

public class Message {
    public String senderName;
    public String  text;
    public String date;
    public String lessonNumber;

    public String getText(){return text; }
    String getDate(){return date;}
    String getSenderId(){return senderId; }

    public String senderId;
    String getSenderName(){return senderName;}
 }
