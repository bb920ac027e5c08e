/*
 * A one-method callback, so an anonymous class or lambda can implement it.
 */
package quadalio.com.timersplus;

/**
 * Hands a title typed in a dialog back to the screen that asked for it.
 */
interface TitleCallback {
    void onTitleEntered(String title);
}
