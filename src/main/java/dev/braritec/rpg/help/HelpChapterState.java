/*
 * Fixed set of three states named for help chapter progress.
 */
package dev.braritec.rpg.help;

public enum HelpChapterState { LOCKED, DISCOVERED, MASTERED }
