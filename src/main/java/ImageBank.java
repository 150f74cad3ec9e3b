import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's fonts, drawn with the device's fonts. Its folder holds the file "font":
 * size, style and colour (hex), for example "8 1 ffffff".
 */
public final class ImageBank {
    private Font font = Font.getDefaultFont();
    private int color = 0;

    public ImageBank() {
    }

    public void load(String dir) {
        byte[] data = Sprites.readResource(dir + "font", 32);
        if (data == null) {
            return;
        }
        // Trimmed so a trailing line break does not end up in the colour. Fields need single
        // spaces: an empty part makes parseInt throw.
        String[] parts = Settings.split(new String(data).trim(), ' ');
        // The file gives size before style, getFont wants style before size: "8 1 ffffff" is size
        // 8, style 1, colour 0xffffff.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
        color = Integer.parseInt(parts[2], 16);
    }

    /**
     * The anchor is a Graphics anchor; VCENTER is allowed too.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font f = font();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width: text 60 px wide starts 30 px left of x.
            x -= f.stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        g.setFont(f);
        g.setColor(color);
        // The offset is done above, so the text is always drawn TOP | LEFT; Graphics.drawString
        // itself does not accept VCENTER.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int height() {
        return font().getHeight();
    }

    public int width(String text) {
        return font().stringWidth(text);
    }

    // languages that need the device's own font (FarmCanvas.standardFont false) get its default font
    private Font font() {
        return FarmCanvas.standardFont ? font : Font.getDefaultFont();
    }
}
