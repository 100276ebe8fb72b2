/*
 * Thin helpers over MIDP record stores, each holding one string or byte record under record ID 1.
 * createStore adds an empty record so that ID exists; loadString, loadBytes and saveString then
 * read or overwrite it. All failures are swallowed, and the loads return their default value.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {
   /**
    * Opens the store, creating it if absent; an empty store is deleted and gives false. Any
    * exception falls through to true, so false only means the store was empty.
    */
   static boolean hasRecords(String name) {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            return false;
         }

         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return true;
   }

   static void createStore(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            // Record 1 starts with zero bytes.
            byte[] data = "".getBytes();
            store.addRecord(data, 0, data.length);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns an empty string for an empty name, a missing store or any read error; bytes are
    * decoded with the platform default encoding.
    */
   static String loadString(String name) {
      String text = "";
      if (!name.equals("")) {
         try {
            RecordStore store;
            byte[] data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            text = new String(data);
         } catch (Exception e) {
         }
      }

      return text;
   }

   /**
    * Like loadString but returns the raw bytes, or null on an empty name or any failure.
    */
   static byte[] loadBytes(String name) {
      byte[] data = null;
      if (!name.equals("")) {
         try {
            RecordStore store;
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return data;
   }

   /**
    * Only overwrites record 1 of an existing store and never creates one, so createStore has to
    * run first.
    */
   static void saveString(String name, String text) {
      if (name != null) {
         try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
               byte[] data = text.getBytes();
               store.setRecord(1, data, 0, data.length);
            } finally {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }

   }
}
