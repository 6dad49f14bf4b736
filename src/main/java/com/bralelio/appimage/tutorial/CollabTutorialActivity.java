/*
 * Adds nothing of its own and inherits all behavior from TutorialActivity.
 */
package com.bralelio.appimage.tutorial;

public class CollabTutorialActivity extends TutorialActivity {
}
