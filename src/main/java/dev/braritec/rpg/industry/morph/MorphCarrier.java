/*
 * Per-player accessors for the morph metadata index, current form code and retained book.
 */
package dev.braritec.rpg.industry.morph;

public interface MorphCarrier {
  int forest$morphDataIndex();
  int forest$morphForm();
  void forest$morphForm(int form);
  MorphBook.Retained forest$morphBook();
  void forest$morphBook(MorphBook.Retained book);
}
