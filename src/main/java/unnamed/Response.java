/*
 * Wraps a JSON object, filled by parsing text or through the put methods, and read back as
 * Hashtables and Vectors of plain values. Getters return null whenever the JSON library raises
 * AppException, and the put methods ignore it. fillHashtable does the conversion the getters
 * share: it drops JSON nulls and turns numbers and booleans into strings. serialize writes the
 * object back to text.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Response {
   private JSONObject store;
   public byte[] buffer;

   public final void reset() {
      this.store = new JSONObject();
      this.buffer = null;
   }

   public Response() {
      this.store = new JSONObject();
   }

   public Response(String source) {
      this.store = new JSONObject();
      // The result of load is ignored, so blank or malformed text leaves the empty object from the
      // line above.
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
         // A JSON null comes back as Java null, the same as a failed lookup.
         return JSONObject.NULL.equals(value)?null:value;
      } catch (AppException e) {
         return null;
      }
   }

   public final Vector getArray(String key) {
      try {
         JSONArray list = this.store.getArray(key);
         Vector result = new Vector();

         for(int i = 0; i < list.length(); ++i) {
            // Each element is read with getString, so the Vector holds strings.
            result.addElement(list.getString(i));
         }

         return result;
      } catch (AppException e) {
         return null;
      }
   }

   public final Hashtable getObject(String key) {
      try {
         JSONObject object = this.store.getObject(key);
         Hashtable table = new Hashtable();
         fillHashtable(table, object);
         return table;
      } catch (AppException e) {
         return null;
      }
   }

   public final Vector getObjectArray(String key) {
      try {
         JSONArray list = null;
         Object value = this.store.get(key);
         if(value instanceof JSONArray) {
            list = (JSONArray)value;
         } else if(value instanceof JSONObject) {
            // an object is read as the list of its values
            JSONObject object = (JSONObject)value;
            list = object.toArray(object.names());
         }

         if(list != null) {
            Vector result = new Vector();

            for(int i = 0; i < list.length(); ++i) {
               JSONObject item = list.getObject(i);
               // JSON null entries are skipped, so the Vector can be shorter than the list.
               if(!JSONObject.NULL.equals(item)) {
                  Hashtable table = new Hashtable();
                  fillHashtable(table, item);
                  result.addElement(table);
               }
            }

            return result;
         } else {
            // Any other value type gives null.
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
         JSONArray list = new JSONArray(values);
         this.store.put(key, list);
      } catch (AppException e) {
         ;
      }
   }

   public final void putObject(String key, Hashtable table) {
      try {
         JSONObject object = new JSONObject(table);
         this.store.put(key, object);
      } catch (AppException e) {
         ;
      }
   }

   public final void putObjectArray(String key, Vector tables) {
      try {
         JSONArray list = new JSONArray();
         int count = tables.size();

         for(int i = 0; i < count; ++i) {
            // Every element must be a Hashtable; the list is stored only after the loop, so a
            // failure part way stores nothing.
            Hashtable table = (Hashtable)tables.elementAt(i);
            JSONObject object = new JSONObject(table);
            list.add(object);
         }
         this.store.put(key, list);
      } catch (AppException e) {
         ;
      }
   }

   /**
    * Copies each non-null member of object into table; nested objects and arrays go in unchanged.
    * Names are walked from last to first, and an AppException stops the walk, keeping what was
    * already copied.
    */
   public static void fillHashtable(Hashtable table, JSONObject object) {
      if(object != null) {
         JSONArray names = object.names();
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
                  if(!JSONObject.NULL.equals(value)) {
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
         // Blank text returns null and keeps the current object.
         return null;
      } else {
         try {
            // store is replaced only after parsing succeeds, so a parse failure also keeps the old
            // object.
            this.store = new JSONObject(source);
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
