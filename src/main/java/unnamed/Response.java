package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Response {
   private PlurkParser store;
   public byte[] buffer;

   public final void reset() {
      this.store = new PlurkParser();
      this.buffer = null;
   }

   public Response() {
      this.store = new PlurkParser();
   }

   public Response(String source) {
      this.store = new PlurkParser();
      this.load(source);
   }

   public final Hashtable toHashtable() {
      Hashtable table = new Hashtable();
      fillHashtable(table, this.store);
      return table;
   }

   public final String getString(String key) {
      try {
         String value = this.store.getString(key);
         return PlurkParser.NULL.equals(value)?null:value;
      } catch (AppException e) {
         return null;
      }
   }

   public final Vector getArray(String key) {
      try {
         IntList list = this.store.getArray(key);
         Vector result = new Vector();

         for(int i = 0; i < list.length(); ++i) {
            result.addElement(list.getString(i));
         }

         return result;
      } catch (AppException e) {
         return null;
      }
   }

   public final Hashtable getObject(String key) {
      try {
         PlurkParser object = this.store.getObject(key);
         Hashtable table = new Hashtable();
         fillHashtable(table, object);
         return table;
      } catch (AppException e) {
         return null;
      }
   }

   public final Vector getObjectArray(String key) {
      try {
         IntList list = null;
         Object value = this.store.get(key);
         if(value instanceof IntList) {
            list = (IntList)value;
         } else if(value instanceof PlurkParser) {
            // an object is read as the list of its values
            PlurkParser object = (PlurkParser)value;
            list = object.toArray(object.names());
         }

         if(list != null) {
            Vector result = new Vector();

            for(int i = 0; i < list.length(); ++i) {
               PlurkParser item = list.getObject(i);
               if(!PlurkParser.NULL.equals(item)) {
                  Hashtable table = new Hashtable();
                  fillHashtable(table, item);
                  result.addElement(table);
               }
            }

            return result;
         } else {
            return null;
         }
      } catch (AppException e) {
         return null;
      }
   }

   public final void putString(String key, String value) {
      try {
         this.store.put(key, value);
      } catch (AppException e) {
         ;
      }
   }

   public final void putArray(String key, Vector values) {
      try {
         IntList list = new IntList(values);
         this.store.put(key, list);
      } catch (AppException e) {
         ;
      }
   }

   public final void putObject(String key, Hashtable table) {
      try {
         PlurkParser object = new PlurkParser(table);
         this.store.put(key, object);
      } catch (AppException e) {
         ;
      }
   }

   public final void putObjectArray(String key, Vector tables) {
      try {
         IntList list = new IntList();
         int count = tables.size();

         for(int i = 0; i < count; ++i) {
            Hashtable table = (Hashtable)tables.elementAt(i);
            PlurkParser object = new PlurkParser(table);
            list.add(object);
         }
         this.store.put(key, list);
      } catch (AppException e) {
         ;
      }
   }

   public static void fillHashtable(Hashtable table, PlurkParser object) {
      if(object != null) {
         IntList names = object.names();
         if(names != null) {
            try {
               int index = names.length();

               while(true) {
                  --index;
                  if(index < 0) {
                     break;
                  }

                  String name = names.getString(index);
                  Object value = object.get(name);
                  if(!PlurkParser.NULL.equals(value)) {
                     // numbers and booleans are stored as their text form
                     if(!(value instanceof Integer) && !(value instanceof Double) && !(value instanceof Long) && !(value instanceof Boolean)) {
                        table.put(name, value);
                     } else {
                        table.put(name, value.toString());
                     }
                  }
               }
            } catch (AppException e) {
               ;
            }
         }
      }
   }

   public final Response load(String source) {
      if(TextUtils.isBlank(source)) {
         return null;
      } else {
         try {
            this.store = new PlurkParser(source);
            return this;
         } catch (AppException e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   public final String serialize() {
      return this.store.toString();
   }
}
