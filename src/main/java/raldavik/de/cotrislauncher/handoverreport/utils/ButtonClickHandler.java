/*
 * Callback for a button click that receives the button's id and its category.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

public interface ButtonClickHandler {
  public void getButtonClickHandler(int btnId, String category);
}
