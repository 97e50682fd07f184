/*
 * Base canvas that runs the game loop on its own thread and hands every callback to the scene at
 * scenes[sceneIndex], which a subclass fills in. Each loop pass calls repaint and serviceRepaints,
 * so both the updates and the drawing happen inside paint. paint, the key handlers and the pause
 * and resume calls share the canvas lock and never run at once. Drawing is shifted to centre a
 * fixed 176-by-208 area, and any margins are filled in the background colour. hideNotify pauses
 * the loop, and showNotify lets it call onResume on its own thread before the next frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
    // 遊戲運行控制
    private int frameMillis;
    private MIDlet midlet;
    protected boolean finished;
    protected boolean paused;
    protected boolean resumed;
    
    // 居中顯示設定
    private boolean centered;
    /**
     * Each paint runs 1 + extraUpdates scene updates, and the loop stretches its frame budget by
     * the same factor.
     */
    private int extraUpdates;
    private int offsetX;
    private int offsetY;
    private int backgroundColor;
    
    // 渲染引擎
    private Renderer renderer;
    
    // 場景管理
    protected byte sceneIndex;
    protected GameScene[] scenes;
    
    // 靜態資源
    private static Random random;
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public GameCanvas(MIDlet midlet, short imageCount, short maxSfxCount) {
        this.frameMillis = 100;
        this.centered = true;
        this.midlet = midlet;
        this.setFullScreenMode(true); // 設定全螢幕模式
        this.renderer = new Renderer(imageCount);
        
        // The SoundPlayer constructor stores itself in a static field, so the new object need not
        // be kept here.
        new SoundPlayer(maxSfxCount, Display.getDisplay(midlet));
    }
    
    /**
     * scenes must already be filled, since the thread's first repaint dispatches to
     * scenes[sceneIndex].
     */
    public final void start2() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    protected final synchronized void pauseScene() {
        scenes[sceneIndex].onPause();
    }
    
    protected final synchronized void resumeScene() {
        scenes[sceneIndex].onResume();
    }
    
    protected synchronized void paint(Graphics g) {
        for (int i = 0; i <= extraUpdates; i++) {
            updateScene();
        }
        
        g.setFont(font);
        renderer.bind(g);
        renderer.translate(offsetX, offsetY);
        scenes[sceneIndex].render(renderer);
        
        // 處理居中模式的背景填充
        if (offsetY > 0 || offsetX > 0) {
            renderer.translate(-offsetX, -offsetY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(backgroundColor);
        }
        
        if (offsetY > 0) {
            renderer.fillRect(0, 0, getWidth(), offsetY);
            // For height 221, offsetY is 6 and the bottom band starts at 214 with height 7. The
            // extra row covers the pixel lost when the odd difference was halved.
            renderer.fillRect(0, 208 + offsetY, getWidth(), offsetY + 1);
        }
        
        if (offsetX > 0) {
            renderer.fillRect(0, offsetY, offsetX, 208);
            renderer.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }
    
    protected synchronized void keyReleased(int keyCode) {
        scenes[sceneIndex].onKeyReleased(keyCode);
    }
    
    protected synchronized void keyPressed(int keyCode) {
        scenes[sceneIndex].onKeyPressed(keyCode);
    }
    
    protected final synchronized void updateScene() {
        scenes[sceneIndex].update();
    }
    
    // 執行緒 run 方法 (遊戲主迴圈)
    public void run() {
        while (!finished) {
            // The budget is 100 ms by default. A frame that took 30 ms is followed by a 70 ms
            // sleep, and a frame slower than the budget gets no sleep.
            int extra = frameMillis * (1 + extraUpdates);
            long start = System.currentTimeMillis();
            
            if (!paused) {
                if (resumed) {
                    resumeScene();
                    resumed = false;
                }
                repaint();
                serviceRepaints();
            }
            
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < extra) {
                try {
                    Thread.sleep(extra - elapsed);
                } catch (Exception e) { }
            }
        }
        midlet.notifyDestroyed();
    }
    
    public final Renderer getRenderer() {
        return renderer;
    }
    
    public final int getSceneIndex() {
        return sceneIndex;
    }
    
    /**
     * Returns 0 to max - 1. Zero draws are rejected, leaving 1..max before the subtraction, so max
     * 3 gives 0, 1 or 2. The generator is seeded from the clock on first use.
     */
    public static int randomInRange(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int val;
        while ((val = Math.abs(random.nextInt()) % (max + 1)) == 0) {
            // 重複直到非零
        }
        return val - 1;
    }
    
    public final void finish() {
        finished = true;
    }
    
    // Canvas 生命週期 override
    protected void hideNotify() {
        paused = true;
        pauseScene();
    }
    
    protected void showNotify() {
        // A show with no earlier hide computes the centering offsets from the current canvas size.
        // A show after a hide only flags the loop to resume the scene.
        if (paused) {
            paused = false;
            resumed = true;
        } else {
            setCentered(centered, backgroundColor);
        }
    }
    
    // 設定居中顯示
    public final void setCentered(boolean flag, int bgColor) {
        centered = flag;
        if (centered) {
            offsetX = (getWidth() - 176) >> 1;
            offsetY = (getHeight() - 208) >> 1;
            backgroundColor = bgColor;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }
}
