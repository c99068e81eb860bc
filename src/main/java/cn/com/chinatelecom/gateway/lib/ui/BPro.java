/*
 * Mutable holder of public sizes, positions, text sizes and a visibility flag, with no logic of
 * its own.
 */
package cn.com.chinatelecom.gateway.lib.ui;

public class BPro{
    public int width;
    public int height;
    public float authTvTextSize;
    public int posX;
    public int posY;
    public int screenWidth;
    public int screenHeight;
    public int btnLength;
    public int minBtnWidth;
    public int minBtnHeight;
    public float btnTitleSize;
    public boolean isVisible;
}
