import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {
   /**
    * An empty store is deleted and counts as absent; any failure to open returns true as though
    * records exist.
    */
   static boolean hasRecords(String n) {
      try {
         RecordStore s;
         if ((s = RecordStore.openRecordStore(n, true)).getNumRecords() == 0) {
            s.closeRecordStore();
            RecordStore.deleteRecordStore(n);
            return false;
         }

         s.closeRecordStore();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return true;
   }

   /**
    * Adds an empty record 1 so that later saveString and loadString calls can use setRecord and
    * getRecord on id 1.
    */
   static void createStore(String n) {
      try {
         RecordStore s = RecordStore.openRecordStore(n, true);
         try {
            byte[] sData = "".getBytes();
            s.addRecord(sData, 0, sData.length);
         } finally {
            s.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   static String loadString(String n) {
      String sName = "";
      // An empty name or any failure gives an empty string; only record 1 is read.
      if (!n.equals("")) {
         try {
            RecordStore s;
            byte[] data = (s = RecordStore.openRecordStore(n, false)).getRecord(1);
            s.closeRecordStore();
            sName = new String(data);
         } catch (Exception e) {
         }
      }

      return sName;
   }

   static byte[] loadBytes(String n) {
      byte[] dData = null;
      // Returns null when the name is empty or the store or record is missing.
      if (!n.equals("")) {
         try {
            RecordStore s;
            dData = (s = RecordStore.openRecordStore(n, false)).getRecord(1);
            s.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return dData;
   }

   static void saveString(String n, String h) {
      // The store is not created here, so saving before createStore is silently ignored.
      if (n != null) {
         try {
            RecordStore s = RecordStore.openRecordStore(n, false);
            try {
               byte[] sData = h.getBytes();
               s.setRecord(1, sData, 0, sData.length);
            } finally {
               s.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }

   }
}
