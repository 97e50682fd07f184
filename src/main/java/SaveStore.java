/*
 * Static wrappers around the MIDP record store, each opening a store by name, doing one operation
 * and closing it. Errors are swallowed and reported through the return value: false, a record id
 * of -1, or the one-byte array {-1} from readRecord. Only createStore opens with creation allowed,
 * so every other call needs the store to exist already.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    // 建立 RecordStore
    public static boolean createStore(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            
        }
        return false;
    }
    
    // 檢查 RecordStore 是否存在
    public static boolean storeExists(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
           
        }
        return false;
    }
    
    // 添加記錄並返回 ID
    public static int addRecord2(String storeName, byte[] data) {
        int recordId = -1;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // Returns the id the record store assigns. In a new store, ids start at 1 and rise by
            // one per record.
            recordId = recordStore.addRecord(data, 0x00, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) { 
        	close(recordStore);
        }
        return recordId;
    }
    
    // 更新指定 ID 的記錄
    public static boolean setRecord2(String storeName, int recordId, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
        	close(recordStore);
        }
        return false;
    }
    
    // 讀取指定 ID 的記錄
    public static byte[] readRecord(String storeName, int recordId) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // The buffer is sized to the record exactly, so the returned array holds only that
            // record's bytes.
            byte[] data = new byte[recordStore.getRecordSize(recordId)];
            recordStore.getRecord(recordId, data, 0);
            recordStore.closeRecordStore();
            return data;
        } catch (Exception e) { 
        	close(recordStore);
        }
        return new byte[]{-1};
    }

    // 讀寫失敗時關閉已開啟的 RecordStore
    private static void close(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    // 打開資源檔案
    public static DataInputStream openResource(String fileName) {
        try {
            // The lookup goes through the String class, so a name without a leading '/' is
            // resolved relative to that class's package.
            return new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
        } catch (Exception e) {
           
        }
        return null;
    }
}
