/*
 * Plays one sound at a time from bundled resources named after their index, handing each start to
 * a short-lived thread that runs the single instance. startPlay waits until the previous thread
 * has cleared busy, then records the pending index, loop flag and type. run stops the active
 * players and releases the previous MIDI and WAV players. It then creates the new player if
 * needed, prefetches it, sets looping and starts it. The sound and vibration switches persist in
 * the "GameEffect" store as records 1 and 2, and default to on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    private static boolean sfxEnabled = true;       // 音效開關
    private static boolean vibrationEnabled = true; // 震動開關
    private static Player[] players;        // 播放器
    private static int wavIndex = -1;        // WAV 索引
    private static int midiIndex = -1;       // MIDI 索引
    /**
     * pendingIndex and pendingLoop stay fixed while busy is true, because startPlay waits for busy
     * to clear before overwriting them.
     */
    private static int pendingIndex;         // 待播放索引
    private static boolean pendingLoop;      // 是否循環
    private static byte[] playerTypes;       // 播放器類型
    private static volatile boolean busy = false; // 播放執行緒是否忙碌
    private static SoundPlayer instance;     // 單一實例
    private static Display display;          // 用於震動

    // 建構子
    protected SoundPlayer(short soundCount, Display display) {
        // The arrays are allocated before loadSettings, since turning sound off there calls
        // stopAll, which walks both arrays.
        players = new Player[soundCount];
        SoundPlayer.display = display;
        playerTypes = new byte[soundCount];
        loadSettings();
        instance = this;
    }

    // 創建播放器
    private static void createPlayer(int index, byte type) {
        try {
            // Resources are "/<index>.mid" or "/<index>.wav". A missing resource or an unknown
            // type leaves the slot unchanged, and run gives up if the slot is still null.
            switch (type) {
                case 0: // MIDI
                    players[index] = Manager.createPlayer(
                        instance.getClass().getResourceAsStream("/" + index + ".mid"), 
                        "audio/midi");
                    break;
                case 1: // WAV
                    players[index] = Manager.createPlayer(
                        instance.getClass().getResourceAsStream("/" + index + ".wav"), 
                        "audio/x-wav");
                    break;
            }
        } catch (Exception e) {
            // 忽略錯誤
        }
    }

    // 停止播放器
    private static void stopPlayer(Player p) throws Exception {
        if (p != null && p.getState() != Player.CLOSED) {
            p.stop();
        }
    }

    // 釋放資源
    private static void deallocatePlayer(Player p) throws Exception {
        if (p != null && p.getState() != Player.CLOSED) {
            p.deallocate();
        }
    }

    // 播放音效
    public static synchronized void play(int index, boolean loop) {
        if (sfxEnabled) {
            // play always requests type 0, so every sound goes through the .mid branch.
            startPlay(index, loop, (byte)0); // 0 為 MIDI
        }
    }

    // 內部播放邏輯
    private static synchronized void startPlay(int index, boolean loop, byte type) {
        if (sfxEnabled) {
            try {
                // 等待前一個播放執行緒釋放
                while (busy) {
                    Thread.sleep(100L);
                }
                busy = true;
                pendingLoop = loop;
                pendingIndex = index;
                playerTypes[index] = type;
                
                new Thread(instance).start();
            } catch (Exception e) {
                // 忽略錯誤
            }
        }
    }

    // 停止單一索引
    private static void stopIndex(int index) {
        try {
            switch (playerTypes[index]) {
                case 0: // MIDI
                    // Only the index currently tracked for its type is stopped; any other index is
                    // left alone.
                    if (midiIndex == index) {
                        stopPlayer(players[midiIndex]);
                    }
                    break;
                case 1: // WAV
                    if (wavIndex == index) {
                        stopPlayer(players[wavIndex]);
                    }
                    break;
            }
        } catch (Exception e) {
            // 忽略錯誤
        }
    }

    // 停止所有
    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            // Indices never played have null players and are skipped.
            if (players[i] != null) {
                stopIndex(i);
            }
        }
    }

    // 震動
    public static void vibrate() {
        if (vibrationEnabled) {
            try {
                display.vibrate(500);
            } catch (Exception e) {
                // 忽略不支援震動的裝置錯誤
            }
        }
    }

    // 初始化設定
    private static void loadSettings() {
        if (SaveStore.storeExists("GameEffect")) {
            byte[] sfxData = SaveStore.readRecord("GameEffect", 1);
            byte[] vibrationData = SaveStore.readRecord("GameEffect", 2);
            
            // The loaded values go through the setters, which write the same bytes back and stop
            // all players when sound is off.
            setSfxEnabled(sfxData[0] != 0);
            setVibrationEnabled(vibrationData[0] != 0);
        } else {
            SaveStore.createStore("GameEffect");
            // A new store gets records 1 and 2 set to on, matching the field defaults.
            SaveStore.addRecord2("GameEffect", new byte[]{1}); // SFX 預設開
            SaveStore.addRecord2("GameEffect", new byte[]{1}); // 震動 預設開
        }
    }

    // 取得音效狀態
    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    // 設定音效狀態
    public static void setSfxEnabled(boolean flag) {
        SaveStore.setRecord2("GameEffect", 1, new byte[]{(byte) (flag ? 1 : 0)});
        sfxEnabled = flag;
        if (!flag) {
            stopAll();
        }
    }

    // 取得震動狀態
    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    // 設定震動狀態
    public static void setVibrationEnabled(boolean flag) {
        SaveStore.setRecord2("GameEffect", 2, new byte[]{(byte) (flag ? 1 : 0)});
        vibrationEnabled = flag;
    }

    // Runnable 執行
    public final synchronized void run() {
        try {
            // Stopping everything first silences any sound still playing, whatever its type,
            // before the new one is set up.
            stopAll();
            
            switch (playerTypes[pendingIndex]) {
                case 0: // MIDI
                    // 停止 WAV
                    if (wavIndex != -1) {
                        stopPlayer(players[wavIndex]);
                        deallocatePlayer(players[wavIndex]);
                        wavIndex = -1;
                    }
                    // 釋放舊 MIDI
                    if (midiIndex != -1) {
                        stopPlayer(players[midiIndex]);
                        deallocatePlayer(players[midiIndex]);
                    }
                    // A replay of the current MIDI index is also deallocated above, and is
                    // prefetched again further down.
                    midiIndex = pendingIndex;
                    break;
                case 1: // WAV
                    // 釋放舊 WAV
                    if (wavIndex != -1) {
                        stopPlayer(players[wavIndex]);
                        deallocatePlayer(players[wavIndex]);
                    }
                    // 釋放舊 MIDI
                    if (midiIndex != -1) {
                        stopPlayer(players[midiIndex]);
                        deallocatePlayer(players[midiIndex]);
                        midiIndex = -1;
                    }
                    wavIndex = pendingIndex;
                    break;
            }
            
            // 重新創建播放器 (如果需要)
            if (players[pendingIndex] == null || 
                players[pendingIndex].getState() == Player.CLOSED) {
                createPlayer(pendingIndex, playerTypes[pendingIndex]);
            }
            
            // If creation failed the slot is still null, and the finally block still clears busy
            // so the next request can run.
            if (players[pendingIndex] == null) return;
            
            if (players[pendingIndex].getState() != Player.PREFETCHED) { // 如果不是預先讀取狀態
                players[pendingIndex].prefetch();
            }
            
            // 設定循環
            if (pendingLoop) {
                // A loop count of -1 repeats until the player is stopped; 1 plays once.
                players[pendingIndex].setLoopCount(-1);
            } else {
                players[pendingIndex].setLoopCount(1);
            }

            players[pendingIndex].start();
        } catch (Exception e) {
            // 忽略錯誤
        } finally {
            busy = false; // 讀完待播放索引後才釋放
        }
    }
}
