/*
 * Concrete game canvas that keeps game-wide state in static fields, loads resources and save data
 * at construction, and maps scene ids onto two shared scene objects. Progress lives in the "SAVE"
 * record store: record 1 holds the highest stage, 2 the violence setting, 3 the bonus flag, and 4
 * to 8 the five high scores, each a UTF name followed by an int. Sound requests wait in a single
 * slot and reach SoundPlayer only when flushPendingSound runs, so a later request made before then
 * replaces an earlier one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameWorld extends GameCanvas {
	//遊戲全域的 快取資料集
	    
	    // --- 除錯模式旗標 ---
	    public static boolean debugMode = false; // 初始為關閉狀態

	    //關卡音樂 (音樂編號)
	    public static byte music;
	    
	    public static byte flagI = 0;
	    public static byte characterId; //玩家角色 (0 Agrippa, 6 Claudia)
	    
	    //關卡
	    public static byte stage;
	    public static byte difficulty = 1; //難度
	    public static byte level; //關卡內的區域
	    public static int score; // 分數
	    public static byte stageTimeLimit; //剩餘生命 (畫面上的 x N)
	    public static boolean healthFilled; //玩家生命值是否已補滿
	    public static byte lives = 2; //剩餘接關次數
	    
	    // --- Save Data Variables ---
	    public static byte maxStage;
	    public static boolean violence = false;
	    public static boolean unlockedBonus = false;
	    public static int[] highScores;
	    public static String[] highScoreNames;
	    public static byte resumeState = 0; // 0 開始新關卡, 1 遊戲暫停中, 2 繼續遊戲
	    // --- 音效佇列系統 ---
	    private static byte pendingSound = -1;
	    private static boolean pendingSoundLoop = false;


	/**
	 * The scene array is created just before switchScene, which reads the slot of the current
	 * index. Since every slot is still null at that point, no onExit is called on start.
	 */
	public GameWorld(MIDlet midlet, byte startScene, short imageCount, short maxSfxCount) {
	    super(midlet, imageCount, maxSfxCount);
	    // 設定圖形濾鏡
	    getRenderer().setFilter(true);

	    // 載入遊戲資源
	    LevelData.loadSprites();
	    LevelData.loadGraphicsData();
	    LevelData.loadMapData(-1, true, true);
	    
	    // 讀取存檔
	    loadSave();

	    // 設定字型間距
	    LevelData.defaultFont.setSpacing(-1);
	    
	    // 初始化場景陣列
	    scenes = new GameScene[23];
	    // 切換到起始場景
	    switchScene(startScene);
	}

	/**
	 * 進入指定關卡
	 * @param stageId 關卡 ID
	 */
	public static void enterStage(byte stageId) {
	    // Only resets per-stage state; it neither switches scene nor writes the save, which
	    // saveStage does.
	    stage = stageId;
	    healthFilled = false;
	    
	    // 設定時間限制：難度 2 為 3，其他為 5
	    if (difficulty == 2) {
	        stageTimeLimit = 3;
	    } else {
	        stageTimeLimit = 5;
	    }
	    
	    lives = 2; // 重置生命值
	    score = 0; // 重置分數
	}
	/**
	 * 切換遊戲場景
	 * @param sceneId 場景 ID
	 */
	public final synchronized void switchScene(byte sceneId) {
	    // The outgoing scene gets onExit before the index changes. Because ids share objects,
	    // switching between two ids backed by GameScreen calls onExit and then onEnter on the same
	    // instance.
	    if (scenes[this.sceneIndex] != null) {
	        scenes[this.sceneIndex].onExit();
	    }
	    this.sceneIndex = sceneId;
	    
	    switch (sceneId) {
	        // 場景 18 使用 StageScene (22)
	        case 18:
	            // Slots 22 and 21 keep the single StageScene and GameScreen, each created on first
	            // use. The requested id's slot then points at that object, so scene state survives
	            // switches.
	            if (scenes[22] == null) {
	                scenes[22] = new StageScene(this);
	            }
	            scenes[this.sceneIndex] = scenes[22];
	            break;
	            
	        // 其他場景皆使用主遊戲畫面 GameScreen (21)
	        default:
	            if (scenes[21] == null) {
	                scenes[21] = new GameScreen(this);
	            }
	            scenes[this.sceneIndex] = scenes[21];
	            break;
	    }
	    
	    // 場景進入時
	    scenes[this.sceneIndex].onEnter();
	}
	//讀取存檔
	    private static void loadSave() {
	        int i = 1;
	        byte[] data = null;
	        if (SaveStore.storeExists("SAVE")) {
                // Records are read back by ids 1, 2, 3 and onward, in the order the default branch
                // below adds them.
                data = SaveStore.readRecord("SAVE", i++); // Record 1: Max Stage
	            maxStage = data[0];
	            
                data = SaveStore.readRecord("SAVE", i++); // Record 2: Violence
	            violence = data[0] == 1;
	            
	            data = SaveStore.readRecord("SAVE", i++); // Record 3: Bonus Flag
	            unlockedBonus = data[0] == 1;
	            
	            highScoreNames = new String[5];
	            highScores = new int[5];
	            
	            for (int j = 0; j < 5; ++j) {
	                try {
	                    // A high-score record that cannot be parsed, including readRecord's
	                    // one-byte {-1} fallback, leaves that slot with a null name and a score of
	                    // 0.
	                    data = SaveStore.readRecord("SAVE", i++); // Records 4-8: High Scores
	                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
	                    highScoreNames[j] = stream.readUTF();
	                    highScores[j] = stream.readInt();
	                    stream.close();
	                } catch (Exception e) { }
	            }
	            return;
	        }
	        
	        // 初始化默認存檔
	        maxStage = 0;
	        violence = false;
	        unlockedBonus = false;
            // The defaults are in descending order, which addHighScore relies on when it searches
            // for the insertion point.
            highScoreNames = new String[] { "ALVIN", "BORIS", "CELIA", "DORIS", "EDGAR" };
	        highScores = new int[] { 50000, 40000, 30000, 20000, 10000 };
	        
	        // A new record store hands out ids 1, 2, 3 and onward in the order records are added,
	        // which produces the layout loadSave reads.
	        SaveStore.createStore("SAVE");
	        SaveStore.addRecord2("SAVE", new byte[]{maxStage});
	        SaveStore.addRecord2("SAVE", new byte[]{0});
	        SaveStore.addRecord2("SAVE", new byte[]{0});
	        
	        for (int k = 0; k < 5; ++k) {
	            try {
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                DataOutputStream stream = new DataOutputStream(baos);
	                stream.writeUTF(highScoreNames[k]);
	                stream.writeInt(highScores[k]);
	                stream.flush();
	                SaveStore.addRecord2("SAVE", baos.toByteArray());
	                baos.close();
	                stream.close();
	            } catch (Exception e) { }
	        }
	    }

	    // 更新最高關卡
	    public static void saveStage() {
	        // An equal stage rewrites the same value and a lower one changes nothing, so maxStage
	        // never decreases.
	        if (stage >= maxStage) {
	            maxStage = stage;
                SaveStore.setRecord2("SAVE", 1, new byte[]{stage});
	        }
	    }

	    // 存儲暴力效果設定
	    public static void saveViolence() {
            SaveStore.setRecord2("SAVE", 2, new byte[]{(byte) (violence ? 1 : 0)});
	    }

	    // 存儲彩蛋(Bonus)旗標
	    private static void saveBonusFlag() {
            SaveStore.setRecord2("SAVE", 3, new byte[]{1});
	    }

	    // 解鎖彩蛋
	    public final void unlockBonus() {
	        unlockedBonus = true;
	        saveBonusFlag();
	    }

	    // 添加高分
	    public final boolean addHighScore(String name) {
            if (!qualifiesForHighScore()) return false;
            
            // Because score is at least highScores[4], this search stops at index 4 at the latest.
            // A tie inserts above the existing equal entry.
            int index = 0;
            while (score < highScores[index]) {
                ++index;
            }
            
            // Entries below the insertion point shift down one slot, and the old fifth entry is
            // dropped. For the default table and a score of 35000, index is 2: slot 4 takes 20000,
            // slot 3 takes 30000 and slot 2 gets 35000, so records 8, 7 and 6 are rewritten.
            for (int i = 4; i >= index; --i) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(baos);
                    
                    if (i == index) {
                        highScores[i] = score;
                        highScoreNames[i] = name;
                    } else {
                        highScores[i] = highScores[i - 1];
                        highScoreNames[i] = highScoreNames[i - 1];
                    }
                    
                    stream.writeUTF(highScoreNames[i]);
                    stream.writeInt(highScores[i]);
                    
                    // Slot i lives in record i + 4, so slot 0 is record 4.
                    SaveStore.setRecord2("SAVE", i + 4, baos.toByteArray());
                    System.out.println(i + 4);
                    
                    baos.close();
                    stream.flush();
                } catch (Exception e) { }
            }
            return true;
        }

        // 檢查是否有資格上榜
        private static boolean qualifiesForHighScore() {
            if (score >= highScores[4]) {
                return true;
            }
            return false;
        }

        // 遊戲結束邏輯
        public final void onGameOver() {
            resumeState = 0;
            if (qualifiesForHighScore()) {
                switchScene((byte)15);
            } else {
                queueSound((byte)0, true);
                switchScene((byte)12);
            }
        }

    	// --- 音效系統 ---

        // 播放音效佇列
        public static void flushPendingSound() {
            // Clearing the slot after delivery means each queued request is sent to SoundPlayer
            // only once.
            if (pendingSound == -1) return;
            if (pendingSound == -99) {
                SoundPlayer.stopAll();
                pendingSound = -1;
            } else {
                SoundPlayer.play(pendingSound, pendingSoundLoop);
                pendingSound = -1;
            }
        }

        // 佇列音效
        public static void queueSound(byte sfxId, boolean loop) {
            pendingSound = sfxId;
            pendingSoundLoop = loop;
        }

        // 停止音效
        public static void requestStopSound() {
            pendingSound = -99;
        }
}
