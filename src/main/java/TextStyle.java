/*
 * One medium system font shared by the drawing code, with its line height and a wide character's
 * width.
 */
import javax.microedition.lcdui.Font;

public final class TextStyle {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int lineHeight = font.getHeight();
	public static int charWidth = font.charWidth('字');
}
