/*
 * Wraps a bound Graphics for drawing and keeps a fixed-size cache of images that are loaded lazily
 * from "/<id>.png". bind must be given the current Graphics before any drawing call, because every
 * drawing method goes straight to that field. Each image-drawing method first calls loadImage, so
 * an image is read on its first use and is skipped silently while it cannot be loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 遊戲的繪圖器: 包裝 Graphics, 並快取圖片 /0.png ... /N.png
public final class Renderer {
    /**
     * Indexed by image id. The size set at construction bounds the valid ids, and any larger id
     * throws ArrayIndexOutOfBoundsException.
     */
    private final Image[] images;
    private Graphics g;

    public Renderer(short imageCount) {
        images = new Image[imageCount];
    }

    public final void bind(Graphics graphics) {
        g = graphics;
    }

    public final void setFilter(boolean flag) {
    }

    // ---- 圖片快取 ----

    public final void loadImage(int id) {
        // Only an empty slot is loaded. A failed load leaves the slot null, so the next call tries
        // the file again.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
        }
    }

    public final void releaseImage(int id) {
        // Clearing the slot makes the next draw of this id read the file anew.
        images[id] = null;
    }

    // 只回收記憶體, 已載入的圖片保留給下一個場景
    public final void releaseAll() {
        System.gc();
    }

    // ---- 繪圖 ----

    public final void translate(int x, int y) {
        g.translate(x, y);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void resetClip() {
        // Restores the full 176 by 208 area, undoing any clip left by setClip or drawImageRegion.
        g.setClip(0, 0, 176, 208);
    }

    public final void setColor(int rgb) {
        g.setColor(rgb);
    }

    public final void setColorRgb(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // 尚未載入的圖片在第一次繪製時載入
    public final void drawImage(int id, int x, int y) {
        loadImage(id);
        if (images[id] != null) {
            g.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawImageTransformed(int id, int x, int y, int transform) {
        loadImage(id);
        if (images[id] != null) {
            // Passes the whole image from its top-left corner, so the transform applies to the
            // full picture.
            drawRegion(id, x, y, images[id].getWidth(), images[id].getHeight(), 0, 0, transform);
        }
    }

    // 裁切到 (x, y, w, h), 圖片偏移 (dx, dy) 繪製
    public final void drawImageRegion(int id, int x, int y, int w, int h, int dx, int dy) {
        loadImage(id);
        if (images[id] != null) {
            // The clip stays set after this method returns, so later drawing is limited to this
            // rectangle until resetClip or setClip is called.
            g.setClip(x, y, w, h);
            g.drawImage(images[id], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 繪製圖片 id 中 (srcX, srcY, w, h) 的區域; transform 1 = 水平鏡像
    public final void drawRegion(int id, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        loadImage(id);
        Image image = images[id];
        if (image != null) {
            // Any non-zero transform mirrors the region, so both 1 and 2 give TRANS_MIRROR.
            g.drawRegion(image, srcX, srcY, w, h, transform == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
