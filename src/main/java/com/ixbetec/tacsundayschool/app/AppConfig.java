/*
 * Holds the server base address as a public, mutable static string.
 */
package com.ixbetec.tacsundayschool.app;

public class AppConfig {

	public static String BASE_URL = "https://apis.lessons.example";
}
