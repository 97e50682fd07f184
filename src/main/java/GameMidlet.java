/*
 * Gates the game behind a timed trial until an unlock flag is stored. If the stored flag already
 * marks the game as unlocked, startApp opens the game directly. Otherwise it shows a form with buy
 * and trial commands, starts a polling thread and attaches the engine. commandAction only sets
 * request flags, and the polling loop acts on them before each tick. tick counts frames to end the
 * trial. Once the engine reports a non-zero status, tick writes the unlock flag and asks the user
 * to restart.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener,Runnable{
    
    public com.norbelio.pa.client.SmsSender engine;
    Display display;
    int frameCounter = 0;
    // --- 遊戲相關成員 ---
    public static int frameMillis = 0x64; // 每一幀的時間間隔 (毫秒)
    public static volatile Thread gameThread = null;
    // 提示列和命令
    Ticker ticker = new Ticker("Throne Of Destiny");
    Command exitCommand = new Command("離開", Command.EXIT, 1);
    Command buyCommand = new Command("購買", Command.SCREEN, 1);
    Command trialCommand = new Command("試玩", Command.SCREEN, 1);
    Form form = new Form("");

    boolean trialActive; // 是否處於試用狀態
    GameWorld gameCanvas;

    public static final int fps = 1000 / frameMillis;
    /**
     * At the default 100 ms per frame, fps is 10 and the trial lasts 2400 ticks, about 240
     * seconds.
     */
    public static final int trialTicks = 240 * fps; // 試用期長度 (ticks)

    //試用期文字
    StringItem message = new StringItem("","");
    boolean resetRequested;
    boolean restartRequested;


    // 繼承自 MIDlet 及 Runnable Override 的函式
    public GameMidlet() {
        engine = new com.norbelio.pa.client.SmsSender();

        form.addCommand(buyCommand);
        form.addCommand(trialCommand);

        message.setText("多謝使用Throne Of Destiny試用版。試用版只能作4分鐘試玩。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");
        form.append(message);
        form.setCommandListener(this);
    }

    public void startApp() {
    	if (isUnlocked()) {
            startGame();
            return;
        }
        display = Display.getDisplay(this);
        display.setCurrent(form);
        // A later startApp replaces gameThread, and the older loop in run ends at its next check
        // of the thread.
        gameThread = new Thread(this);
        gameThread.start();
        engine.attach(this);
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        engine.release();
        notifyDestroyed();
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getCommandType() == 7) {
            // EXIT
            destroyApp(true);
        } else if (cmd == buyCommand) {
            restartRequested = true;
        } else if (cmd == trialCommand) {
            resetRequested = true;
        }
    }

    public final void showTicker() {
        form.setTicker(ticker);
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == gameThread) {
                long frameStart = System.currentTimeMillis();
                if(restartRequested){
                    engine.reset();
                    restartRequested = false;
                }
                if (resetRequested) {
                    startGame();
                    frameCounter = 0;
                    resetRequested = false;
                }
                tick();
                long nextTick = System.currentTimeMillis() - frameStart;
                if (nextTick < frameMillis) {
                    Thread.sleep(frameMillis - nextTick);
                }
            }
        } catch (InterruptedException e) {

        }
    }

    public final void tick() {
        frameCounter++;
        // The counter restarts after every period, whether or not the trial ended. startGame also
        // zeroes it, so choosing trial again grants the full period.
        if (frameCounter > trialTicks) {
            if (trialActive && engine.getStatus() == 0) {

                trialActive = false;
                message.setText("Throne Of Destiny試用版之試用期已過。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");
                form.addCommand(exitCommand);
                form.removeCommand(trialCommand);
                display.setCurrent(form);
            }

            frameCounter = 0;
        }
        // markUnlocked sets unlockState to 99, so this block runs at most once.
        if (engine.getStatus() != 0 && unlockState == -1) {
            markUnlocked();

            message.setText("完全版已成功啟動! 請關閉程式重新開啟。");
            form.addCommand(exitCommand);
            form.removeCommand(trialCommand);
            form.removeCommand(buyCommand);
            display.setCurrent(form);
        }
        showTicker();
    }

    // ---- 遊戲畫面相關 ----
    public final void startGame() {
        frameCounter = 0;
        if (gameCanvas == null) {
            // The first call builds the canvas at scene 2 and starts its loop. Later calls reuse
            // it and switch back to scene 2.
            gameCanvas = new GameWorld(this, (byte)2, (short)0x76, (short)6);
            gameCanvas.start2();
        } else {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.switchScene((byte)2);
        }
        trialActive = true;
    }

    // ---- 試用狀態存取 (RMS) ----

    public byte unlockState;

    public final boolean isUnlocked() {
        // A missing store is created holding one locked record (-1) as record 1. A failed read
        // returns {-1} from SaveStore, which also counts as locked.
        if (SaveStore.storeExists("bb")) {
            byte[] record = SaveStore.readRecord("bb", 1);
            unlockState = record[0];
        } else {
            SaveStore.createStore("bb");
            SaveStore.addRecord2("bb", new byte[]{-1});
            unlockState = -1;
        }
        return unlockState == 99 ? true : false;
    }

    public final void markUnlocked() {
        SaveStore.setRecord2("bb", 1, new byte[]{99});
        unlockState = 99;
    }
}
